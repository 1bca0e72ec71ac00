/*
 * Builds Azure Blob container and service clients from a parsed path, an optional AuthInfo and
 * retry options. Each public entry point switches on the auth method and hands off to a private
 * builder for SAS, shared key or Azure AD. For container clients, a SAS query string already in
 * the path skips auth entirely. The SAS and shared-key builders probe the new client with one
 * request, and on a 403 with a secondary secret configured they rebuild with that secret; other
 * storage errors from the probe are wrapped in CloudStorageClientException. The class holds no
 * state beyond constants and cannot be instantiated.
 */
package com.mirovio.neptune.cloudstorage.client.azure.factory;

import com.azure.core.credential.AzureSasCredential;
import com.azure.identity.ChainedTokenCredential;
import com.azure.identity.ChainedTokenCredentialBuilder;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.ManagedIdentityCredential;
import com.azure.identity.ManagedIdentityCredentialBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.common.policy.RequestRetryOptions;
import com.google.common.base.Strings;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfo;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfoConstants;
import com.mirovio.neptune.cloudstorage.client.auth.AuthMethod;
import com.mirovio.neptune.cloudstorage.client.azure.AzureBlobPath;
import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * factory class for generate storage client
 * support three auth methods:
 * 1. azure sas
 * 2. azure share key
 * 3. azure AAD
 *
 */
public class AuthBlobClientFactory {

  /**
   * Used only for debug tracing of which auth path was chosen for an account and container.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(AuthBlobClientFactory.class);
  /**
   * A probe failing with exactly this status is the only case that switches to the secondary SAS
   * token or account key. Any other status is rethrown wrapped.
   */
  public static final int HTTP_CODE_FORBIDDEN = 403;
  /**
   * SLF4J pattern with two placeholders, filled with the account name and then the container name.
   */
  public static final String NO_AUTH_INFO_FOUND_STRING = "no auth info found for {}.{}";

  /**
   * Throws even when reached by reflection, so the class is used only through its static methods.
   */
  private AuthBlobClientFactory() {
    throw new IllegalStateException("factory class");
  }

