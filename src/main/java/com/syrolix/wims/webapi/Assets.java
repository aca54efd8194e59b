/*
 * Answers every GET under the assets path, at any depth, with a not-found error, so no asset is
 * ever served.
 */
package com.syrolix.wims.webapi;

import com.syrolix.simpleAPI.webapi.EndpointsBase;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * Endpoint for assets, which always reports not found
 */
@Path("assets")
public class Assets extends EndpointsBase {

    @Path("{__path:.*}")
    @GET
    public Response getAsset() {
        throw new NotFoundException();
    }
}
