package com.syrolix.wims.webapi;

import com.syrolix.appbase.webapi.WebApiException;
import com.syrolix.simpleAPI.query.impl.SparqlQueryBuilder;
import com.syrolix.simpleAPI.requests.Call;
import com.syrolix.simpleAPI.webapi.EndpointsBase;
import com.syrolix.util.NameUtils;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Ad hoc direct access endpoints
 */
@Path("api")
public class GenericAPIEP extends EndpointsBase {

    @Path("countSamples")
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response countSamples(JsonArray body) {
        try {
            Call call = getCall("bulkCountSamples");
            StringBuilder values = new StringBuilder();
            values.append(" VALUES ?samplingPoint {");
            for (JsonValue value : body) {
                // Each entry is a URI or short name, either as a plain string or as the @id of an object
                String uri = null;

                if (value instanceof JsonString ) {
                    uri = ((JsonString)value).getString();
                } else if (value instanceof JsonObject) {
                    // An object without a string @id is rejected.
                    JsonValue v = ((JsonObject)value).get("@id");
                    if (v instanceof JsonString) {
                        uri = ((JsonString)v).getString();
                    }
                }
                if (uri != null) {
                    // Checked before anything is written into the query text.
                    EndpointUtil.checkSafeIRI(uri);
                    if (NameUtils.isURI( uri )) {
                        values.append(" <" + uri + ">");
                    } else {
                        // Short names use the id-sp: prefix, which the bulkCountSamples query must
                        // declare. An empty array gives an empty VALUES block, which matches no
                        // rows.
                        values.append(" id-sp:" + uri);
                    }
                } else {
                    throw new WebApiException(Response.Status.BAD_REQUEST, "Could not parse request, should be a list of short names or uris");
                }
            }
            values.append("} ");

            SparqlQueryBuilder builder = (SparqlQueryBuilder) call.getQueryBuilder();
            call.setQueryBuilder( builder.inject(values.toString()) );
            return respondWith( call.getResults() );
        } catch (WebApplicationException we) {
            throw we;
        } catch (Exception e) {
            // Errors already carrying a status, such as the 400 raised above, pass through as
            // they are; any other failure, such as a query error, is a server error.
            throw new WebApiException(Response.Status.INTERNAL_SERVER_ERROR, "Problem counting samples: " + e);
        }
    }


}
