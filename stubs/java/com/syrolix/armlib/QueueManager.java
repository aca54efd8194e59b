// Stand-in for the outside com.syrolix.armlib library: the queue of batch requests, in memory.
package com.syrolix.armlib;

import com.syrolix.armlib.BatchStatus.StatusFlag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueueManager {
    private final Map<String, BatchStatus> records = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<BatchStatus> queue = new LinkedBlockingQueue<>();

    /** The next queued request, marked in progress, or null when none arrives within the wait */
    public BatchRequest nextRequest(long timeoutMs) throws InterruptedException {
        BatchStatus next = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (next == null) return null;
        next.status = StatusFlag.InProgress;
        return next.request;
    }

    public void finishRequest(String key) {
        BatchStatus record = records.get(key);
        record.status = StatusFlag.Completed;
        record.finished = System.currentTimeMillis();
    }

    public void failRequest(String key) {
        records.get(key).status = StatusFlag.Failed;
    }

    public void removeOldCompletedRequests(long cutoffMs) {
        records.values().removeIf(r -> r.status == StatusFlag.Completed && r.finished < cutoffMs);
    }

    synchronized BatchStatus add(BatchRequest request) {
        BatchStatus record = new BatchStatus(request.getKey(), request, StatusFlag.Pending, null);
        records.put(request.getKey(), record);
        queue.add(record);
        return getStatus(request.getKey());
    }

    /** The request's record, with its place in the queue and the estimated wait up to its end */
    synchronized BatchStatus getStatus(String key) {
        BatchStatus record = records.get(key);
        if (record == null) return new BatchStatus(key, null, StatusFlag.Unknown, null);
        int position = 0;
        long wait = 0;
        for (BatchStatus queued : queue) {
            wait += queued.request.getEstimatedTime();
            if (queued == record) break;
            position++;
        }
        record.position = position;
        record.estimatedWait = wait;
        return record;
    }
}
