/*
 * Emulator tests for single-blob queries: properties, size, last-modified time and existence, MD5
 * and CRC32 checksums, SAS tokens, base paths, directory checks and URL encoding. Before each test
 * a new container holds dir/data.bin with 20 known bytes, so sizes and checksums can be computed
 * locally and compared. They show that a missing blob yields null or false rather than an
 * exception, and that a stored MD5 takes priority over hashing the content unless only part of it
 * is asked for.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobClientBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobHttpHeaders;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AzureBlobPropertiesTest extends EmulatorTestSupport {

    /**
     * 20 ASCII bytes, so the size is "20" and 50 percent is the first 10 bytes.
     */
    private static final byte[] DATA = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);

    private BlobContainerClient container;
    private String url;

    @BeforeEach
    void createBlob() {
        container = newContainerClient();
        url = containerUrl(container.getBlobContainerName());
        container.getBlobClient("dir/data.bin").upload(BinaryData.fromBytes(DATA));
    }

    @Test
    void describesAnExistingBlob() {
        String path = url + "dir/data.bin";

        ICloudFile file = CLIENT.getFile(path);

        assertEquals("data.bin", file.getFileName());
        assertEquals("dir/data.bin", file.getRelativeFilePath());
        // Exactly these six keys are reported, no more.
        assertEquals(Set.of(CloudFileConstants.PROPERTY_KEY_CREATION_TIME, CloudFileConstants.PROPERTY_KEY_LAST_MODIFIED,
                CloudFileConstants.PROPERTY_KEY_SIZE, CloudFileConstants.PROPERTY_KEY_CONTENT_MD5,
                CloudFileConstants.PROPERTY_KEY_LAST_ACCESSED_TIME, CloudFileConstants.PROPERTY_KEY_EXPIRES_ON),
                file.getFileProperties().keySet());
        assertEquals("20", file.getFileProperties().get(CloudFileConstants.PROPERTY_KEY_SIZE));
        assertEquals("20", CLIENT.getSize(path));
        long lastModified = Long.parseLong(CLIENT.getLastModifiedTime(path));
        // The time is read as seconds since the epoch, and 300 seconds allows for clock skew with
        // the emulator.
        assertTrue(Math.abs(Instant.now().getEpochSecond() - lastModified) < 300);
        assertTrue(CLIENT.exists(path));
    }

    @Test
    void missingBlobGivesNullAndFalse() {
        String path = url + "dir/missing.bin";

        assertNull(CLIENT.getFile(path));
        assertNull(CLIENT.getSize(path));
        assertFalse(CLIENT.exists(path));
    }

    @Test
    void checksumsUseStoredMd5OrTheDownloadedBytes() throws Exception {
        String path = url + "dir/data.bin";
        // The MD5 of other bytes is stored in the header, so a match proves the header is returned
        // without hashing the content.
        byte[] storedMd5 = MessageDigest.getInstance("MD5").digest("other".getBytes(StandardCharsets.UTF_8));
        container.getBlobClient("dir/data.bin").setHttpHeaders(new BlobHttpHeaders().setContentMd5(storedMd5));
        container.getBlobClient("dir/no-md5.bin").upload(BinaryData.fromBytes(DATA));
        // Empty headers clear the MD5 stored at upload, so the checksum must come from the
        // downloaded bytes.
        container.getBlobClient("dir/no-md5.bin").setHttpHeaders(new BlobHttpHeaders());

        assertEquals(HexFormat.of().formatHex(storedMd5), CLIENT.getMD5Checksum(path));
        assertEquals(md5(DATA), CLIENT.getMD5Checksum(url + "dir/no-md5.bin"));
        // 50 percent of 20 bytes is 10 bytes, hashed from the content even though a stored MD5
        // exists.
        assertEquals(md5(Arrays.copyOf(DATA, 10)), CLIENT.getMD5Checksum(path, 50));
        assertEquals(crc32(DATA), CLIENT.getCRC32Checksum(path));
    }

    @Test
    void generatedSasTokenReadsTheBlob() {
        String path = url + "dir/data.bin";
        String blobUrl = container.getBlobClient("dir/data.bin").getBlobUrl();

        // Both overloads must produce a token that reads the blob; a second argument of 0 is
        // rejected below.
        for (String token : new String[] {CLIENT.generateSASToken(path), CLIENT.generateSASToken(path, 2)}) {
            assertEquals(new String(DATA, StandardCharsets.UTF_8), new BlobClientBuilder().endpoint(blobUrl)
                    .sasToken(token).buildClient().downloadContent().toString());
        }
        assertThrows(IllegalArgumentException.class, () -> CLIENT.generateSASToken(path, 0));
    }

    @Test
    void resolvesPathsAndDirectories() {
        assertEquals(url, CLIENT.getBasePath(url + "dir/data.bin"));
        // The SAS query is stripped, so the base path is still the container URL.
        assertEquals(url, CLIENT.getBasePath(url + "dir/data.bin?" + CLIENT.generateSASToken(url + "dir/data.bin")));
        // The container URL without its slash and the prefix dir both count as directories; the
        // blob itself does not.
        assertTrue(CLIENT.isDirectory(url.substring(0, url.length() - 1)));
        assertTrue(CLIENT.isDirectory(url + "dir"));
        assertFalse(CLIENT.isDirectory(url + "dir/data.bin"));

        container.getBlobClient("dir/my file#1.txt").upload(BinaryData.fromBytes(DATA));
        String encoded = CLIENT.encodeUrl(url + "dir/my file#1.txt");
        // Encoding must replace the space and the '#'. Decoding returns the original text, and
        // exists accepts both forms.
        assertFalse(encoded.contains(" ") || encoded.contains("#"));
        assertEquals(url + "dir/my file#1.txt", CLIENT.decodeUrl(encoded));
        assertTrue(CLIENT.exists(encoded));
        assertTrue(CLIENT.exists(url + "dir/my file#1.txt"));
    }
}
