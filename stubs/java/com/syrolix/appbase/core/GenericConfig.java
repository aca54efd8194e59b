// Stand-in for the outside com.syrolix.appbase library: settings read by name.
package com.syrolix.appbase.core;

import java.util.Map;

public class GenericConfig {
    private final Map<String, Object> settings;

    public GenericConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    public Object get(String name) {
        return settings.get(name);
    }
}
