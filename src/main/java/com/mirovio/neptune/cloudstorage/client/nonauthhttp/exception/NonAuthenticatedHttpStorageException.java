package com.mirovio.neptune.cloudstorage.client.nonauthhttp.exception;

import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;

/**
 * Exception to represent any error while accessing non authenticated path.
 */
public class NonAuthenticatedHttpStorageException extends CloudStorageClientException {

    /**
     * Stays null unless a constructor taking a status code is used, so callers of getStatusCode
     * must allow for a missing code.
     */
    private Integer statusCode;
    /**
     * Set only by the four-argument constructor; every other constructor leaves it null.
     */
    private String serviceMessage = null;

    /**
     * Creates an instance with a causing exception.
     *
     * @param cause {@link Throwable}
     */
    public NonAuthenticatedHttpStorageException(final Throwable cause) {
        super(cause);
    }

    /**
     * Creates an instance with message.
     *
     * @param message {@link String}
     */
    public NonAuthenticatedHttpStorageException(final String message) {
        super(message);
    }

    /**
     * Creates an instance with message and status code.
     *
     * @param message {@link String}
     * @param statusCode {@link Integer}
     */
    public NonAuthenticatedHttpStorageException(final String message, final Integer statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * Creates and instance with message and causing exception.
     *
     * @param message {@link String}
     * @param cause {@link Throwable}
     */
    public NonAuthenticatedHttpStorageException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates and instance with message, causing exception and status code.
     * @param message {@link String}
     * @param cause {@link Throwable}
     * @param statusCode {@link Integer}
     */
    public NonAuthenticatedHttpStorageException(final String message, final Throwable cause, final Integer statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * Creates and instance with message, causing exception, status code and service message.
     * @param message {@link String}
     * @param cause {@link Throwable}
     * @param statusCode {@link Integer}
     * @param serviceMessage {@link String}
     */
    public NonAuthenticatedHttpStorageException(final String message, final Throwable cause, final Integer statusCode, final String serviceMessage) {
        super(message, cause);
        this.statusCode = statusCode;
        this.serviceMessage = serviceMessage;
    }

    /**
     * Returns the code exactly as supplied, or null when none was given; no code is derived from
     * the cause.
     */
    @Override
    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Null unless the four-argument constructor supplied it.
     */
    @Override
    public String getServiceMessage() {
        return serviceMessage;
    }
}
