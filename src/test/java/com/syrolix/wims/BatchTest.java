/*
 * End-to-end tests of the batch download flow against the running web app. A GET or form POST to
 * batch/measurement queues a job and redirects to its status under batch/result/{key}. The tests
 * poll that status until the job ends, then fetch the CSV from batch/result-download. The tests
 * share one server and its cache, so they clear or re-create what they depend on.
 */
package com.syrolix.wims;

import static com.syrolix.wims.WebApp.get;
import static com.syrolix.wims.WebApp.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class BatchTest {
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Empty when the response has no Location header, so string checks on it fail rather than
     * throw.
     */
    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    private static HttpResponse<String> download(String name) throws Exception {
        return send("GET", "batch/result-download/" + name, "Accept", "text/csv", null);
    }

    /** Polls the status of a batch request until it is the given one */
    private static void await(String key, String status) throws Exception {
        // Up to 150 polls 200 ms apart, about 30 seconds in all, before the final check below
        // decides the outcome.
        for (int i = 0; i < 150 && !get("batch/result/" + key).body().contains("\"" + status + "\""); i++) {
            Thread.sleep(200);
        }
        assertTrue(get("batch/result/" + key).body().contains("\"" + status + "\""));
    }

    @Test
    public void roundTrip() throws Exception {
        // Clearing every cached result, sticky ones included, makes the first request below queue
        // a new job and answer 303, rather than reuse a result from an earlier test or run.
        send("POST", "system/clear-cache-all", "Accept", "*/*", null);
        HttpResponse<String> submitted = get("batch/measurement?area=1-1&year=2015");
        assertEquals(303, submitted.statusCode());
        assertTrue(location(submitted).endsWith("/water-quality/batch/result/CB-2015"));
        await("CB-2015", "Completed");
        // Once the result is cached, the same request redirects straight to the CSV download
        // instead of to the status page.
        assertTrue(location(get("batch/measurement?area=1-1&year=2015")).endsWith("/water-quality/batch/result-download/CB-2015.csv"));
        assertTrue(send("GET", "batch/result/CB-2015", "Accept", "text/html", null).body().contains("result-download/CB-2015.csv\""));
        String csv = download("CB-2015.csv").body();
        // String.split drops trailing empty strings, so a final CRLF adds no line: a header plus
        // three rows gives 4.
        assertEquals(4, csv.split("\r\n").length);
        assertTrue(csv.contains("AN-02-1-0111") && !csv.contains("TH-01") && !csv.contains("AN-01-2"));
    }

    @Test
    public void badRequestsAndUnknownKeys() throws Exception {
        assertEquals(400, get("batch/measurement?_view=full").statusCode());
        assertEquals(400, get("batch/measurement?area=9-99&year=2015").statusCode());
        assertEquals(404, get("batch/result/XX-2015").statusCode());
        assertEquals(404, download("XX-2015.csv").statusCode());
    }

    @Test
    public void failingRequestIsMarkedFailed() throws Exception {
        // The unknown parameter is still accepted and redirected; the key is the last path segment
        // of the Location.
        String status = location(get("batch/measurement?area=1-1&colour=red"));
        await(status.substring(status.lastIndexOf('/') + 1), "Failed");
    }

    @Test
    public void clearCacheKeepsStickyResults() throws Exception {
        // A form POST with _sticky=true answers 201 rather than a 303 redirect.
        HttpResponse<String> sticky = send("POST", "batch/measurement", "Content-Type", FORM, "area=1-2&year=2015&_sticky=true");
        assertEquals(201, sticky.statusCode());
        assertTrue(location(sticky).endsWith("/water-quality/batch/result/ENS-2015"));
        get("batch/measurement?area=1-1&year=2016");
        await("ENS-2015", "Completed");
        await("CB-2016", "Completed");
        // Clearing old records leaves cached files alone, so CB-2016 is still downloadable.
        assertEquals(200, send("POST", "system/clear-old-records", "Accept", "*/*", null).statusCode());
        assertEquals(200, download("CB-2016.csv").statusCode());
        // Only non-sticky results are removed here; clear-cache-all below removes the sticky
        // ENS-2015 too.
        send("POST", "system/clear-cache", "Accept", "*/*", null);
        assertEquals(404, download("CB-2016.csv").statusCode());
        assertEquals(200, download("ENS-2015.csv").statusCode());
        send("POST", "system/clear-cache-all", "Accept", "*/*", null);
        assertEquals(404, download("ENS-2015.csv").statusCode());
    }
}
