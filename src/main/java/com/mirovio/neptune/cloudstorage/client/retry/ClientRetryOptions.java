package com.mirovio.neptune.cloudstorage.client.retry;

/**
 * Retry options for retry support.
 */
public class ClientRetryOptions {

    /**
     * Values are stored exactly as given, with no range or null checks, so any validation falls to
     * whoever builds or reads these options.
     */
    private RetryPolicy retryPolicy;
    private int maxRetries;
    private long retryDelayInMs;
    /**
     * Unlike retryDelayInMs, its name carries no unit, and nothing here converts between the two.
     */
    private Long maxRetryDelay;

    /**
     * Creates an instances with retry policy, max retries, retry delay and max retry delay.
     *
     * @param retryPolicy - retry policy
     * @param maxRetries - max retries
     * @param retryDelayInMs - retry delay
     * @param maxRetryDelay - max retry delay
     */
    public ClientRetryOptions(RetryPolicy retryPolicy, int maxRetries, long retryDelayInMs, Long maxRetryDelay) {
        this.retryPolicy = retryPolicy;
        this.maxRetries = maxRetries;
        this.retryDelayInMs = retryDelayInMs;
        this.maxRetryDelay = maxRetryDelay;
    }

    /**
     * Gives the retry policy.
     *
     * @return {@link RetryPolicy}
     */
    public RetryPolicy getRetryPolicy() {
        return this.retryPolicy;
    }

    /**
     * Gives the maximum number of retries.
     *
     * @return maximum number of retries
     */
    public int getMaxRetries() {
        return this.maxRetries;
    }

    /**
     * Gives the retry delay in milliseconds.
     *
     * @return milliseconds
     */
    public long getRetryDelayInMs() {
        return this.retryDelayInMs;
    }

    /**
     * Gives the maximum retry delay.
     *
     * @return maximum retry delay, or null when none was given
     */
    public Long getMaxRetryDelay() {
        return maxRetryDelay;
    }
}
