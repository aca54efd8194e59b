/*
 * Runs a background worker that takes batch requests from the request manager's queue, one at a
 * time, and answers each one. It builds and runs a measurement query for each request and streams
 * the results as CSV into the cache. It then marks the request finished, or failed once every
 * attempt has failed. The request manager and the data source come in through setters and are read
 * only by the worker. startup schedules the worker with a one-second delay, so both must be set by
 * then. The loop has no exit condition and ends only when an InterruptedException reaches the
 * outer catch.
 */
package com.syrolix.wims.batch;

import com.syrolix.appbase.core.App;
import com.syrolix.appbase.core.ComponentBase;
import com.syrolix.appbase.core.Startup;
import com.syrolix.appbase.core.TimerManager;
import com.syrolix.armlib.BatchRequest;
import com.syrolix.armlib.CacheManager;
import com.syrolix.armlib.Pipe;
import com.syrolix.armlib.QueueManager;
import com.syrolix.armlib.RequestManager;
import com.syrolix.simpleAPI.query.ItemQuery;
import com.syrolix.simpleAPI.query.ListQuery;
import com.syrolix.simpleAPI.query.Query;
import com.syrolix.simpleAPI.query.impl.SparqlDataSource;
import com.syrolix.simpleAPI.requests.Call;
import com.syrolix.simpleAPI.requests.Request;
import com.syrolix.simpleAPI.results.ResultOrStream;
import com.syrolix.simpleAPI.webapi.marshalling.GenericWriter;
import com.syrolix.util.NameUtils;
import com.syrolix.wims.webapi.BatchRequestEP;
import com.syrolix.wims.webapi.MeasurementEP;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to watch for and action submitted batch processing requests,
 * and that stores them to cache on completion
 */
public class BatchProcessor extends ComponentBase implements Startup {
    static Logger log = LoggerFactory.getLogger( BatchProcessor.class );

    /** Number of attempts made at a request before it is marked as failed */
    protected static int RETRY_LIMIT = 2;
    /**
     * Supplies both the queue the worker polls and the cache it uploads results to; run
     * dereferences it without a null check.
     */
    protected RequestManager requestManager;
    /**
     * Data source the built measurement query runs against; run uses it only once a measurement
     * request arrives.
     */
    protected SparqlDataSource source;

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public void setSource(SparqlDataSource source) {
        this.source = source;
    }

    @Override
    public void startup(App app) {
        super.startup(app);
        // Runs RequestProcessor once after a one-second delay; its run method then loops on its
        // own, so one scheduling keeps it polling.
        TimerManager.get().schedule( new RequestProcessor(), 1, TimeUnit.SECONDS );
    }

    public class RequestProcessor implements Runnable {

        @Override
        public void run() {
            QueueManager queue = requestManager.getQueueManager();
            CacheManager cache = requestManager.getCacheManager();
            log.info("Batch processor starting");

            try {
                while (true) {
                    // A null return means nothing arrived within the wait given by the 1000
                    // argument, and the loop simply polls again.
                    BatchRequest request = queue.nextRequest(1000);
                    if (request != null) {
                        log.info("Processing request: " + request.getKey());

                        boolean succeeded = false;
                        // With RETRY_LIMIT at 2, retry takes the values 0 and 1, so each request
                        // gets at most two attempts; succeeded stops the loop after the first
                        // success.
                        for (int retry = 0; retry < RETRY_LIMIT && ! succeeded; retry++) {
                            try {
                                long start = System.currentTimeMillis();
                                // Only the measurement request URI is handled; any other URI hits
                                // the break, which stops all attempts at once without calling
                                // finishRequest or failRequest.
                                if (request.getRequestURI().equals( BatchRequestEP.MEASUREMENT_REQUEST )) {
                                    Request baserequest = new Request("data/measurement", request.getParameters());
                                    // Without an explicit _limit the batch asks for up to
                                    // 100,000,000 rows; a caller's own _limit is kept as given.
                                    if (!baserequest.hasParameter("_limit")) {
                                        baserequest.add("_limit", "100000000");
                                    }
                                    Call call = MeasurementEP.prepareCall(baserequest);
                                    // The sticky flag is consumed before checkRequestRecognized
                                    // runs, so that check does not see it among the query
                                    // parameters.
                                    call.getRequest().consume(BatchRequestEP.STICKY);
                                    Query query = call.finalizeQueryBuilder().build();
                                    call.checkRequestRecognized();
                                    // The built query is either a list or an item query, and each
                                    // kind has its own source.query overload, hence the cast on
                                    // each branch.
                                    ResultOrStream results = query instanceof ListQuery
                                                ? source.query((ListQuery) query, call)
                                                : source.query((ItemQuery) query, call);

                                    // The writer fills the pipe's source side while the cache
                                    // consumes the other side; waitForCompletion blocks until the
                                    // upload ends and may throw InterruptedException.
                                    Pipe pipe = cache.upload(request, "csv");
                                    GenericWriter.write(results, pipe.getSource(), "text/csv");
                                    pipe.waitForCompletion();
                                    // Measured from the start of this attempt only, so an earlier
                                    // failed attempt and the 10 second sleep are not counted.
                                    long duration = System.currentTimeMillis() - start;
                                    log.info("Request completed: " + request.getKey() + " in " + NameUtils.formatDuration(duration));
                                } else {
                                    log.error("Did not recognize request: " + request.getRequestURI());
                                    break;
                                }
                                // Reached only after the CSV upload has completed, so a request is
                                // never marked finished while its result is still being written.
                                queue.finishRequest( request.getKey() );
                                succeeded = true;
                            } catch (Exception e) {
                                // An interrupt, such as while waiting for the upload, ends the
                                // whole processor. Otherwise sleep only when another attempt
                                // remains; the last failure marks the request as failed instead.
                                if (e instanceof InterruptedException) throw (InterruptedException) e;
                                // On the first failure (retry 0 < 1) the worker sleeps 10 s and
                                // tries again; on the second (retry 1) it logs an error and marks
                                // the request failed.
                                if (retry < RETRY_LIMIT - 1) {
                                    log.warn("Request " + request.getKey() + " failed, retrying after 10s", e);
                                    Thread.sleep(10000);
                                } else {
                                    log.error("Request " + request.getKey() + " failed", e);
                                    queue.failRequest( request.getKey() );
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Shutting down
                log.info("Batch processor interrupted, exiting");
            }
        }
    }
}
