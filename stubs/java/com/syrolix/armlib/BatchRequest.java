// Stand-in for the outside com.syrolix.armlib library: a request for a result computed in the background.
package com.syrolix.armlib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BatchRequest {
    private final String requestURI;
    private final Map<String, List<String>> parameters;
    private String key;
    private boolean sticky;
    private long estimatedTime;

    /** The default key is a digest of the URI and the sorted parameters, so the same request has the same key */
    public BatchRequest(String requestURI, Map<String, List<String>> parameters) {
        this.requestURI = requestURI;
        this.parameters = parameters;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((requestURI + new TreeMap<>(parameters)).getBytes(StandardCharsets.UTF_8));
            this.key = HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public long getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(long estimatedTime) {
        this.estimatedTime = estimatedTime;
    }
}
