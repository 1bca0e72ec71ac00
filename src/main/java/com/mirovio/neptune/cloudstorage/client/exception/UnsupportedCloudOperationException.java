/*
 * Unchecked failure for an operation a storage client does not implement. The no-argument form
 * uses a fixed message, and since it extends CloudStorageClientException, handlers for that base
 * also catch it.
 */
package com.mirovio.neptune.cloudstorage.client.exception;

public class UnsupportedCloudOperationException extends CloudStorageClientException {

    private static final String DEFAULT_ERROR_MSG = "This operation is not supported.";

    public UnsupportedCloudOperationException() {
        super(DEFAULT_ERROR_MSG);
    }

    public UnsupportedCloudOperationException(Throwable cause) {
        super(cause);
    }

    public UnsupportedCloudOperationException(String message) {
        super(message);
    }

    public UnsupportedCloudOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
