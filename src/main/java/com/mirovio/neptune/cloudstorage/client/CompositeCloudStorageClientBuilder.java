/*
 * Collects optional retry options and clients, then assembles a CompositeCloudStorageClient from
 * them. If no client was added, buildClient registers a single AzureBlobClient built with the
 * stored retry options; otherwise the added clients are registered in the order they were added
 * and the retry options go unused.
 */
package com.mirovio.neptune.cloudstorage.client;

import com.google.common.collect.Lists;
import com.mirovio.neptune.cloudstorage.client.azure.AzureBlobClient;
import com.mirovio.neptune.cloudstorage.client.retry.ClientRetryOptions;

import java.util.List;
import java.util.Objects;

/**
 * Builder class to build Composite Cloud Storage Client
 */

public class CompositeCloudStorageClientBuilder {
    private ClientRetryOptions clientRetryOptions;
    private List<ICloudStorageClient> cloudStorageClientLists = Lists.newArrayList();

    public CompositeCloudStorageClientBuilder clientRetryOptions(ClientRetryOptions clientRetryOptions) {
        // Null is rejected here, but a builder that never calls this method keeps a null field.
        Objects.requireNonNull(clientRetryOptions, "Retry options can't be null");
        this.clientRetryOptions = clientRetryOptions;
        return this;
    }

    public CompositeCloudStorageClientBuilder addClient(ICloudStorageClient client) {
        cloudStorageClientLists.add(client);
        return this;
    }

    /**
     * Each call creates a new composite holding the same added client instances. For an empty
     * list, a new AzureBlobClient is created on each call, receiving a null clientRetryOptions
     * when none was set.
     */
    public CompositeCloudStorageClient buildClient() {
        CompositeCloudStorageClient compositeCloudStorageClient = new CompositeCloudStorageClient();

        if (cloudStorageClientLists.isEmpty()) {
            compositeCloudStorageClient.addClient(new AzureBlobClient(clientRetryOptions));
        } else {
            cloudStorageClientLists.forEach(compositeCloudStorageClient::addClient);
        }

        return compositeCloudStorageClient;
    }
}
