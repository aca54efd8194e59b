/*
 * Gives system endpoints under system: the configured first and last dates as JSON, and POST
 * actions that clear the cache or purge old completed requests. The date endpoint reads the API's
 * config extensions, and the cache and queue actions go through a RequestManager that is fetched
 * from the app once and then cached on the instance.
 */
package com.syrolix.wims.webapi;

import com.syrolix.appbase.core.GenericConfig;
import com.syrolix.armlib.CacheManager;
import com.syrolix.armlib.QueueManager;
import com.syrolix.armlib.RequestManager;
import com.syrolix.armlib.impl.StandardRequestManager;
import com.syrolix.simpleAPI.webapi.EndpointsBase;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.jena.atlas.json.JsonObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of end-points needed to support the user interface to
 * WIMS data but which aren't part of the domain data API.
 */
@Path("system") 
public class SystemEP extends EndpointsBase {
	static final Logger log = LoggerFactory.getLogger(SystemEP.class);
	
	// Completed requests older than this are removed by clear-old-records
	static final int REQUEST_RETENTION_DAYS = 30;
	
	protected RequestManager requestManager;
	
	protected RequestManager getRequestManager() {
		if (requestManager == null) {
			// Looked up on first use and kept in the field, so later calls in the same instance
			// reuse it.
			requestManager = getAPI().getApp().getA(StandardRequestManager.class);
		}
		return requestManager;
	}
	
	@Path("dates") 
	@GET
	@Produces( MediaType.APPLICATION_JSON )  // only want to generate JSON
	public JsonObject getDates( ) {
		GenericConfig extn = getAPI().getConfigExtensions();
		// Without config extensions the endpoint answers 404 instead of returning an empty object.
		if (extn == null) throw new NotFoundException();
		JsonObject result = new JsonObject();
		condAddInt( result, "lastDate",  extn );
		condAddInt( result, "firstDate",  extn );
		return result;
	}

	/**
	 * Accepts a Number, truncated by intValue so 4.7 gives 4, or a String that parses as an int,
	 * such as "42". Anything else, including "4.2" or a missing value, is logged and its key is
	 * left out of the result.
	 */
	private void condAddInt(JsonObject result, String param, GenericConfig extn) {
		Object value = extn.get(param);
		if (value instanceof Number) {
			result.put(param,  ((Number)value).intValue());
			return;
		} else if (value instanceof String) {
			try {
				result.put(param,  Integer.parseInt((String)value));
				return;
			} catch (NumberFormatException e) {}
		}
		log.warn("Could not parse setting for " + param + ": " + value);
	}
	
	@POST
	@Path("clear-cache")
	public Response clearCache() {
		CacheManager cache = getRequestManager().getCacheManager();
		cache.clearNonSticky();
		return Response.ok().build();
	}
	
	@POST
	@Path("clear-cache-all")
	public Response clearAllCache() {
		CacheManager cache = getRequestManager().getCacheManager();
		cache.clear();
		return Response.ok().build();
	}
	
	@POST
	@Path("clear-old-records")
	public Response clearOldRecords() {
		QueueManager queue = getRequestManager().getQueueManager();
		// The 24L keeps the arithmetic in long. 30 days is 2,592,000,000 ms, which is more than
		// the int maximum of 2,147,483,647.
		long cutoff = System.currentTimeMillis() - REQUEST_RETENTION_DAYS * 24L * 60 * 60 * 1000;
		queue.removeOldCompletedRequests(cutoff);
		return Response.ok().build();
	}
}
