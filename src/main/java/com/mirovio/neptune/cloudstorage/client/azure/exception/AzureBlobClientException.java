/*
 * Carries an optional HTTP status code and service message next to the usual message and cause.
 * Callers that catch the base cloud-storage exception can read those storage-service details
 * through the two overridden getters.
 */
package com.mirovio.neptune.cloudstorage.client.azure.exception;

import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;

/**
 * exception wrapper for azure blob client
 */
public class AzureBlobClientException extends CloudStorageClientException {
  /**
   * Boxed so that it can be null; the constructors that take no status code leave it null rather
   * than zero.
   */
  private Integer statusCode;
  private String serviceMessage;

  public AzureBlobClientException(final Throwable throwable,
                                  final Integer statusCode,
                                  final String serviceMessage) {
    super(throwable);
    setValue(statusCode, serviceMessage);
  }

  public AzureBlobClientException(final Throwable throwable) {
    super(throwable);
    setValue(null, null);
  }
  /**
   * Every constructor calls this helper. The variants without status details pass nulls, so both
   * getters return null for an exception built from only a message and/or cause.
   */
  private void setValue(final Integer statusCode, final String serviceMessage) {
    this.statusCode = statusCode;
    this.serviceMessage = serviceMessage;
  }
  public AzureBlobClientException(final String message, final Integer statusCode,
      final String serviceMessage) {
    super(message);
    setValue(statusCode, serviceMessage);
  }

  public AzureBlobClientException(final String message) {
    super(message);
    setValue(null, null);
  }

  public AzureBlobClientException(final String message, final Throwable throwable,
                                  final Integer statusCode, final String serviceMessage) {
    super(message, throwable);
    setValue(statusCode, serviceMessage);
  }

  public AzureBlobClientException(final String message, final Throwable throwable) {
    super(message, throwable);
    setValue(null, null);
  }

  /**
   * Overrides the base-class accessor. Returns the status given at construction, or null if none
   * was given.
   */
  @Override
  public Integer getStatusCode() {
    return statusCode;
  }

  @Override
  public String getServiceMessage() {
    return serviceMessage;
  }
}
