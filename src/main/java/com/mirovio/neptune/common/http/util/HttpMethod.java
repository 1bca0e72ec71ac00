package com.mirovio.neptune.common.http.util;

/**
 * HTTP methods that CommonHttpClient sends.
 */
public enum HttpMethod {
    GET,
    HEAD
}
