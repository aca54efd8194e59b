// Stand-in for the outside com.syrolix.simpleAPI library: the base of the API's JAX-RS endpoints.
package com.syrolix.simpleAPI.webapi;

import com.syrolix.simpleAPI.core.API;
import com.syrolix.simpleAPI.requests.Call;
import com.syrolix.simpleAPI.requests.Request;
import com.syrolix.simpleAPI.results.ResultOrStream;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class EndpointsBase {
    private static final VelocityEngine VELOCITY = new VelocityEngine();

    static {
        VELOCITY.setProperty("resource.loaders", "class");
        VELOCITY.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        VELOCITY.init();
    }

    @Context
    protected UriInfo uriInfo;

    private Request request;

    public API getAPI() {
        return API.get();
    }

    /**
     * The request, made once for each HTTP request: its path, its query parameters and the path
     * parameters whose names don't start with "__".
     */
    public Request getRequest() {
        if (request == null) {
            Map<String, List<String>> parameters = new LinkedHashMap<>(uriInfo.getQueryParameters());
            uriInfo.getPathParameters().forEach((name, values) -> {
                if (!name.startsWith("__")) parameters.put(name, values);
            });
            request = new Request(uriInfo.getPath(false), parameters);
        }
        return request;
    }

    /** A call on the spec whose url matches the request's path */
    public Call getCall() {
        return new Call(getAPI(), getAPI().findSpec(getRequest().getPath()), getRequest());
    }

    public Call getCall(String name) {
        return new Call(getAPI(), name, getRequest());
    }

    public Response defaultResponse() {
        return respondWith(getCall().getResults());
    }

    public Response respondWith(ResultOrStream results) {
        return Response.ok(results).build();
    }

    public CacheControl noCache() {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        return cacheControl;
    }

    public Response redirectTo(String url) {
        return Response.seeOther(URI.create(url)).build();
    }

    /** Renders a Velocity template from the classpath's templates/, with the given name, value pairs */
    public StreamingOutput render(String template, Object[] bindings) {
        VelocityContext context = new VelocityContext();
        for (int i = 0; i + 1 < bindings.length; i += 2) {
            context.put((String) bindings[i], bindings[i + 1]);
        }
        Template compiled = VELOCITY.getTemplate("templates/" + template, "UTF-8");
        return out -> {
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            compiled.merge(context, writer);
            writer.flush();
        };
    }
}
