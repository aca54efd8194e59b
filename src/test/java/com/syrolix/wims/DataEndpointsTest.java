/*
 * Tests the read endpoints for sampling points, samples and measurements against the fixed data
 * the running web app serves. Each test sends JSON or CSV requests through WebApp and compares the
 * local names of the returned @id values. The tests check filters, sorting, paging, views and CSV
 * output. They also check that bad dates, unknown parameters and unknown ids get 400 or 404.
 */
package com.syrolix.wims;

import static com.syrolix.wims.WebApp.get;
import static com.syrolix.wims.WebApp.ids;
import static com.syrolix.wims.WebApp.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class DataEndpointsTest {

    /**
     * Set comparison ignores order and duplicates, for endpoints whose order is not under test.
     */
    private static Set<String> idSet(String path) throws Exception {
        return new HashSet<>(ids(get(path)));
    }

    @Test
    public void samplingPoints() throws Exception {
        assertEquals(Set.of("AN-01", "AN-02", "TH-01"), idSet("id/sampling-point"));
        assertTrue(get("id/sampling-point/AN-01").body().contains("River Ash at Mill Lane"));
        assertEquals(404, get("id/sampling-point/XX-99").statusCode());
    }

    @Test
    public void samplingPointSamplesMeasurementsAndDeterminands() throws Exception {
        assertEquals(List.of("AN-01-1"), ids(get("id/sampling-point/AN-01/samples?year=2015")));
        List<String> sorted = ids(get("id/sampling-point/AN-01/measurements?_sorted=true"));
        // Size and third id are checked together; the sorted list must hold exactly 3
        // measurements, with AN-01-2-0076 at index 2.
        assertEquals(List.of(3, "AN-01-2-0076"), List.of(sorted.size(), sorted.get(2)));
        assertEquals(List.of("AN-01-1-0111"), ids(get("id/sampling-point/AN-01/measurements?determinandGroup=nutrients")));
        assertEquals(Set.of("0076", "0111"), idSet("id/sampling-point/AN-01/determinands"));
    }

    @Test
    public void countSamples() throws Exception {
        // (?s) lets .* cross line breaks, so the pattern matches however the JSON is indented; it
        // requires a count of 2 right after the TH-01 id.
        assertTrue(get("id/sampling-point/TH-01/countSamples").body().matches("(?s).*TH-01\"\\s*,\\s*\"count\"\\s*:\\s*2\\s.*"));
        // Three forms of reference in one body: a bare local name, a full sampling-point URI and
        // an object with @id; each must resolve to the same local-name ids.
        String body = "[\"AN-01\", \"http://environment.data.gov.uk/water-quality/id/sampling-point/TH-01\", {\"@id\": \"AN-02\"}]";
        assertEquals(Set.of("AN-01", "AN-02", "TH-01"),
                new HashSet<>(ids(send("POST", "api/countSamples", "Content-Type", "application/json", body))));
        // An entry that is not a string or object, here the number 3, rejects the whole body with
        // 400.
        assertEquals(400, send("POST", "api/countSamples", "Content-Type", "application/json", "[\"AN-01\", 3]").statusCode());
    }

    @Test
    public void samples() throws Exception {
        assertEquals(Set.of("AN-01-1", "AN-02-1", "TH-01-1"), idSet("data/sample?year=2015"));
        // Repeated area parameters widen the match to both areas, while the date range narrows it,
        // leaving two samples.
        assertEquals(Set.of("AN-02-1", "TH-01-1"), idSet("data/sample?area=1-1&area=1-2&startDate=2015-06-01&endDate=2015-12-31"));
        // With _sorted=true, TH-01-2 is expected ahead of TH-01-1.
        assertEquals(List.of("TH-01-2", "TH-01-1"), ids(get("data/sample?area=1-2&_sorted=true")));
        assertEquals(List.of("AN-01-2"), ids(get("data/sample?samplingPoint=AN-01&isComplianceSample=false")));
        // Month 13 fails the date check, giving 400 rather than an empty list.
        assertEquals(400, get("data/sample?startDate=2015-13-01").statusCode());
        assertTrue(get("data/sample/AN-01-1").body().contains("2015-03-01T10:00:00"));
        assertEquals(Set.of("AN-01-1-0076", "AN-01-1-0111"), idSet("data/sample/AN-01-1/measurements"));
    }

    @Test
    public void measurements() throws Exception {
        assertEquals(Set.of("AN-01-1-0111", "AN-02-1-0111"), idSet("data/measurement?area=1-1&year=2015&determinandGroup=nutrients"));
        // With _limit=1 and _offset=1 only the second item of the ordering by -result is returned.
        assertEquals(List.of("AN-01-2-0076"), ids(get("data/measurement?_sort=-result&_limit=1&_offset=1")));
        assertTrue(get("data/measurement?_view=full&isComplianceSample=true").body().contains("sampleDateTime"));
        // A query parameter that is not a known property is a bad request.
        assertEquals(400, get("data/measurement?colour=red").statusCode());
        assertTrue(get("data/measurement/TH-01-2-0117").body().contains("3.2"));
    }

    @Test
    public void listAsCsv() throws Exception {
        String csv = send("GET", "data/sample?year=2016", "Accept", "text/csv", null).body();
        assertTrue(csv.startsWith("@id,samplingPoint,sampleDateTime"));
        // A header plus two rows gives 3 lines, since split ignores a trailing CRLF.
        assertEquals(3, csv.split("\r\n").length);
    }

    @Test
    public void assetsAndDates() throws Exception {
        // No asset exists at this path, so it answers 404.
        assertEquals(404, get("assets/css/site.css").statusCode());
        // The pattern needs lastDate to appear before firstDate in the body, with values starting
        // 2024 and 2000.
        assertTrue(get("system/dates").body().matches("(?s).*\"lastDate\"\\s*:\\s*2024.*\"firstDate\"\\s*:\\s*2000.*"));
    }
}
