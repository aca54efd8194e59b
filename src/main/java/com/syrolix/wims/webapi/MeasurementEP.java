/*
 * Builds the measurement query by first preparing a samples query from the same request. It embeds
 * that query as a subquery projecting each sample and joins measurements to it. Sorting and paging
 * parameters are held back while the sample query is built and then restored, so they apply only
 * to the outer measurements query. The GET handler here and the batch worker both use prepareCall.
 */
package com.syrolix.wims.webapi;

import com.syrolix.simpleAPI.core.API;
import com.syrolix.simpleAPI.query.impl.SparqlQueryBuilder;
import com.syrolix.simpleAPI.requests.Call;
import com.syrolix.simpleAPI.requests.Request;
import com.syrolix.simpleAPI.webapi.EndpointsBase;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("data/measurement")
public class MeasurementEP extends EndpointsBase {

    @GET
    public Response getMeasurements() {
        return respondWith( prepareCall( getRequest() ).getResults() );
    }

    public static Call prepareCall(Request baserequest) {
        API api = API.get();
        Call samplesCall = new Call(api, "samples", baserequest);

        // Flow down common parameters
        Request request = samplesCall.getRequest();
        // Consumed so the sample subquery is built without sort, limit or offset.
        request.consume("_sort");
        request.consume("_limit");
        request.consume("_offset");

        SampleEP.prepareCall(samplesCall);
        SparqlQueryBuilder builder = (SparqlQueryBuilder)samplesCall.getQueryBuilder();
        String innerquery = builder.buildQueryBodyProjecting("sample", true);
        // Restored here so the measurements call built next picks them up and applies them to its
        // own results.
        request.unhide("_sort");
        request.unhide("_limit");
        request.unhide("_offset");
        Call measurementsCall = new Call(api, "measurements",  request);
        // Braces make the sample query a subquery whose ?sample values are joined to each
        // measurement ?id.
        injectStatic(measurementsCall, "{" + innerquery + "}  ?id def-sample:sample ?sample . ");

        EndpointUtil.filterOnDeterminandGroups(measurementsCall);

        return measurementsCall;
    }

    public static void injectStatic(Call call, String inject) {
        call.updateQueryBuilder( qb -> ((SparqlQueryBuilder) qb).inject(inject) );
    }

    @Path("{__id}")
    @GET
    public Response getMeasurement() {
        return defaultResponse();
    }
}