  /**
   * method for build blob client
   *
   * @param azureBlobPath      path
   * @param authInfo           auth-info
   * @param retryOptions       retry options
   * @return blob container client
   */
  public static BlobContainerClient buildAuthBlobContainerClient(final AzureBlobPath azureBlobPath,
                                                                 final AuthInfo authInfo,
                                                                 final RequestRetryOptions retryOptions) {
    // if sas token exist from path, no more auth is needed
    if (Strings.isNullOrEmpty(azureBlobPath.getSasQueryString())) {
      // Without auth info a container client is still built, with no credential at all. Requests
      // succeed only if the container permits anonymous access.
      if (Objects.isNull(authInfo)) {
        LOGGER.debug(NO_AUTH_INFO_FOUND_STRING, azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
        return buildNoAuthBlobContainerClient(azureBlobPath, retryOptions);
      }
      BlobContainerClient blobContainerClient;
      // AuthMethod.getAuthMethod maps the configured method string to an enum constant. Any
      // constant other than the three handled ones lands in the default branch.
      switch (AuthMethod.getAuthMethod(authInfo.getMethod())) {
        case AZURE_SAS:
          blobContainerClient = buildSasAuthBlobContainerClient(azureBlobPath, authInfo, retryOptions);
          break;
        case AZURE_SHARE_KEY:
          blobContainerClient = buildShareKeyAuthBlobContainerClient(azureBlobPath, authInfo, retryOptions);
          break;
        case AZURE_AD:
          blobContainerClient = buildAADAuthBlobContainerClient(azureBlobPath, authInfo, retryOptions);
          break;
        default:
          // Reported as UnsupportedOperationException, not CloudStorageClientException, so callers
          // catching only the storage exception will not catch it.
          throw new UnsupportedOperationException(
              String.format("Not support auth method %s", authInfo.getMethod()));
      }
      return blobContainerClient;
    }
    // Reached only when the path carries a SAS query string. authInfo is not read here even if it
    // is non-null, and no probe request is made.
    return getSasTokenBlobContainerClient(azureBlobPath, retryOptions);
  }

  /**
   * method for build blob Service client
   *
   * @param azureBlobPath      path
   * @param authInfo           auth-info
   * @param retryOptions       retry options
   * @return blob service client
   */
  public static BlobServiceClient buildAuthBlobServiceClient(final AzureBlobPath azureBlobPath,
                                                             final AuthInfo authInfo,
                                                             final RequestRetryOptions retryOptions) {
    // Unlike the container path, there is no anonymous fallback for a service client. A null
    // authInfo is rejected with an exception after the debug log.
    if (Objects.isNull(authInfo)) {
      LOGGER.debug(NO_AUTH_INFO_FOUND_STRING, azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
      // Blob service need credential for access
      throw new CloudStorageClientException("service client can't be access without credential");
    }
    BlobServiceClient blobServiceClient;
    // Same dispatch as the container variant, but each branch builds an account-level client with
    // no container name.
    switch (AuthMethod.getAuthMethod(authInfo.getMethod())) {
      case AZURE_SAS:
        blobServiceClient = buildSasAuthBlobServiceClient(azureBlobPath, authInfo, retryOptions);
        break;
      case AZURE_SHARE_KEY:
        blobServiceClient = buildShareKeyAuthBlobServiceClient(azureBlobPath, authInfo, retryOptions);
        break;
      case AZURE_AD:
        blobServiceClient = buildAADAuthBlobServiceClient(azureBlobPath, authInfo, retryOptions);
        break;
      default:
        throw new UnsupportedOperationException(
            String.format("Not support auth method %s", authInfo.getMethod()));
    }
    return blobServiceClient;
  }

  private static BlobContainerClient buildNoAuthBlobContainerClient(final AzureBlobPath azureBlobPath,
                                                                    final RequestRetryOptions retryOptions) {
    // The caller has already logged this message, so it appears twice per anonymous build.
    LOGGER.debug(NO_AUTH_INFO_FOUND_STRING, azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
    // The endpoint is the raw path string, and the container name is set explicitly alongside it.
    return new BlobContainerClientBuilder()
        .endpoint(azureBlobPath.getRawPath())
        .containerName(azureBlobPath.getContainerName())
        .retryOptions(retryOptions)
        .buildClient();
  }

  private static BlobContainerClient buildSasAuthBlobContainerClient(final AzureBlobPath azureBlobPath,
                                                                     final AuthInfo authInfo,
                                                                     final RequestRetryOptions retryOptions) {
    LOGGER.debug("use sas auth info found for {}.{}",
        azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
    // Fails fast with a NullPointerException naming the missing key, before any client is built or
    // any request is sent. The secondary token is optional.
    Objects.requireNonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1),
        String.format("SAS key %s is not defined for azure-sas", AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1));
    BlobContainerClient blobContainerClient = getSasCredentialBlobContainerClient(
        azureBlobPath, new AzureSasCredential(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1)), retryOptions);
    try {
      // exists() reports a missing blob as false instead of throwing, so a fixed, nonexistent blob
      // name works as a cheap authorization check. Only errors such as 403 reach the catch.
      blobContainerClient.getBlobClient("fake-blob-for-checking-container-client-authorize").exists();
    } catch (BlobStorageException blobStorageException) {
      // Example: a 403 with a secondary token configured returns a client built on that token,
      // without probing it again. A 403 with no secondary token, or a status such as 500, is
      // rethrown wrapped. Non-storage runtime exceptions are not caught.
      if (blobStorageException.getStatusCode() == HTTP_CODE_FORBIDDEN
          && Objects.nonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN2))) {
        LOGGER.debug("sas authentication {}.{} failed, try secondary sas token",
            azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
        blobContainerClient = getSasCredentialBlobContainerClient(
            azureBlobPath, new AzureSasCredential(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN2)), retryOptions);
      } else {
        throw new CloudStorageClientException(blobStorageException);
      }
    }
    return blobContainerClient;
  }

  private static BlobServiceClient buildSasAuthBlobServiceClient(final AzureBlobPath azureBlobPath,
                                                                 final AuthInfo authInfo,
                                                                 final RequestRetryOptions retryOptions) {
    LOGGER.debug("use sas auth info found for {}.{}",
        azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
    Objects.requireNonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1),
        String.format("SAS key %s is not defined for azure-sas", AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1));
    BlobServiceClient blobServiceClient = getSasCredentialBlobServiceClient(
        azureBlobPath, new AzureSasCredential(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1)), retryOptions);
    // test for validate credential
    try {
      // For an account-level client, the probe asks whether a container of this name exists. It
      // relies on the same rule as the blob probe: a missing resource gives false, not an
      // exception.
      blobServiceClient.getBlobContainerClient("fake-blob-for-checking-container-client-authorize").exists();
    } catch (BlobStorageException blobStorageException) {
      // Same fallback rule as the container builder: a 403 plus a configured secondary token
      // yields an unprobed client on that token, and everything else is wrapped.
      if (blobStorageException.getStatusCode() == HTTP_CODE_FORBIDDEN
          && Objects.nonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN2))) {
        LOGGER.debug("sas authentication {}.{} failed, try secondary sas token",
            azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
        blobServiceClient = getSasCredentialBlobServiceClient(
            azureBlobPath, new AzureSasCredential(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN2)), retryOptions);
      } else {
        throw new CloudStorageClientException(blobStorageException);
      }
    }
    return blobServiceClient;
  }

  private static BlobContainerClient getSasCredentialBlobContainerClient(
      final AzureBlobPath azureBlobPath, final AzureSasCredential azureSasCredential,
      final RequestRetryOptions retryOptions) {
    // The SAS is passed as an AzureSasCredential object here. getSasTokenBlobContainerClient
    // instead applies the raw query string taken from the path.
    return  new BlobContainerClientBuilder()
        .retryOptions(retryOptions)
        .endpoint(azureBlobPath.getRawPath())
        .containerName(azureBlobPath.getContainerName())
        .credential(azureSasCredential)
        .buildClient();
  }

  private static BlobContainerClient getSasTokenBlobContainerClient(
      final AzureBlobPath azureBlobPath, final RequestRetryOptions retryOptions) {
    // Takes the SAS from the path's query string rather than from AuthInfo. This is the builder
    // behind the early return in buildAuthBlobContainerClient.
    return  new BlobContainerClientBuilder()
        .retryOptions(retryOptions)
        .endpoint(azureBlobPath.getRawPath())
        .containerName(azureBlobPath.getContainerName())
        .sasToken(azureBlobPath.getSasQueryString())
        .buildClient();
  }

  private static BlobServiceClient getSasCredentialBlobServiceClient(
      final AzureBlobPath azureBlobPath, final AzureSasCredential azureSasCredential,
      final RequestRetryOptions retryOptions) {
    // The service variant sets only the endpoint and credential. A service client is not bound to
    // a container.
    return new BlobServiceClientBuilder()
        .retryOptions(retryOptions)
        .endpoint(azureBlobPath.getRawPath())
        .credential(azureSasCredential)
        .buildClient();
  }

  private static BlobServiceClient buildShareKeyAuthBlobServiceClient(final AzureBlobPath azureBlobPath,
                                                                      final AuthInfo authInfo,
                                                                      final RequestRetryOptions retryOptions) {
    LOGGER.debug("Use share key auth info found for {}.{}",
        azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
    Objects.requireNonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY1),
        String.format("Shared key authentication key %s is not defined for azure-sharekey",
            AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY1));
    BlobServiceClient blobServiceClient = getStorageSharedKeyCredentialBlobServiceClient(
        azureBlobPath,
        new StorageSharedKeyCredential(azureBlobPath.getAccountName(),
            authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY1)),
        retryOptions);
    // test for validate credential
    try {
      // Fetching the service properties needs account-level authorization, so this request
      // confirms the primary key before the client is returned.
      blobServiceClient.getProperties();
    } catch (BlobStorageException blobStorageException) {
      // A 403 with the secondary account key present rebuilds the client on that key, which is
      // returned without a second probe. Any other storage error is wrapped and thrown.
      if (blobStorageException.getStatusCode() == HTTP_CODE_FORBIDDEN
          && Objects.nonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY2))) {
        LOGGER.debug("shared key authentication fail  for {}.{}, try secondary share key",
            azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
        blobServiceClient = getStorageSharedKeyCredentialBlobServiceClient(
            azureBlobPath,
            new StorageSharedKeyCredential(azureBlobPath.getAccountName(),
                authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY2)),
            retryOptions);
      } else {
        throw new CloudStorageClientException(blobStorageException);
      }
    }
    return blobServiceClient;
  }

  private static BlobContainerClient buildShareKeyAuthBlobContainerClient(final AzureBlobPath azureBlobPath,
                                                                          final AuthInfo authInfo,
                                                                          final RequestRetryOptions retryOptions) {
    LOGGER.debug("Use share key auth info found for {}.{}",
        azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
    Objects.requireNonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY1),
        String.format("Shared key authentication key %s is not defined for azure-sharekey",
            AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY1));
    BlobContainerClient blobContainerClient = getStorageSharedKeyCredentialBlobContainerClient(
        azureBlobPath,
        new StorageSharedKeyCredential(azureBlobPath.getAccountName(),
            authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY1)),
        retryOptions);
    // test for validate credential
    try {
      // Checks the target container itself. A missing container returns false and still counts as
      // a successful authorization.
      blobContainerClient.exists();
    } catch (BlobStorageException blobStorageException) {
      // Same rule as the service variant: only a 403 with the secondary key configured switches
      // keys, and the resulting client is not probed again.
      if (blobStorageException.getStatusCode() == HTTP_CODE_FORBIDDEN
          && Objects.nonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY2))) {
        LOGGER.debug("shared key authentication fail  for {}.{}, try secondary share key",
            azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
        blobContainerClient = getStorageSharedKeyCredentialBlobContainerClient(
            azureBlobPath,
            new StorageSharedKeyCredential(azureBlobPath.getAccountName(),
                authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SHAREKEY_KEY_ACCOUNT_KEY2)),
            retryOptions);
      } else {
        throw new CloudStorageClientException(blobStorageException);
      }
    }
    return blobContainerClient;
  }

  private static BlobContainerClient getStorageSharedKeyCredentialBlobContainerClient(
      final AzureBlobPath azureBlobPath, final StorageSharedKeyCredential storageSharedKeyCredential,
      final RequestRetryOptions retryOptions) {
    return new BlobContainerClientBuilder()
        .retryOptions(retryOptions)
        .endpoint(azureBlobPath.getRawPath())
        .containerName(azureBlobPath.getContainerName())
        .credential(storageSharedKeyCredential)
        .buildClient();
  }

  private static BlobServiceClient getStorageSharedKeyCredentialBlobServiceClient(
      final AzureBlobPath azureBlobPath, final StorageSharedKeyCredential storageSharedKeyCredential,
      final RequestRetryOptions retryOptions) {
    return  new BlobServiceClientBuilder()
        .retryOptions(retryOptions)
        .endpoint(azureBlobPath.getRawPath())
        .credential(storageSharedKeyCredential)
        .buildClient();
  }

  private static BlobContainerClient buildAADAuthBlobContainerClient(final AzureBlobPath azureBlobPath,
                                                                     final AuthInfo authInfo,
                                                                     final RequestRetryOptions retryOptions) {
    LOGGER.debug("found AAD auth info found for {}.{}, client_id:{},tenant_id:{}",
        azureBlobPath.getAccountName(), azureBlobPath.getContainerName(),
        authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID),
        authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_TENANT_ID));
    // Only the client id is required. The secret and tenant id are read without a null check and
    // handed straight to the client-secret builder.
    Objects.requireNonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID),
        String.format("Azure AD authentication key %s is not defined for azure-ad",
            AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID));
    // The managed identity is selected by the same client id that the service principal uses.
    ManagedIdentityCredential managedIdentityCredential = new ManagedIdentityCredentialBuilder()
        .clientId(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID))
        .build();
    ClientSecretCredential secondServicePrincipal = new ClientSecretCredentialBuilder().
        clientId(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID))
        .clientSecret(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_SECRET))
        .tenantId(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_TENANT_ID))
        .build();
    // The chain tries the managed identity first and falls back to the client-secret principal. No
    // request is sent in this method, so a bad AAD setup surfaces only on the first operation that
    // uses the returned client.
    ChainedTokenCredential credentialChain = new ChainedTokenCredentialBuilder()
        .addLast(managedIdentityCredential)
        .addLast(secondServicePrincipal)
        .build();
    return new BlobContainerClientBuilder()
        .endpoint(azureBlobPath.getRawPath())
        .containerName(azureBlobPath.getContainerName())
        .retryOptions(retryOptions)
        .credential(credentialChain)
        .buildClient();
  }

  private static BlobServiceClient buildAADAuthBlobServiceClient(final AzureBlobPath azureBlobPath,
                                                                 final AuthInfo authInfo,
                                                                 final RequestRetryOptions retryOptions) {
    // Logs the client and tenant ids but never the secret.
    LOGGER.debug("found AAD auth info found for {}.{}, client_id:{},tenant_id:{}",
        azureBlobPath.getAccountName(), azureBlobPath.getContainerName(),
        authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID),
        authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_TENANT_ID));
    Objects.requireNonNull(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID),
        String.format("Azure AD authentication key %s is not defined for azure-ad",
            AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID));
    ManagedIdentityCredential managedIdentityCredential = new ManagedIdentityCredentialBuilder()
        .clientId(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID))
        .build();
    ClientSecretCredential secondServicePrincipal = new ClientSecretCredentialBuilder().
        clientId(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_ID))
        .clientSecret(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_CLIENT_SECRET))
        .tenantId(authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_AAD_KEY_TENANT_ID))
        .build();
    // Same managed-identity-then-secret order as the container variant, and likewise with no
    // validation request before returning.
    ChainedTokenCredential credentialChain = new ChainedTokenCredentialBuilder()
        .addLast(managedIdentityCredential)
        .addLast(secondServicePrincipal)
        .build();
    return new BlobServiceClientBuilder()
        .endpoint(azureBlobPath.getRawPath())
        .retryOptions(retryOptions)
        .credential(credentialChain)
        .buildClient();
  }
}
