/*
 * Emulator tests that show how auth-info files in the shared folder drive CLIENT. Reloading
 * notifies listeners and drops credentials cached from the old file. A shared-key file falls back
 * from account_key1 to account_key2, and a SAS file falls back from token1 to token2. A public
 * container can be read with no auth info at all. Retry options and auth method names are checked
 * as well. Each test changes the folder and then calls reload before using the client, so the next
 * call sees the new content.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.PublicAccessType;
import com.azure.storage.blob.sas.BlobContainerSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfo;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfoLoader;
import com.mirovio.neptune.cloudstorage.client.auth.AuthMethod;
import com.mirovio.neptune.cloudstorage.client.auth.IAuthInfoUpdateListener;
import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;
import com.mirovio.neptune.cloudstorage.client.retry.ClientRetryOptions;
import com.mirovio.neptune.cloudstorage.client.retry.RetryPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AzureAuthTest extends EmulatorTestSupport {

    /**
     * Swapping each 'E' for 'F' keeps the key well-formed but changes its bytes only if DEV_KEY
     * contains an uppercase E.
     */
    private static final String WRONG_KEY = DEV_KEY.replace('E', 'F');
    /**
     * A JSON fragment that writeAuthInfo places inside the file's properties.
     */
    private static final String GOOD_SHARE_KEY = "\"account_key1\": \"" + DEV_KEY + "\"";

    @Test
    void reloadTellsListenersAndEvictsCachedClients() throws IOException {
        BlobContainerClient container = newContainerClient();
        String url = containerUrl(container.getBlobContainerName());
        String file = fileName(container);
        // Records listener calls in the order they arrive, so the final assertion checks their
        // order as well as their kinds.
        List<String> events = new ArrayList<>();
        IAuthInfoUpdateListener recorder = new IAuthInfoUpdateListener() {
            @Override
            public void add(String fileName, AuthInfo authInfo) {
                events.add("add " + fileName);
            }

            @Override
            public void remove(String fileName, AuthInfo authInfo) {
                events.add("remove " + fileName);
            }

            @Override
            public void update(String fileName, AuthInfo authInfo) {
                events.add("update " + fileName);
            }
        };
        // The loader is a shared singleton, so the listener is removed in the finally block;
        // otherwise it would keep recording during later tests.
        AuthInfoLoader.getInstance().addListener(recorder);
        try {
            writeAuthInfo(file, "azure-sharekey", GOOD_SHARE_KEY);
            reload();
            assertReadWrite(CLIENT, url);

            writeAuthInfo(file, "azure-sharekey", "\"account_key1\": \"" + WRONG_KEY + "\"");
            reload();
            // This call fails only if the reload dropped the client that was built with the good
            // key.
            assertThrows(CloudStorageClientException.class, () -> CLIENT.exists(url + "auth/check.txt"));

            writeAuthInfo(file, "azure-sharekey", GOOD_SHARE_KEY);
            reload();
            assertReadWrite(CLIENT, url);

            // Deleting the file and reloading should produce the remove event.
            Files.delete(AUTH_FOLDER.resolve(file));
            reload();
        } finally {
            AuthInfoLoader.getInstance().removeListener(recorder);
        }
        // Other files in the shared folder can fire events too, so only this file's events are
        // kept. The first write adds, the two rewrites update and the deletion removes.
        assertEquals(List.of("add " + file, "update " + file, "update " + file, "remove " + file),
                events.stream().filter(e -> e.endsWith(" " + file)).toList());
    }

    @Test
    void reloadGoesOnPastAFileWithoutMethod() throws IOException {
        // An auth_info with no method. Two reloads in a row must both finish without throwing, and
        // the finally block removes the file so later tests never load it.
        Files.writeString(AUTH_FOLDER.resolve("nomethod"), "{\"auth_info\": {}}");
        try {
            reload();
            reload();
        } finally {
            Files.delete(AUTH_FOLDER.resolve("nomethod"));
            reload();
        }
    }

    @Test
    void sharedKeySwitchesToSecondKeyOnForbidden() {
        BlobContainerClient container = newContainerClient();
        // Key 1 is wrong and key 2 is right, so the read and write succeed only if the client
        // retries with key 2.
        writeAuthInfo(fileName(container), "azure-sharekey",
                "\"account_key1\": \"" + WRONG_KEY + "\", \"account_key2\": \"" + DEV_KEY + "\"");
        reload();

        assertReadWrite(CLIENT, containerUrl(container.getBlobContainerName()));
    }

    @Test
    void sasTokensFromContainerFile() {
        BlobContainerClient container = newContainerClient();
        String url = containerUrl(container.getBlobContainerName());
        String token = container.generateSas(new BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1),
                BlobContainerSasPermission.parse("racwdl")));
        // The token keeps its shape but gets a signature the emulator rejects.
        String refused = token.replaceAll("sig=[^&]+", "sig=AAAA");

        writeAuthInfo(fileName(container), "azure-sas", "\"token1\": \"" + token + "\"");
        reload();
        assertReadWrite(CLIENT, url);
        // The token in the file is returned as it is for any blob in that container.
        assertEquals(token, CLIENT.generateSASToken(url + "auth/check.txt"));

        BlobContainerClient second = newContainerClient();
        String secondToken = second.generateSas(new BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1),
                BlobContainerSasPermission.parse("racwdl")));
        // token1 is refused, so the read and write in the second container pass only through
        // token2.
        writeAuthInfo(fileName(second), "azure-sas",
                "\"token1\": \"" + refused + "\", \"token2\": \"" + secondToken + "\"");
        reload();
        assertReadWrite(CLIENT, containerUrl(second.getBlobContainerName()));
    }

    @Test
    void publicContainerIsReadWithoutAuthInfo() throws IOException {
        BlobContainerClient container = newContainerClient();
        container.setAccessPolicy(PublicAccessType.CONTAINER, null);
        container.getBlobClient("public.txt").upload(BinaryData.fromString("public"));
        // The account-level file is saved and deleted so that only public access remains; the
        // finally block writes it back and reloads.
        String accountFile = Files.readString(AUTH_FOLDER.resolve(ACCOUNT));
        Files.delete(AUTH_FOLDER.resolve(ACCOUNT));
        reload();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CLIENT.download(containerUrl(container.getBlobContainerName()) + "public.txt", out);
            assertEquals("public", out.toString(StandardCharsets.UTF_8));
        } finally {
            Files.writeString(AUTH_FOLDER.resolve(ACCOUNT), accountFile);
            reload();
        }
    }

    @Test
    void retryOptionsAndAuthMethodNames() {
        CompositeCloudStorageClient client = new CompositeCloudStorageClientBuilder()
                .clientRetryOptions(new ClientRetryOptions(RetryPolicy.FIXED, 2, 100, 1000L))
                .buildClient();
        assertReadWrite(client, newContainer());
        client.close();
        // A delay without a maximum goes to the SDK as given, which names what is missing.
        CompositeCloudStorageClientBuilder noMaxDelay = new CompositeCloudStorageClientBuilder()
                .clientRetryOptions(new ClientRetryOptions(RetryPolicy.EXPONENTIAL, 2, 100, null));
        assertTrue(assertThrows(IllegalArgumentException.class, noMaxDelay::buildClient).getMessage().contains("maxRetryDelay"));

        NullPointerException e = assertThrows(NullPointerException.class,
                () -> new CompositeCloudStorageClientBuilder().clientRetryOptions(null));
        assertEquals("Retry options can't be null", e.getMessage());
        // Method names are matched by their file spelling, so "azure-oauth" is rejected while
        // "azure-ad" maps to AZURE_AD.
        assertThrows(IllegalArgumentException.class, () -> AuthMethod.getAuthMethod("azure-oauth"));
        assertEquals(AuthMethod.AZURE_AD, AuthMethod.getAuthMethod("azure-ad"));
    }
}
