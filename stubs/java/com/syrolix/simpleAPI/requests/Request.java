// Stand-in for the outside com.syrolix.simpleAPI library: a request's path and parameters.
// A consumed parameter is hidden from hasAvailableParameter, getAsBoolean and the recognised-parameter
// check; get, getFirst, hasParameter and getAsLong still see it.
package com.syrolix.simpleAPI.requests;

import com.syrolix.appbase.webapi.WebApiException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

public class Request {
    private final String path;
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();
    private final Set<String> consumed = new HashSet<>();

    public Request(String path, Map<String, List<String>> parameters) {
        this.path = path;
        parameters.forEach((name, values) -> this.parameters.put(name, new ArrayList<>(values)));
    }

    public String getPath() {
        return path;
    }

    public Set<String> getParameters() {
        return parameters.keySet();
    }

    public Map<String, List<String>> getParametersMap() {
        return parameters;
    }

    public boolean hasParameter(String name) {
        return parameters.containsKey(name);
    }

    public List<String> get(String name) {
        return parameters.get(name);
    }

    public String getFirst(String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public void add(String name, String value) {
        parameters.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    public long getAsLong(String name) {
        try {
            return Long.parseLong(getFirst(name));
        } catch (NumberFormatException e) {
            throw new WebApiException(Response.Status.BAD_REQUEST, "Expected a number for " + name);
        }
    }

    public boolean getAsBoolean(String name, boolean dflt) {
        return hasAvailableParameter(name) ? Boolean.parseBoolean(getFirst(name)) : dflt;
    }

    public void consume(String name) {
        consumed.add(name);
    }

    public void unhide(String name) {
        consumed.remove(name);
    }

    public boolean hasAvailableParameter(String name) {
        return hasParameter(name) && !consumed.contains(name);
    }
}
