/*
 * Reads files over plain HTTP without credentials, treating each path as a URL. Content is fetched
 * with GET through getContentAsInputStream and metadata with HEAD through getHeaders. Both helpers
 * pass the response through validateResponse before use, so a 404 surfaces as
 * NonAuthenticatedHttpStorageException. getSize, getLastModifiedTime and the MD5 method build on
 * these helpers, while exists probes the server directly and never throws. Uploads, block
 * operations, copy, move, delete, listing, getFile and isClientQualified all throw
 * UnsupportedCloudOperationException.
 */
package com.mirovio.neptune.cloudstorage.client.nonauthhttp;

import com.google.common.io.ByteStreams;
import com.mirovio.neptune.cloudstorage.client.FileOperationOptions;
import com.mirovio.neptune.cloudstorage.client.ICloudFile;
import com.mirovio.neptune.cloudstorage.client.ICloudStorageClient;
import com.mirovio.neptune.cloudstorage.client.TransferOptions;
import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;
import com.mirovio.neptune.cloudstorage.client.exception.UnsupportedCloudOperationException;
import com.mirovio.neptune.cloudstorage.client.nonauthhttp.exception.NonAuthenticatedHttpStorageException;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;

import com.mirovio.neptune.common.http.util.HttpMethod;
import com.mirovio.neptune.common.util.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonAuthenticatedHttpStorageClient implements ICloudStorageClient {
    private static final Logger LOG = LoggerFactory.getLogger(NonAuthenticatedHttpStorageClient.class);

    /**
     * One client serves every request. The constructors build it from a builder, and setHttpClient
     * replaces it for all later calls.
     */
    private CommonHttpClient httpClient;

    public NonAuthenticatedHttpStorageClient() {
        this(new CommonHttpClient.CommonHttpClientBuilder());
    }

    public void setHttpClient(CommonHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public NonAuthenticatedHttpStorageClient(CommonHttpClient.CommonHttpClientBuilder httpClientBuilder) {
        this.httpClient = httpClientBuilder.build();
    }

    /**
     * Sends a HEAD request and copies its headers into a case-insensitive map, so a lookup by
     * Content-Length or Last-Modified matches whatever letter case the server used. A 404 throws
     * before any header is read.
     */
    private Map<String, String> getHeaders(String contentPath) {
        ResponseEntity entity = httpClient.sendHttpRequest(contentPath, null, HttpMethod.HEAD, null);
        validateResponse(entity, contentPath);
        Map<String, String> headers = entity.getResponseHeaders();
        Map<String, String> caseInsensitiveMap = new CaseInsensitiveMap<>();
        caseInsensitiveMap.putAll(headers);
        return caseInsensitiveMap;
    }

    private InputStream getContentAsInputStream(String contentPath) {
        ResponseEntity entity = httpClient.sendHttpRequestReturnInputStream(contentPath, null, HttpMethod.GET, null);
        validateResponse(entity, contentPath);
        return entity.getInputStream();
    }

    /**
     * A 404 becomes NonAuthenticatedHttpStorageException carrying the URI and status code, and
     * every other status is left to the HTTP client's own validation. This check must run first
     * for a missing resource to get the dedicated not-found error.
     */
    private void validateResponse(ResponseEntity entity, String uri) {
        if (entity.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            throw new NonAuthenticatedHttpStorageException(String.format("The resource %s doesn't exits", uri), entity.getStatusCode());
        }
        this.httpClient.validateResponse(entity);
    }


    @Override
    public void upload(String cloudFilePath, String localFilePath) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void upload(String cloudFilePath, InputStream is, TransferOptions transferOptions) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void uploadBlock(String cloudFilePath, InputStream is, Long streamLength, boolean isCreate) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void putBlock(String cloudFilePath, InputStream is, Long streamLength, String blockId) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void commitBlocks(String cloudFilePath, List<String> blockIds) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void upload(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void download(String cloudFilePath, OutputStream os) {
        // Only IOException is wrapped here; runtime failures from the request, such as a 404,
        // pass through as thrown. Closing the body releases the connection, also when the copy fails.
        try (InputStream inputStream = getContentAsInputStream(cloudFilePath)) {
            ByteStreams.copy(inputStream, os);
        } catch (IOException e) {
            throw new CloudStorageClientException("Fail to write content to OutputStream", e);
        }
    }

    /**
     * Unlike the OutputStream overload, this wraps any exception in CloudStorageClientException,
     * including the not-found exception from validateResponse. The returned stream stays open for
     * the caller to read and close.
     */
    @Override
    public InputStream download(String path) {
        try {
            return getContentAsInputStream(path);
        } catch (Exception e) {
            throw new CloudStorageClientException("Fail to write content to OutputStream", e);
        }
    }

    /**
     * Only an IOException from the file copy is wrapped, with the destination in the message.
     * Request failures such as a 404 propagate as thrown.
     */
    @Override
    public void download(String cloudFilePath, String destinationPath) {
        try {
            InputStream inputStream = getContentAsInputStream(cloudFilePath);
            FileUtils.copyInputStreamToFile(inputStream, new File(destinationPath));
        } catch (IOException e) {
            throw new CloudStorageClientException(String.format("Fail to write content to %s", destinationPath), e);
        }
    }

    /**
     * The options are not used, so this behaves exactly like the two-argument download.
     */
    @Override
    public void download(String source, String destinationPath, FileOperationOptions fileOperationOptions) {
        download(source, destinationPath);
    }

    @Override
    public void copy(String from, String to) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void copy(String from, String to, FileOperationOptions fileOperationOptions) {
        throw new UnsupportedCloudOperationException();

    }

    @Override
    public void move(String from, String to) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void move(String from, String to, FileOperationOptions fileOperationOptions) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void delete(String path, FileOperationOptions fileOperationOptions) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public void delete(String cloudFilePath) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public List<String> listFileName(String cloudPath, FileOperationOptions fileOperationOptions) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public List<String> listFileName(String prefix) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public List<ICloudFile> list(String prefix, FileOperationOptions fileOperationOptions) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public List<ICloudFile> list(String prefix) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public ICloudFile getFile(String path) {
        throw new UnsupportedCloudOperationException();
    }

    /**
     * Returns the raw Content-Length text from a HEAD response, or null when the header is absent.
     * Callers that need a number must parse it.
     */
    @Override
    public String getSize(String path) {
        Map<String, String> headers = getHeaders(path);
        return headers.get(HttpHeaders.CONTENT_LENGTH);
    }

    /**
     * Opens the GET body first, then issues a separate HEAD through getSize for the length passed
     * to MD5Utils.md5, so each call makes two requests. A missing Content-Length makes parseLong
     * fail, and that failure, like any other, becomes a CloudStorageClientException with a fixed
     * message. The body stream is closed on every path.
     */
    @Override
    public String getMD5ChecksumByShortcut(String path) {
        try (InputStream inputStream = getContentAsInputStream(path)) {
            long length = Long.parseLong(getSize(path));
            return MD5Utils.md5(inputStream, length);
        } catch (Exception e) {
            throw new CloudStorageClientException("Fail to get md5 checksum");
        }
    }

    /**
     * Parses the HTTP-date in Last-Modified and returns the whole seconds since the Unix epoch as
     * a string, dropping sub-second precision. When the header is absent or empty the result is
     * null.
     */
    @Override
    public String getLastModifiedTime(String path) {
        String epochInSecond = null;
        Map<String, String> headers = getHeaders(path);
        String lastModified = headers.get(HttpHeaders.LAST_MODIFIED);
        if (StringUtils.isNotEmpty(lastModified)) {
            epochInSecond = String.valueOf(DateUtils.parseDate(lastModified).toInstant().getEpochSecond());
        }
        return epochInSecond;
    }

    /**
     * A failure of either request is logged and reported as false rather than thrown, so a missing
     * file and an unreachable server both give false.
     */
    @Override
    public boolean exists(String cloudFilePath) {
        int statusCode;
        try {
            ResponseEntity responseEntity = this.httpClient.sendHttpRequest(cloudFilePath, null, HttpMethod.HEAD, null);
            statusCode = responseEntity.getStatusCode();
            // Servers that reject HEAD are probed with a minimal ranged GET instead
            if (statusCode == HttpStatus.SC_METHOD_NOT_ALLOWED || statusCode == HttpStatus.SC_FORBIDDEN) {
                // The range covers only bytes 0 and 1. A server that honors it answers 206 and one
                // that ignores it answers 200, and both count below as present.
                Map<String, String> headers = Collections.singletonMap("Range", "bytes=0-1");
                statusCode = this.httpClient.sendHttpRequest(cloudFilePath, null, HttpMethod.GET, headers).getStatusCode();
            }
        } catch (Exception e) {
            LOG.error(String.format("File existence check failed for %s", cloudFilePath), e);
            return false;
        }
        // Any 2xx status counts as present. For example, HEAD answered with 405 followed by a
        // ranged GET answered with 206 gives true, while 404 or 304 gives false.
        return statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    @Override
    public boolean isClientQualified(String cloudFilePath) {
        throw new UnsupportedCloudOperationException();
    }

    @Override
    public String generateSASToken(String path) {
        return "";
    }

    @Override
    public String generateSASToken(String path, int tokenExpiryInDays) {
        return "";
    }

    /**
     * FilenameUtils.getPath keeps the directory part with its trailing separator and drops the
     * file name, so a/b/c.txt gives a/b/.
     */
    @Override
    public String getBasePath(String cloudFilePath) {
        return FilenameUtils.getPath(cloudFilePath);
    }

    /**
     * Every path is reported as a file, never a directory.
     */
    @Override
    public boolean isDirectory(String cloudFilePath) {
        return false;
    }

    @Override
    public void close() {
    }

    /**
     * URLs pass through unchanged in both directions.
     */
    @Override
    public String decodeUrl(String url) {
        return url;
    }

    @Override
    public String encodeUrl(String url) {
        return url;
    }
}
