/*
 * Unchecked base for storage client failures, carrying a message, a cause or both. At this level
 * getStatusCode and getServiceMessage return null, so callers must handle null.
 */
package com.mirovio.neptune.cloudstorage.client.exception;

public class CloudStorageClientException extends RuntimeException {

    public CloudStorageClientException(Throwable cause) {
        super(cause);
    }

    public CloudStorageClientException(String message) {
        super(message);
    }

    public CloudStorageClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public Integer getStatusCode() {
        return null;
    }

    public String getServiceMessage() {
        return null;
    }
}
