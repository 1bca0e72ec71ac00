package com.mirovio.neptune.common.http;

import java.io.InputStream;
import java.util.Map;

/**
 * Status, headers and body of one HTTP response.
 */
public class ResponseEntity {
    private final int statusCode;
    private final Map<String, String> responseHeaders;
    private final InputStream inputStream;

    public ResponseEntity(int statusCode, Map<String, String> responseHeaders, InputStream inputStream) {
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
        this.inputStream = inputStream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * The body; empty when the response has none.
     */
    public InputStream getInputStream() {
        return inputStream;
    }
}
