// Stand-in for the outside com.syrolix.simpleAPI library: the API component, holding the settings and
// the endpoint specs of api.yaml (prefixes, base URI, default list limit, extensions, specs by name).
package com.syrolix.simpleAPI.core;

import com.syrolix.appbase.core.App;
import com.syrolix.appbase.core.ComponentBase;
import com.syrolix.appbase.core.GenericConfig;
import com.syrolix.appbase.core.Startup;
import com.syrolix.appbase.webapi.WebApiException;
import com.syrolix.simpleAPI.query.impl.SparqlDataSource;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.apache.jena.shared.PrefixMapping;
import org.yaml.snakeyaml.Yaml;

public class API extends ComponentBase implements Startup {
    private static API instance;

    private SparqlDataSource source;
    private String spec;
    private Map<String, Object> config;
    private final PrefixMapping prefixes = PrefixMapping.Factory.create();
    private final Map<String, Spec> specs = new LinkedHashMap<>();

    public static API get() {
        return instance;
    }

    public void setSource(SparqlDataSource source) {
        this.source = source;
    }

    public SparqlDataSource getSource() {
        return source;
    }

    /** The classpath resource that holds the API's settings and specs */
    public void setSpec(String spec) {
        this.spec = spec;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void startup(App app) {
        super.startup(app);
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(spec)) {
            config = new Yaml().load(in);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read " + spec, e);
        }
        prefixes.setNsPrefixes((Map<String, String>) config.get("prefixes"));
        ((Map<String, Map<String, Object>>) config.get("specs")).forEach((name, s) -> specs.put(name, new Spec(s)));
        instance = this;
    }

    public GenericConfig getConfigExtensions() {
        @SuppressWarnings("unchecked")
        Map<String, Object> extensions = (Map<String, Object>) config.get("extensions");
        return extensions == null ? null : new GenericConfig(extensions);
    }

    public String getBase() {
        return (String) config.get("base");
    }

    public long getDefaultLimit() {
        return ((Number) config.get("defaultLimit")).longValue();
    }

    public PrefixMapping getPrefixes() {
        return prefixes;
    }

    public Spec getSpec(String name) {
        Spec found = specs.get(name);
        if (found == null) throw new IllegalArgumentException("No endpoint spec " + name);
        return found;
    }

    /** The name of the spec whose url template matches the request path (404 when none does) */
    public String findSpec(String path) {
        for (Map.Entry<String, Spec> entry : specs.entrySet()) {
            String url = entry.getValue().url;
            if (url != null && path.matches(url.replaceAll("\\{[^}]*\\}", "[^/]+"))) return entry.getKey();
        }
        throw new NotFoundException();
    }

    /** One endpoint spec: url template, list or item, SPARQL pattern, properties and views */
    @SuppressWarnings("unchecked")
    public static class Spec {
        public final String url;
        public final boolean item;
        public final String pattern;
        private final Map<String, Map<String, String>> properties;
        private final Map<String, List<String>> views;

        Spec(Map<String, Object> spec) {
            url = (String) spec.get("url");
            item = Boolean.TRUE.equals(spec.get("item"));
            pattern = (String) spec.get("pattern");
            properties = (Map<String, Map<String, String>>) spec.get("properties");
            views = (Map<String, List<String>>) spec.getOrDefault("views",
                    Map.of("default", List.copyOf(properties.keySet())));
        }

        /** A property's settings (var, type or base), or null when the spec has no such property */
        public Map<String, String> property(String name) {
            return properties.get(name);
        }

        /** The variable bound to a property, or to the id */
        public String var(String name) {
            if (name.equals("id")) return "id";
            Map<String, String> property = property(name);
            if (property == null) throw new WebApiException(Response.Status.BAD_REQUEST, "Unknown property: " + name);
            return property.getOrDefault("var", name);
        }

        public List<String> view(String name) {
            List<String> view = views.get(name);
            if (view == null) throw new WebApiException(Response.Status.BAD_REQUEST, "Unknown view: " + name);
            return view;
        }
    }
}
