package com.mirovio.neptune.cloudstorage.client.retry;

/**
 * Retry policy.
 */
public enum RetryPolicy {

    /** Exponential retry policy. */
    EXPONENTIAL,

    /** Fixed retry interval. */
    FIXED,

}
