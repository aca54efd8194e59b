// Stand-in for the outside com.syrolix.appbase library: a component started once the app is joined.
package com.syrolix.appbase.core;

public interface Startup {
    void startup(App app);
}
