package com.mirovio.neptune.cloudstorage.client.azure;

import com.azure.storage.blob.BlobUrlParts;
import com.azure.storage.common.Utility;

import java.nio.file.Paths;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * azure blob path resolver
 *
 */
public class AzureBlobPathResolver {

    /**
     * resolve the azure blob path from raw cloud file path
     *
     * @param rawCloudFilePath raw blob path
     *
     * @return azure blob path parts
     */
    public AzureBlobPath resolve(String rawCloudFilePath) {
        // Encoding happens before parsing, since an unencoded '#' would be read as a URL fragment.
        String cloudFilePath = encodeFileNameIfNecessarily(rawCloudFilePath);

        BlobUrlParts blobUrl = BlobUrlParts.parse(cloudFilePath);

        AzureBlobPath azureBlobPath = new AzureBlobPath();
        azureBlobPath.setRawPath(blobUrl.toUrl().toString());
        azureBlobPath.setAccountName(blobUrl.getAccountName());
        azureBlobPath.setContainerName(blobUrl.getBlobContainerName());
        // The container path is the URL minus any SAS query and the encoded blob name, e.g.
        // ".../c/dir/f.txt?sv=..." gives ".../c/".
        azureBlobPath.setContainerPath(StringUtils.removeEnd(StringUtils.substringBefore(azureBlobPath.getRawPath(), "?"), Utility.urlEncode(blobUrl.getBlobName())));

        String blobName = blobUrl.getBlobName();
        // Blob names with '#' or '%' are kept encoded so they can be put back into a URL.
        if (blobName != null && (blobName.contains("#") || blobName.contains("%"))) {
            blobName = Utility.urlEncode(blobName);
        }
        // A container URL has no blob name; its blob path is empty, the container root.
        azureBlobPath.setBlobPath(StringUtils.defaultString(blobName));

        if (Objects.nonNull(blobUrl.getCommonSasQueryParameters())) {
            azureBlobPath.setSasQueryString(blobUrl.getCommonSasQueryParameters().encode());
        }

        //Extract the azureBlobFileName only the path represent a file
        if (Objects.nonNull(blobName) && !blobName.endsWith("/")) {
            azureBlobPath.setBlobFileName(Paths.get(blobName).getFileName().toString());
        }
        return azureBlobPath;
    }

    private String encodeFileNameIfNecessarily(String cloudFilePath) {
        //When there are '#' characters in the file name, it should be encoded, otherwise the url would be interpreted as having a fragment part
        String result = cloudFilePath;
        int lastIndexOf = cloudFilePath.lastIndexOf('/');

        if (lastIndexOf != -1) {
            String prefix = cloudFilePath.substring(0, lastIndexOf + 1);
            String filename = cloudFilePath.substring(lastIndexOf + 1);
            // Only the last segment is encoded, and only when it holds '#'; a trailing "/" leaves
            // the path unchanged.
            if (!StringUtils.isBlank(filename) && filename.contains("#")) {
                result = prefix + Utility.urlEncode(filename);
            }
        }

        return result;
    }
}
