/*
 * Serves sampling point resources under id/sampling-point: the collection, single items, and each
 * point's samples, measurements, determinands and sample count. Each sub-resource takes a named
 * call from the base class and adjusts it before fetching results, through date filters, path
 * bindings, an injected SPARQL subquery or an added FILTER clause. Path values that are put into
 * query text first pass through escapeLocalName or escapeIRI, and both use percentEncode for
 * characters they cannot emit as they are.
 */
package com.syrolix.wims.webapi;

import com.syrolix.simpleAPI.query.impl.SparqlQueryBuilder;
import com.syrolix.simpleAPI.requests.Call;
import com.syrolix.simpleAPI.requests.Request;
import com.syrolix.simpleAPI.webapi.EndpointsBase;
import com.syrolix.util.NameUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;

/**
 * endpoint implementation for query on sampling points
 */
@Path("id/sampling-point")
public class SamplingPointEP extends EndpointsBase {
    public SamplingPointEP() {
    	super();
    }

    @GET
    public Response getSamplingPoints() {
    	return defaultResponse();
    }
    
    @Path("{__id}")
    @GET
	public Response getSamplingPointJson() {
    	return defaultResponse();
	}
    
    @Path("{samplingPoint}/samples")
    @GET
    public Response getSamples() {
    	Call call = getCall("samples");
    	EndpointUtil.processDateFilters( call, "sampleDateTime");
    	return respondWith(call.getResults());
    }
    
    @Path("{samplingPoint}/measurements")
    @GET
    public Response getMeasurements() {
    	Request request = getRequest();
    	// The _sorted flag is turned into _sort=sampleDateTime on the request before getCall, so
    	// the rewritten parameters are in place when the call is built.
    	if (request.hasAvailableParameter(SampleEP.SORTED)) {
    		request.consume(SampleEP.SORTED);
    		request.add("_sort", "sampleDateTime");
    	}
    	
    	Call call = getCall("measurements");
    	EndpointUtil.injectEarlyPathBinding(call, "samplingPoint", "def-sample:sample/def-sp:samplingPoint", "sample_samplingPoint");
    	// Measurements reach their date through the sample, so the filter uses
    	// sample_sampleDateTime rather than sampleDateTime.
    	EndpointUtil.processDateFilters( call, "sample_sampleDateTime");
    	EndpointUtil.filterOnDeterminandGroups(call);
        return respondWith(call.getResults());
    }
    
    @Path("{samplingPoint}/determinands")
    @GET
    public Response getDeterminands() {
    	Call call = getCall("determinands");
    	Request request = call.getRequest();
    	String sp = request.getFirst("samplingPoint");
    	// The subquery selects distinct determinands reached backwards from the sampling point
    	// through measurement and sample. With samplingPoint "ABC-1" the pattern ends in
    	// id-sp:ABC\-1.
    	String inject = String.format("{"
    			                      +
    			                      "SELECT  DISTINCT ?id " 
    			                      +
    			                      "WHERE " 
    			                      +
    			                      "{ ?id ^def-det:determinand/^def-sample:measurement/def-sp:samplingPoint id-sp:%s}}", escapeLocalName(sp));
    	// The parameter is consumed only after its value has been read into the subquery text.
    	request.consume("samplingPoint");
    	EndpointUtil.inject(call, inject);
        return respondWith(call.getResults());
    }
    
    
    @Path("{__samplingPoint}/countSamples")
    @GET
	@Produces( MediaType.APPLICATION_JSON ) 
    public Response countSamples(@PathParam("__samplingPoint") String samplingPoint) {
    	Call call = getCall("countSamples");
    	SparqlQueryBuilder builder = (SparqlQueryBuilder) call.getQueryBuilder();
    	// A full URI is written as an IRI in angle brackets; any other value becomes a prefixed
    	// name. For example, "ABC-1" gives id-sp:ABC\-1, so the filter reads FILTER(?samplingPoint
    	// = id-sp:ABC\-1).
    	String filterValue = NameUtils.isURI(samplingPoint) ? "<" + escapeIRI(samplingPoint) + ">" : "id-sp:" + escapeLocalName(samplingPoint);
    	String filter = String.format("FILTER(?samplingPoint = %s) ", filterValue);
    	call.setQueryBuilder(builder.filter(filter));
    	return respondWith( call.getResults() );
    }

    /**
     * Walks the string by code point, so characters outside the BMP are handled as one unit.
     * Letters, digits, '_' and ':' are copied, the listed punctuation is backslash-escaped, and
     * everything else is percent-encoded. For example, "a.b c" becomes a\.b%20c.
     */
    private static String escapeLocalName(String name) {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < name.length(); ) {
    		int cp = name.codePointAt(i);
    		i += Character.charCount(cp);
    		if (cp == '_' || cp == ':' || (cp >= '0' && cp <= '9') || Character.isLetter(cp)) {
    			sb.appendCodePoint(cp);
    		} else if ("~.-!$&'()*+,;=/?#@%".indexOf(cp) >= 0) {
    			sb.append('\\').appendCodePoint(cp);
    		} else {
    			percentEncode(sb, cp);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Percent-encodes control characters, space and the characters <>"{}|^`\, and copies all
     * others. For example, "x y>" becomes x%20y%3E.
     */
    private static String escapeIRI(String uri) {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < uri.length(); ) {
    		int cp = uri.codePointAt(i);
    		i += Character.charCount(cp);
    		if (cp <= 0x20 || "<>\"{}|^`\\".indexOf(cp) >= 0) {
    			percentEncode(sb, cp);
    		} else {
    			sb.appendCodePoint(cp);
    		}
    	}
    	return sb.toString();
    }

    private static void percentEncode(StringBuilder sb, int cp) {
    	// Encodes the code point as UTF-8 and writes each byte as %XX. The & 0xff gives a value
    	// from 0 to 255, so a byte such as 0xE2 prints as E2. For example, U+20AC gives %E2%82%AC.
    	for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
    		sb.append('%').append(String.format("%02X", b & 0xff));
    	}
    }
}
