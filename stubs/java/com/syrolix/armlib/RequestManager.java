// Stand-in for the outside com.syrolix.armlib library: takes batch requests and tells their status.
package com.syrolix.armlib;

import com.syrolix.armlib.BatchStatus.StatusFlag;

public abstract class RequestManager {
    protected final QueueManager queueManager = new QueueManager();
    protected CacheManager cacheManager;

    public QueueManager getQueueManager() {
        return queueManager;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /** A cached result is Completed; a request already queued or running keeps its status; else it is queued */
    public synchronized BatchStatus submit(BatchRequest request) {
        BatchStatus status = getFullStatus(request.getKey());
        switch (status.getStatus()) {
            case Completed: case Pending: case InProgress:
                return status;
            default:
                return queueManager.add(request);
        }
    }

    /** A completed request whose result has been cleared from the cache is Unknown */
    public BatchStatus getFullStatus(String key) {
        String url = cacheManager.urlFor(key);
        if (url != null) return new BatchStatus(key, null, StatusFlag.Completed, url);
        BatchStatus status = queueManager.getStatus(key);
        return status.getStatus() == StatusFlag.Completed ? new BatchStatus(key, null, StatusFlag.Unknown, null) : status;
    }
}
