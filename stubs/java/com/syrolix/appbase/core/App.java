// Stand-in for the outside com.syrolix.appbase library: the app's components, and the start.
// As a ServletContextListener named in web.xml it reads app.conf from the classpath:
// "name = some.Class" creates a component, "name.prop = value" calls setProp with the component of
// that name, or else the value converted to the setter's type; then startup(app) runs on each
// Startup component in file order.
package com.syrolix.appbase.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class App implements ServletContextListener {
    private final Map<String, Object> components = new LinkedHashMap<>();

    /** The first component of the given type */
    public <T> T getA(Class<T> type) {
        for (Object component : components.values()) {
            if (type.isInstance(component)) return type.cast(component);
        }
        return null;
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Thread.currentThread().getContextClassLoader().getResourceAsStream("app.conf"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                if (line.isBlank() || line.trim().startsWith("#") || eq < 0) continue;
                String name = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
                int dot = name.indexOf('.');
                if (dot < 0) {
                    components.put(name, Class.forName(value).getConstructor().newInstance());
                } else {
                    set(components.get(name.substring(0, dot)), name.substring(dot + 1), value);
                }
            }
            for (Object component : components.values()) {
                if (component instanceof Startup) ((Startup) component).startup(this);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the app from app.conf", e);
        }
    }

    private void set(Object component, String prop, String value) throws Exception {
        String setter = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
        for (Method m : component.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                Class<?> type = MethodType.methodType(m.getParameterTypes()[0]).wrap().returnType();
                Object arg = components.containsKey(value) ? components.get(value)
                        : type == String.class ? value : type.getMethod("valueOf", String.class).invoke(null, value);
                m.invoke(component, arg);
                return;
            }
        }
        throw new IllegalArgumentException("No setter " + setter + " on " + component.getClass().getName());
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        TimerManager.get().stop();
    }
}
