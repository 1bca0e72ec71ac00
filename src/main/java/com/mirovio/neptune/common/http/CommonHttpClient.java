/*
 * Sends GET or HEAD requests through one pooled Apache client and turns each reply into a
 * ResponseEntity holding the status, a header map and a body stream. sendHttpRequest reads the
 * whole body into memory and closes the response before returning.
 * sendHttpRequestReturnInputStream hands out the live body of a 2xx reply, so releasing the
 * connection is left to whoever closes that stream. Both methods build the request through execute
 * and copy the headers through toResponseEntity, and they wrap IOException as
 * UncheckedIOException. validateResponse applies the same 2xx test afterwards.
 */
package com.mirovio.neptune.common.http;

import com.mirovio.neptune.common.http.util.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP client on Apache HttpClient 4.5.
 */
public class CommonHttpClient {

    /**
     * Created once by the builder and used for every request this instance sends.
     */
    private final CloseableHttpClient httpClient;

    /**
     * Private, so instances come only from CommonHttpClientBuilder.build.
     */
    private CommonHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Sends the request, reads the whole body and releases the connection.
     */
    public ResponseEntity sendHttpRequest(String url, String body, HttpMethod method, Map<String, String> headers) {
        try (CloseableHttpResponse response = execute(url, body, method, headers)) {
            // A reply with no entity, such as a HEAD reply, gets an empty array, so getInputStream
            // never returns null.
            byte[] content = Objects.isNull(response.getEntity()) ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            return toResponseEntity(response, new ByteArrayInputStream(content));
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Fail to send %s %s", method, url), e);
        }
    }

    /**
     * Sends the request and leaves a 2xx body open as the entity's InputStream; closing it releases
     * the connection. Any other response is read and released as by sendHttpRequest.
     */
    public ResponseEntity sendHttpRequestReturnInputStream(String url, String body, HttpMethod method, Map<String, String> headers) {
        // Not held in try-with-resources, because on success the body stream must outlive this
        // method.
        CloseableHttpResponse response;
        try {
            response = execute(url, body, method, headers);
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Fail to send %s %s", method, url), e);
        }
        // For a 404, say, the entity is drained so the connection can be reused, and the caller
        // gets status 404 with an empty body instead of an exception.
        if (!isSuccess(response.getStatusLine().getStatusCode()) || Objects.isNull(response.getEntity())) {
            EntityUtils.consumeQuietly(response.getEntity());
            return toResponseEntity(response, new ByteArrayInputStream(new byte[0]));
        }
        try {
            return toResponseEntity(response, response.getEntity().getContent());
        } catch (IOException e) {
            // Drains the entity before throwing, so a failed open does not hold the connection.
            EntityUtils.consumeQuietly(response.getEntity());
            throw new UncheckedIOException(String.format("Fail to read %s %s", method, url), e);
        }
    }

    /**
     * Throws IllegalStateException naming the status for any status that is not 2xx.
     */
    public void validateResponse(ResponseEntity responseEntity) {
        // 204 passes; 301 throws "Unexpected HTTP status 301".
        if (!isSuccess(responseEntity.getStatusCode())) {
            throw new IllegalStateException(String.format("Unexpected HTTP status %d", responseEntity.getStatusCode()));
        }
    }

    private CloseableHttpResponse execute(String url, String body, HttpMethod method, Map<String, String> headers) throws IOException {
        // The enum constant's name is sent as the HTTP verb, so each constant must spell its verb
        // exactly.
        RequestBuilder requestBuilder = RequestBuilder.create(method.name()).setUri(url);
        if (Objects.nonNull(headers)) {
            headers.forEach(requestBuilder::addHeader);
        }
        if (Objects.nonNull(body)) {
            // A null body sends no entity; any other body is sent as UTF-8 text.
            requestBuilder.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        return httpClient.execute(requestBuilder.build());
    }

    private static boolean isSuccess(int statusCode) {
        // Success covers 200 through 299, so 299 passes and 300 does not.
        return statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    private static ResponseEntity toResponseEntity(CloseableHttpResponse response, InputStream inputStream) {
        // A header name that appears more than once keeps only its last value, because put
        // overwrites the earlier one.
        Map<String, String> responseHeaders = new HashMap<>();
        for (Header header : response.getAllHeaders()) {
            responseHeaders.put(header.getName(), header.getValue());
        }
        return new ResponseEntity(response.getStatusLine().getStatusCode(), responseHeaders, inputStream);
    }

    public static class CommonHttpClientBuilder {
        public CommonHttpClient build() {
            // Each build creates a new default client, so two built instances share no
            // connections.
            return new CommonHttpClient(HttpClients.createDefault());
        }
    }
}
