/*
 * Boots the web app in Jetty once, when the class is first used, and keeps its base URL. All tests
 * send requests through send, which get wraps to ask for JSON, over one shared HttpClient. ids
 * pulls the last path segment of each @id from a JSON body.
 */
package com.syrolix.wims;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the real web app (src/main/webapp, app.conf, api.yaml) at /water-quality on a free port,
 * once for all tests, and sends it HTTP requests.
 */
public class WebApp {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String BASE;

    static {
        try {
            // Port 0 lets the OS choose a free port; the chosen port is read back from the
            // connector below.
            Server server = new Server(0);
            WebAppContext context = new WebAppContext("src/main/webapp", "/water-quality");
            // Classes on the test classpath take priority over those of the web app, so the app
            // runs with the project's own classes.
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
            BASE = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/water-quality/";
        } catch (Exception e) {
            // A failed start fails class initialisation, so every test that touches WebApp errors.
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, "Accept", "application/json", null);
    }

    public static HttpResponse<String> send(String method, String path, String header, String value, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).header(header, value)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The local names of the "@id" values of a JSON answer, in order */
    public static List<String> ids(HttpResponse<String> response) {
        List<String> ids = new ArrayList<>();
        // The group takes what follows the last '/' of each @id value, so
        // ".../sampling-point/AN-01" yields AN-01; @id values without a '/' are skipped.
        Matcher m = Pattern.compile("\"@id\"\\s*:\\s*\"[^\"]*/([^/\"]+)\"").matcher(response.body());
        while (m.find()) ids.add(m.group(1));
        return ids;
    }
}
