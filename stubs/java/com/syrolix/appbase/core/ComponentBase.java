// Stand-in for the outside com.syrolix.appbase library: only the members this project calls.
package com.syrolix.appbase.core;

public class ComponentBase {
    protected App app;

    public void startup(App app) {
        this.app = app;
    }

    public App getApp() {
        return app;
    }
}
