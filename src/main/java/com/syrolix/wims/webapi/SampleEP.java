/*
 * Serves sample queries under data/sample. The list endpoint builds a call from the request and
 * passes it through prepareCall, which sets up date filters on sampleDateTime, path bindings for
 * area, subArea, samplingPoint and samplingPointType, and optional sorting before the results are
 * fetched. prepareCall and SORTED are public and static, so other endpoints can reuse the same
 * set-up. A single sample gets the default response, and its measurements come from a call bound
 * to the sample path parameter.
 */
package com.syrolix.wims.webapi;

import com.syrolix.simpleAPI.query.ListQueryBuilder;
import com.syrolix.simpleAPI.requests.Call;
import com.syrolix.simpleAPI.requests.Request;
import com.syrolix.simpleAPI.webapi.EndpointsBase;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * endpoint implementation for query on samples
 */
@Path("data/sample")
public class SampleEP extends EndpointsBase {
	// Parameter to trigger sorting the response
	public static final String SORTED = "_sorted";	
	
    public SampleEP() {
    	super();
    }

    @GET
    public Response getSamples() {
    	Call call = getCall();
    	SampleEP.prepareCall(call);
    	return respondWith(call.getResults());
    }
    
    /**
     * Common set-up for calls on samples
     */
    public static void prepareCall(Call call) {
    	EndpointUtil.processDateFilters( call, "sampleDateTime");
    	EndpointUtil.injectEarlyPathBinding( call, "area", "def-sp:samplingPoint/def-eaorg:area", "samplingPoint_area", "reg-areas:" );
    	EndpointUtil.injectEarlyPathBinding( call, "subArea", "def-sp:samplingPoint/def-eaorg:subArea", "samplingPoint_subArea", "id-subarea:" );
    	EndpointUtil.injectEarlyPathBinding( call, "samplingPoint", "def-sp:samplingPoint", "samplingPoint", "id-sp:" );
    	EndpointUtil.injectEarlyPathBinding( call, "samplingPointType", "def-sp:samplingPoint/def-sp:samplingPointType", "samplingPoint_samplingPointType", "reg-spt:" );
    	sorting(call);
    }
    
    /**
     * If the sorted parameter is present, consume it and sort
     * the list query by id in descending order.
     */
	private static void sorting(Call call) {
		Request request = call.getRequest();
		// When _sorted is present it is consumed, and the call's builder is replaced by one sorted
		// on id in descending order. The cast assumes the call was given a ListQueryBuilder.
		if (request.hasAvailableParameter(SORTED)) {
			request.consume(SORTED);
			ListQueryBuilder builder = (ListQueryBuilder) call.getQueryBuilder();
			builder = builder.sort("id", false);
			call.setQueryBuilder( builder );
		}
	}
    
    @Path("{__id}")
    @GET
	public Response getSample() {
    	return defaultResponse();
	}
    
    @Path("{sample}/measurements")
    @GET
    public Response getMeasurements() {
    	Call call = getCall("measurements");
    	// Binds the sample path segment to def-sample:sample. Unlike the bindings in prepareCall,
    	// no prefix argument is passed.
    	EndpointUtil.injectEarlyPathBinding(call, "sample", "def-sample:sample", "sample");
        return respondWith(call.getResults());    	
    }
}
