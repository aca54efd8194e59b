// Stand-in for the outside com.syrolix.armlib library: where a batch request stands.
package com.syrolix.armlib;

import org.apache.jena.atlas.json.JsonObject;

public class BatchStatus {
    public enum StatusFlag { Unknown, Pending, InProgress, Completed, Failed }

    final String key;
    final BatchRequest request;
    StatusFlag status;
    String url;
    long finished;
    int position;
    long estimatedWait;

    BatchStatus(String key, BatchRequest request, StatusFlag status, String url) {
        this.key = key;
        this.request = request;
        this.status = status;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public StatusFlag getStatus() {
        return status;
    }

    /** The download URL once completed */
    public String getUrl() {
        return url;
    }

    public JsonObject asJson() {
        JsonObject json = new JsonObject();
        json.put("key", key);
        json.put("status", status.name());
        if (url != null) {
            json.put("url", url);
        } else if (status == StatusFlag.Pending) {
            json.put("position", position);
            json.put("estimatedWait", estimatedWait);
        }
        return json;
    }
}
