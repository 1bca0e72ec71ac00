package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.azure.storage.blob.BlobContainerClient;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own surefire execution, against the Azurite instance with "--oauth basic"; the
 * token comes from stubs/aad-token-stub.js through the managed-identity protocol.
 */
class AzureAdAuthTest extends EmulatorTestSupport {

    @Test
    void azureAdUsesManagedIdentityToken() {
        BlobContainerClient container = newContainerClient();
        String url = containerUrl(container.getBlobContainerName());
        writeAuthInfo(fileName(container), "azure-ad", "\"client_Id\": \"11111111-2222-3333-4444-555555555555\", "
                + "\"client_secret\": \"unused\", \"tenant_id\": \"72f988bf-0000-0000-0000-000000000000\"");
        reload();

        assertReadWrite(CLIENT, url);
        assertEquals(List.of("auth/check.txt"), CLIENT.listFileName(url));
    }
}
