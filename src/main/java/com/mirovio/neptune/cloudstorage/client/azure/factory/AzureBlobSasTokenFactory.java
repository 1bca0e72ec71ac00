/*
 * Produces a SAS token string for a blob or a container according to the configured auth method.
 * SAS auth returns the stored primary token unchanged; Azure AD fetches a user-delegation key
 * through the service client and signs with it; shared key signs with the client's own credential.
 * Both methods build the same read, write and list permission, expiring sasExpiryOffsetInDays
 * after the current time and allowing HTTPS or HTTP.
 */
package com.mirovio.neptune.cloudstorage.client.azure.factory;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.UserDelegationKey;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.sas.SasProtocol;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfo;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfoConstants;
import com.mirovio.neptune.cloudstorage.client.auth.AuthMethod;

import java.time.OffsetDateTime;
import java.util.Objects;

public class AzureBlobSasTokenFactory {
  /**
   * Throws even when reached by reflection, so only the static methods are used.
   */
  private AzureBlobSasTokenFactory() {
    throw new IllegalStateException("sas factory class");
  }

  /**
   * generate blob sas
   *
   * @param authInfo               auth info
   * @param blobClient             blob client
   * @param blobServiceClient      blob service client
   * @param sasExpiryOffsetInDays  sas expiry offset days
   * @return  sas token
   */
  public static String generateBlobSasToken(final AuthInfo authInfo,
                                            final BlobClient blobClient,
                                            final BlobServiceClient blobServiceClient,
                                            final int sasExpiryOffsetInDays) {
    // Returned unchanged when the auth method matches none of the three branches below.
    String sasToken = "";
    BlobSasPermission blobSasPermission = new BlobSasPermission()
        .setReadPermission(true)
        .setWritePermission(true)
        .setListPermission(true);
    // Example: an offset of 7 gives an expiry seven days after now. The same instant bounds both
    // the delegation key and the signed token.
    OffsetDateTime keyExpiry = OffsetDateTime.now().plusDays(sasExpiryOffsetInDays);
    // The three checks compare the same method value, so at most one branch assigns the token. A
    // stored SAS is returned as is, regardless of the permissions and expiry built above.
    if (AuthMethod.getAuthMethod(authInfo.getMethod()) == AuthMethod.AZURE_SAS) {
      sasToken = authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1);
    }
    if (AuthMethod.getAuthMethod(authInfo.getMethod()) == AuthMethod.AZURE_AD) {
      Objects.requireNonNull(blobServiceClient, "blob service client is required for generate sas by AAD");
      // A null start time requests a key that is valid from now until the computed expiry.
      UserDelegationKey userDelegationKey = blobServiceClient.getUserDelegationKey(null, keyExpiry);
      BlobServiceSasSignatureValues blobServiceSasSignatureValues = new BlobServiceSasSignatureValues(
          keyExpiry, blobSasPermission).setProtocol(SasProtocol.HTTPS_HTTP);
      sasToken = blobClient.generateUserDelegationSas(blobServiceSasSignatureValues, userDelegationKey);
    }
    if (AuthMethod.getAuthMethod(authInfo.getMethod()) == AuthMethod.AZURE_SHARE_KEY) {
      Objects.requireNonNull(blobClient, "blobclient is required for genereate sas shared key");
      BlobServiceSasSignatureValues blobServiceSasSignatureValues = new BlobServiceSasSignatureValues(
          keyExpiry, blobSasPermission).setProtocol(SasProtocol.HTTPS_HTTP);
      // Signing locally with generateSas needs the client's shared-key credential; no request is
      // sent to the service.
      sasToken = blobClient.generateSas(blobServiceSasSignatureValues);
    }

    return sasToken;
  }

  /**
   * generate container sas
   *
   * @param authInfo                 auth info
   * @param blobContainerClient      blob client
   * @param blobServiceClient        blob service client
   * @param sasExpiryOffsetInDays    sas expiry offset days
   * @return  sas token
   */
  public static String generateContainerSasToken(final AuthInfo authInfo,
                                                 final BlobContainerClient blobContainerClient,
                                                 final BlobServiceClient blobServiceClient,
                                                 final int sasExpiryOffsetInDays) {
    String sasToken = "";
    BlobSasPermission blobSasPermission = new BlobSasPermission()
        .setReadPermission(true)
        .setWritePermission(true)
        .setListPermission(true);
    OffsetDateTime keyExpiry = OffsetDateTime.now().plusDays(sasExpiryOffsetInDays);
    // Same method selection as generateBlobSasToken. Only the object that signs differs: a
    // container client instead of a blob client.
    if (AuthMethod.getAuthMethod(authInfo.getMethod()) == AuthMethod.AZURE_SAS) {
      sasToken = authInfo.getAuthProperties().get(AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1);
    }
    if (AuthMethod.getAuthMethod(authInfo.getMethod()) == AuthMethod.AZURE_AD) {
      Objects.requireNonNull(blobServiceClient, "blob service client is required for " +
          "genereate sas by AAD");
      // The user-delegation key comes from the service client, and the container client then signs
      // with it, so AD callers must supply both clients.
      UserDelegationKey userDelegationKey = blobServiceClient.getUserDelegationKey(null, keyExpiry);
      BlobServiceSasSignatureValues blobServiceSasSignatureValues = new BlobServiceSasSignatureValues(
          keyExpiry, blobSasPermission).setProtocol(SasProtocol.HTTPS_HTTP);
      sasToken = blobContainerClient.generateUserDelegationSas(
          blobServiceSasSignatureValues, userDelegationKey);
    }
    if (AuthMethod.getAuthMethod(authInfo.getMethod()) == AuthMethod.AZURE_SHARE_KEY) {
      Objects.requireNonNull(blobContainerClient, "blobclient is required for genereate " +
          "sas shared key");
      BlobServiceSasSignatureValues blobServiceSasSignatureValues = new BlobServiceSasSignatureValues(
          keyExpiry, blobSasPermission).setProtocol(SasProtocol.HTTPS_HTTP);
      // The container-level SAS covers the blobs in that container, with the same read, write and
      // list permission and the same expiry as the blob variant.
      sasToken = blobContainerClient.generateSas(blobServiceSasSignatureValues);
    }
    return sasToken;
  }
}
