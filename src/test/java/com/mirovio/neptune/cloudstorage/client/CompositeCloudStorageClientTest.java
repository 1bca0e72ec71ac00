/*
 * Tests CompositeCloudStorageClient against Azurite and against proxy clients. A local file
 * uploaded to a fresh container and downloaded again must come back unchanged. A composite built
 * from several clients must send each call to the first added client whose isClientQualified
 * accepts the path.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompositeCloudStorageClientTest extends EmulatorTestSupport {

    @TempDir
    Path tmp;

    @Test
    void uploadAndDownloadRoundTripsALocalFile() throws IOException {
        // newContainer already ends in "/", so the blob path is appended directly.
        String cloudPath = newContainer() + "docs/hello.txt";
        Path local = writeFile(tmp.resolve("hello.txt"), "hello azure");

        CLIENT.upload(cloudPath, local.toString());
        Path back = tmp.resolve("back.txt");
        CLIENT.download(cloudPath, back.toString());

        assertEquals("hello azure", Files.readString(back));
    }

    /** A client that accepts paths under prefix and answers every other String call with its name. */
    private static ICloudStorageClient namedClient(String name, String prefix) {
        // Every call other than isClientQualified returns the name, so a String-returning call
        // such as getBasePath shows which client handled it; a call with another return type would
        // fail its cast.
        return (ICloudStorageClient) Proxy.newProxyInstance(ICloudStorageClient.class.getClassLoader(),
                new Class<?>[] {ICloudStorageClient.class},
                (proxy, method, args) -> method.getName().equals("isClientQualified")
                        ? ((String) args[0]).startsWith(prefix) : name);
    }

    @Test
    void routesToTheFirstQualifiedClientAmongThoseAdded() {
        CompositeCloudStorageClient composite = new CompositeCloudStorageClientBuilder()
                .addClient(namedClient("first", "mem://"))
                .addClient(namedClient("second", "mem://"))
                .addClient(namedClient("third", "tape://"))
                .buildClient();

        assertEquals("first", composite.getBasePath("mem://a/b"));
        assertEquals("third", composite.getBasePath("tape://a/b"));
        // No proxy accepts the emulator URL. The default-built CLIENT accepts it but rejects an
        // http URL on another port.
        assertFalse(composite.isClientQualified(EMULATOR + "/c/b"));
        assertTrue(CLIENT.isClientQualified(EMULATOR + "/c/b"));
        assertFalse(CLIENT.isClientQualified("http://127.0.0.1:8080/c/b"));
    }
}
