/*
 * Web endpoints under the batch path that turn measurement queries into batch requests for the
 * request manager. They report each request's status as JSON or HTML and stream its finished
 * result as CSV. makeBatchRequest builds each request from the query parameters. It gives a
 * compact readable key when only core parameters are used, records the sticky flag and attaches a
 * rough effort estimate. GET submits the request and redirects, while POST first merges form
 * fields into the request and answers 201 with the status URL. The request manager is looked up
 * from the app on first use.
 */
package com.syrolix.wims.webapi;

import com.syrolix.appbase.webapi.WebApiException;
import com.syrolix.armlib.BatchRequest;
import com.syrolix.armlib.BatchStatus;
import com.syrolix.armlib.RequestManager;
import com.syrolix.armlib.impl.StandardRequestManager;
import com.syrolix.rdfutil.RDFUtil;
import com.syrolix.simpleAPI.requests.Request;
import com.syrolix.simpleAPI.webapi.EndpointsBase;
import com.syrolix.util.NameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.jena.atlas.json.JsonObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("batch")
public class BatchRequestEP extends EndpointsBase {
    static Logger log = LoggerFactory.getLogger( BatchRequestEP.class );

    /**
     * Read as a boolean into the batch request's sticky setting and then consumed; it also counts
     * as a core parameter, so it does not prevent a compact key.
     */
    public static final String STICKY = "_sticky";
    public static final String AREA_PARAM = "area";
    public static final String YEAR_PARAM = "year";
    public static final String COMPLIANCE_PARAM = "isComplianceSample";
    public static final String VIEW_PARAM = "_view";

    /**
     * Serves both as the endpoint path segment and as the request URI stored in each batch
     * request, which the batch worker compares against to decide how to run it.
     */
    public static final String MEASUREMENT_REQUEST = "measurement";

    /** Areas supported for batch requests */
    public static Map<String, String> AREA_NAMES;

    /** Parameters that will be used to generate a compact key name */
    public static Set<String> CORE_PARAMS = new HashSet<>();

    protected RequestManager requestManager;

    static {
        // Keys are the area identifiers accepted, as local names, in the area parameter of a
        // compact-key request; values become the leading part of that key.
        Map<String, String> map = new HashMap<>();
        map.put("1-1",   "CB");
        map.put("1-2",   "ENS");
        map.put("1-3",   "LN");
        map.put("10-36", "HNL");
        map.put("10-37", "WT");
        map.put("10-38", "KSL");
        map.put("10-39", "SSD");
        map.put("2-29",  "SWWM");
        map.put("2-30",  "DNL");
        map.put("2-31",  "SHWG");
        map.put("3-34",  "Y");
        map.put("3-35",  "NDT");
        map.put("4-11",  "CL");
        map.put("4-12",  "GMMC");
        map.put("6-27",  "DC");
        map.put("6-28",  "W");
        map.put("R",     "Regional");
        AREA_NAMES = map;

        // A request whose parameters all come from this set gets a compact key built by
        // makeBatchRequest; any other parameter leaves the key to BatchRequest itself.
        CORE_PARAMS.add(AREA_PARAM);
        CORE_PARAMS.add(YEAR_PARAM);
        CORE_PARAMS.add(COMPLIANCE_PARAM);
        CORE_PARAMS.add(VIEW_PARAM);
        CORE_PARAMS.add(STICKY);
        CORE_PARAMS.add(SampleEP.SORTED);
    }

    public RequestManager getRequestManager() {
        // Resolved lazily because the API and its app are reached through the endpoint instance,
        // not at construction.
        if (requestManager == null) {
            requestManager = getAPI().getApp().getA( StandardRequestManager.class );
        }
        return requestManager;
    }

    @GET
    @Path(MEASUREMENT_REQUEST)
    public Response getMeasurement() {
        Request request = getRequest();

        try {
            BatchStatus bs = getRequestManager().submit( makeBatchRequest(request, MEASUREMENT_REQUEST) );
            // A request already reported as completed redirects straight to its result URL; every
            // other status redirects to the status page for its key.
            if (bs.getStatus() == BatchStatus.StatusFlag.Completed) {
                return redirectTo(bs.getUrl());
            } else {
                String statusURL = "/water-quality/batch/result/" + bs.getKey();
                return redirectTo(statusURL);
            }
        } catch (WebApiException we) {
            log.error("Bad batch request: " + we);
            throw we;
        } catch (Exception e) {
            log.error("Problem submitting batch request", e);
            throw new WebApiException(Response.Status.INTERNAL_SERVER_ERROR, "Problem submitting batch request: " + e);
        }
    }

    @POST
    @Path(MEASUREMENT_REQUEST)
    @Consumes("application/x-www-form-urlencoded")
    public Response submitMeasurementRequest(MultivaluedMap<String, String> formParams) {
        Request request = getRequest();
        // Form values are added on top of the query-string parameters, so both reach
        // makeBatchRequest and a name given in both places ends up with several values.
        if (formParams != null) {
            for (String param : formParams.keySet()) {
                for (String value : formParams.get(param)) {
                    request.add(param, value);
                }
            }
        }

        try {
            BatchStatus bs = getRequestManager().submit( makeBatchRequest(request, MEASUREMENT_REQUEST) );

            String statusURL = "/water-quality/batch/result/" + bs.getKey();
            try {
                // Answers 201 Created with the status page as its location and no caching, since
                // the status changes while the request runs.
                return Response.created(new URI(statusURL))
                        .cacheControl( noCache() )
                        .build();
            } catch (URISyntaxException e) {
                throw new WebApiException(Response.Status.INTERNAL_SERVER_ERROR, "Illegal internal URI: " + statusURL);
            }
        } catch (WebApiException we) {
            log.error("Bad batch request: " + we);
            throw we;
        } catch (Exception e) {
            log.error("Problem submitting batch request", e);
            throw new WebApiException(Response.Status.INTERNAL_SERVER_ERROR, "Problem submitting batch request: " + e);
        }
    }

