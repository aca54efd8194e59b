// Stand-in for the outside com.syrolix.appbase library: an error answered with a status and message.
package com.syrolix.appbase.webapi;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class WebApiException extends WebApplicationException {
    public WebApiException(Response.Status status, String message) {
        super(message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
    }
}
