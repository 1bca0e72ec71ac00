/*
 * Tests the plain-HTTP read path of the shared client against an in-process HttpServer on a random
 * local port. The server is started once before all tests and stopped after them. The serve
 * handler decides each response from the request path, method and Range header, so each test picks
 * a behaviour by URL. The tests cover existence checks with a ranged-GET fallback, and size and
 * time taken from headers. They also cover the download variants, connection release on failure,
 * error causes, checksums, path helpers, unsupported writes, and copying into an Azurite blob.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobContainerClient;
import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;
import com.mirovio.neptune.cloudstorage.client.exception.UnsupportedCloudOperationException;
import com.mirovio.neptune.cloudstorage.client.nonauthhttp.NonAuthenticatedHttpStorageClient;
import com.mirovio.neptune.cloudstorage.client.nonauthhttp.exception.NonAuthenticatedHttpStorageException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class NonAuthenticatedHttpStorageClientTest extends EmulatorTestSupport {

    /**
     * These are 32 bytes of UTF-8, so DATA.length / 4 is 8, and the ranged answer below sends only
     * the first 2.
     */
    private static final byte[] DATA = "plain http content, twenty-eight".getBytes(StandardCharsets.UTF_8);
    private static final String LAST_MODIFIED = "Tue, 15 Nov 1994 08:12:31 GMT";
    private static HttpServer server;
    private static String base;

    @TempDir
    Path tmp;

    /**
     * Serves DATA at /files/data.txt; under /head405/ and /head403/ it refuses HEAD with that
     * status and answers a ranged GET with 206.
     */
    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", NonAuthenticatedHttpStorageClientTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // HEAD is refused before the name is looked at, so under these prefixes only a following
        // GET can tell whether a file exists.
        if (head && path.startsWith("/head405/")) {
            // A length of -1 makes HttpServer send the status with no body.
            exchange.sendResponseHeaders(405, -1);
        } else if (head && path.startsWith("/head403/")) {
            exchange.sendResponseHeaders(403, -1);
        } else if (!path.endsWith("/data.txt")) {
            exchange.sendResponseHeaders(404, -1);
        } else if (exchange.getRequestHeaders().containsKey("Range")) {
            exchange.getResponseHeaders().set("Content-Range", "bytes 0-1/" + DATA.length);
            exchange.sendResponseHeaders(206, 2);
            exchange.getResponseBody().write(DATA, 0, 2);
        } else {
            exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(DATA.length));
            // HEAD gets the same headers as GET but -1 as the length, so no body follows.
            exchange.sendResponseHeaders(200, head ? -1 : DATA.length);
            if (!head) {
                exchange.getResponseBody().write(DATA);
            }
        }
        // Closing the exchange finishes the response in every branch, including the bodyless ones.
        exchange.close();
    }

    @Test
    void existsUsesHeadAndFallsBackToRangedGet() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // for the connection-failure case.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        assertTrue(CLIENT.exists(base + "/files/data.txt"));
        assertFalse(CLIENT.exists(base + "/files/missing.txt"));
        // HEAD is refused here with 405 or 403, so true can only come from the ranged GET
        // fallback.
        assertTrue(CLIENT.exists(base + "/head405/data.txt"));
        assertTrue(CLIENT.exists(base + "/head403/data.txt"));
        // The fallback GET reaches the 404 branch, so a refused HEAD alone does not count as the
        // file existing.
        assertFalse(CLIENT.exists(base + "/head405/missing.txt"));
        // An unreachable server yields false rather than an exception.
        assertFalse(CLIENT.exists("http://127.0.0.1:" + closedPort + "/files/data.txt"));
    }

    @Test
    void readsSizeAndLastModifiedFromHeaders() {
        assertEquals(String.valueOf(DATA.length), CLIENT.getSize(base + "/files/data.txt"));
        // The client must turn the served Last-Modified header into exactly this string.
        assertEquals("784887151", CLIENT.getLastModifiedTime(base + "/files/data.txt"));
    }

    @Test
    void downloadsToStreamInputStreamAndFile() throws IOException {
        String url = base + "/files/data.txt";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CLIENT.download(url, out);
        byte[] streamed;
        try (InputStream in = CLIENT.download(url)) {
            streamed = in.readAllBytes();
        }
        Path file = tmp.resolve("data.txt");
        CLIENT.download(url, file.toString());
        Path withOptions = tmp.resolve("options.txt");
        CLIENT.download(url, withOptions.toString(), new FileOperationOptions());

        // All four download forms must yield the same 32 bytes.
        for (byte[] bytes : List.of(out.toByteArray(), streamed, Files.readAllBytes(file), Files.readAllBytes(withOptions))) {
            assertArrayEqualsData(bytes);
        }
    }

    @Test
    void failedCopyToOutputStreamReleasesTheConnection() {
        String url = base + "/files/data.txt";
        // A separate instance rather than CLIENT, so the three failures and the final getSize all
        // go through one client.
        NonAuthenticatedHttpStorageClient client = new NonAuthenticatedHttpStorageClient();
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Fails on the first byte written, so each download aborts mid-copy after the
                // response has arrived.
                throw new IOException("disk full");
            }
        };

        // The default pool holds two connections per host, so a leak blocks the third request.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (int i = 0; i < 3; i++) {
                assertThrows(CloudStorageClientException.class, () -> client.download(url, failing));
            }
            // A normal request must still succeed after the failed downloads.
            assertEquals(String.valueOf(DATA.length), client.getSize(url));
        });
    }

    private static void assertArrayEqualsData(byte[] bytes) {
        assertEquals(new String(DATA, StandardCharsets.UTF_8), new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    void downloadOfMissingFileHas404Cause() {
        CloudStorageClientException e = assertThrows(CloudStorageClientException.class,
                () -> CLIENT.download(base + "/files/missing.txt"));
        // The wrapper's cause carries the HTTP status, so a caller can tell a missing file from
        // other failures.
        NonAuthenticatedHttpStorageException cause = assertInstanceOf(NonAuthenticatedHttpStorageException.class, e.getCause());
        assertEquals(404, cause.getStatusCode());
    }

    @Test
    void checksumsMatchTheServedBytes() throws Exception {
        String url = base + "/files/data.txt";
        assertEquals(md5(DATA), CLIENT.getMD5Checksum(url));
        // The test expects 25 to select the first quarter: 32 / 4 = 8 bytes, whose MD5 the client
        // must return.
        assertEquals(md5(Arrays.copyOf(DATA, DATA.length / 4)), CLIENT.getMD5Checksum(url, 25));
        assertEquals(crc32(DATA), CLIENT.getCRC32Checksum(url));
    }

    @Test
    void pathsPassThroughAndWritesAreUnsupported() {
        String url = base + "/dir/file";

        // The base path keeps everything up to and including the last "/".
        assertEquals(base + "/dir/", CLIENT.getBasePath(url));
        assertFalse(CLIENT.isDirectory(url));
        // Both overloads, with or without the extra argument, return an empty string for a plain
        // HTTP URL.
        assertEquals("", CLIENT.generateSASToken(url));
        assertEquals("", CLIENT.generateSASToken(url, 3));
        // decodeUrl and encodeUrl return the URL unchanged: "%20" is not decoded and a space is
        // not encoded.
        assertEquals(url + "%20x", CLIENT.decodeUrl(url + "%20x"));
        assertEquals(url + " x", CLIENT.encodeUrl(url + " x"));
        // Each write or listing call is keyed by a name that becomes the failure message if it
        // does not throw UnsupportedCloudOperationException.
        Map<String, Executable> unsupported = Map.of(
                "upload", () -> CLIENT.upload(url, tmp.toString()),
                "upload stream", () -> CLIENT.upload(url, new ByteArrayInputStream(DATA), null),
                "copy", () -> CLIENT.copy(url, base + "/dir/other"),
                "move", () -> CLIENT.move(url, base + "/dir/other"),
                "delete", () -> CLIENT.delete(url),
                "list", () -> CLIENT.list(base + "/dir/"),
                "listFileName", () -> CLIENT.listFileName(base + "/dir/"),
                "getFile", () -> CLIENT.getFile(url));
        unsupported.forEach((name, call) -> assertThrows(UnsupportedCloudOperationException.class, call, name));
    }

    @Test
    void copiesFromHttpToBlobByStream() {
        BlobContainerClient container = newContainerClient();
        String target = containerUrl(container.getBlobContainerName()) + "copied.txt";

        // A copy from an HTTP URL into an Azurite container must yield a blob whose content, read
        // back through the SDK, equals DATA.
        CLIENT.copy(base + "/files/data.txt", target);
        assertArrayEqualsData(container.getBlobClient("copied.txt").downloadContent().toBytes());

        String missing = base + "/files/missing.txt";
        CloudStorageClientException e = assertThrows(CloudStorageClientException.class, () -> CLIENT.copy(missing, target + "2"));
        // The error message must name both the source and the target, so a failed copy shows which
        // side was involved.
        assertTrue(e.getMessage().contains(missing) && e.getMessage().contains(target + "2"), e.getMessage());
    }
}