    @Path("result/{key}")
    @GET
    @Produces("application/json")
    public Response getStatus(@PathParam("key") String key) {
        BatchStatus status = getRequestManager().getFullStatus(key);
        // An Unknown status means the manager has no request under this key, which is reported as
        // 404 rather than as a status body.
        if (status.getStatus() == BatchStatus.StatusFlag.Unknown) throw new NotFoundException();
        try {
            JsonObject statusj = status.asJson();
            return Response.ok().entity(statusj).cacheControl( noCache() ).build();
        } catch (Exception e) {
            log.error("Problem submitting batch request", e);
            throw new WebApiException(Response.Status.INTERNAL_SERVER_ERROR, "Problem submitting batch request: " + e);
        }
    }

    @Path("result/{key}")
    @GET
    @Produces("text/html")
    public Response getStatusHtml(@PathParam("key") String key) {
        // Shares its path with getStatus; the Produces types let the client's Accept header choose
        // HTML here or JSON there.
        BatchStatus status = getRequestManager().getFullStatus(key);
        if (status.getStatus() == BatchStatus.StatusFlag.Unknown) throw new NotFoundException();
        try {
            StreamingOutput render = render("status.vm", new Object[]{"status", status});
            return Response.ok().entity(render).cacheControl( noCache() ).build();
        } catch (Exception e) {
            log.error("Problem submitting batch request", e);
            throw new WebApiException(Response.Status.INTERNAL_SERVER_ERROR, "Problem submitting batch request: " + e);
        }
    }

    @GET
    @Path("result-download/{key:.*}")
    @Produces("text/csv")
    public Response getResult(@PathParam("key") String key) {
        // A null stream means no stored result for the key, so 404; the key pattern allows slashes
        // in the key.
        InputStream result = getRequestManager().getCacheManager().readResult(key);
        if (result == null) throw new NotFoundException();
        try {
            // Stored results are gzip-compressed and are decompressed here, so the client receives
            // plain CSV; a stream whose header is not gzip fails in this constructor and is also
            // reported as 404.
            result = new GZIPInputStream(result);
            return Response.ok().entity(result).build();
        } catch (IOException e) {
            throw new NotFoundException();
        }
    }

    public BatchRequest makeBatchRequest(Request request, String endpoint) {
        BatchRequest br = new BatchRequest(endpoint, request.getParametersMap());

        // Construct a shortform key if the request is highly constrained
        boolean allCore = true;
        // An empty parameter list leaves allCore true, and such a request then fails the
        // constraint check below with a 400.
        for (String param : request.getParameters()) {
            if (! CORE_PARAMS.contains( param )) {
                allCore = false;
                break;
            }
        }

        // Example: area 1-2, year 2015, isComplianceSample true and _view * give the key
        // ENS-2015-C, since condAdd skips the starred view.
        if (allCore) {
            String key = "";
            boolean hasConstraint = false;
            if (request.hasParameter( AREA_PARAM )) {
                String areaID = request.getFirst( AREA_PARAM );
                // A full area URI is cut to its local name so it matches the map keys.
                if (NameUtils.isURI( areaID )) {
                    areaID = RDFUtil.getLocalname( areaID );
                }
                String areaName = AREA_NAMES.get( areaID );
                if (areaName == null) {
                    // Only in this compact-key branch is the area checked against AREA_NAMES; a
                    // request carrying any non-core parameter skips the check.
                    throw new WebApiException(Response.Status.BAD_REQUEST, "Area identifier not recognized");
                } else {
                    hasConstraint = true;
                    key = condAdd(key, areaName);
                }
            }
            if (request.hasParameter( YEAR_PARAM )) {
                key = condAdd(key, request.getFirst( YEAR_PARAM ));
                hasConstraint = true;
            }
            if (request.hasParameter( COMPLIANCE_PARAM )) {
                // A value of * adds nothing; true, in any case, adds C, and any other value adds
                // M.
                if ( ! request.getFirst( COMPLIANCE_PARAM ).equals("*")) {
                    key = condAdd(key, request.getFirst( COMPLIANCE_PARAM ).equalsIgnoreCase("true") ? "C" : "M");
                }
            }
            key = condAdd(key, request.getFirst( VIEW_PARAM ));
            // The key is set before the constraint check, but a failing check throws, so the
            // request is never returned.
            br.setKey(key);

            // Only area or year count as constraints; compliance and view alone are rejected with
            // a 400.
            if (! hasConstraint) {
                throw new WebApiException(Response.Status.BAD_REQUEST, "Batch request must have a constraint for at least area or year");
            }
        }

        // Defaults to false when absent; consumed so later processing of the request no longer
        // sees it.
        br.setSticky( request.getAsBoolean(STICKY, false) );
        request.consume(STICKY);

        // Very crude estimate of time (or notional effort) to compute this request
        long estimatedTime = 90 * 1000;  // 90 seconds for a single area and year
        if ( ! request.hasParameter(AREA_PARAM)) {
            estimatedTime *= 16;
        }
        if ( ! request.hasParameter(YEAR_PARAM)) {
            estimatedTime *= 10;
        }
        br.setEstimatedTime(estimatedTime);

        return br;
    }

    /**
     * Joins parts with a hyphen and skips null and *; for example, key ENS with value 2015 gives
     * ENS-2015, and an empty key with value 2015 gives 2015.
     */
    private String condAdd(String key, String value) {
        if (value != null && !value.equals("*")) {
            return key.isEmpty() ? value : key + "-" + value;
        } else {
            return key;
        }
    }
}
