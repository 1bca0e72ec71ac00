package com.mirovio.neptune.cloudstorage.client.azure;

import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobItemProperties;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.common.Utility;
import com.google.common.collect.Maps;
import com.mirovio.neptune.cloudstorage.client.CloudFileConstants;
import com.mirovio.neptune.cloudstorage.client.azure.model.AzureBlobFile;
import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBlobClientHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(AzureBlobClientHelper.class);

    public static final String URL_PATH_SEPARATOR = "/";

    /**
     * build the file properties from Azure blob props
     *
     * @return azure file properties
     */
    public Map<String, String> buildFileProperties(BlobProperties blobProperties) {
        Map<String, String> fileProperties = Maps.newHashMap();
        // Times are epoch seconds; an absent last-access or expiry time becomes an empty string.
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_CREATION_TIME, String.valueOf(blobProperties.getCreationTime().toEpochSecond()));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_LAST_MODIFIED, String.valueOf(blobProperties.getLastModified().toEpochSecond()));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_SIZE, String.valueOf(blobProperties.getBlobSize()));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_CONTENT_MD5, md5ToText(blobProperties.getContentMd5()));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_LAST_ACCESSED_TIME, String.valueOf(
                Objects.nonNull(blobProperties.getLastAccessedTime()) ? blobProperties.getLastAccessedTime().toEpochSecond() : ""));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_EXPIRES_ON, String.valueOf(
                Objects.nonNull(blobProperties.getExpiresOn()) ? blobProperties.getExpiresOn().toEpochSecond() : ""));

        return fileProperties;
    }

    /**
     * Null gives null; otherwise upper-case hex, two characters per byte, e.g. {0x0A, 0xFF} gives
     * "0AFF".
     */
    protected String md5ToText(byte[] bytes) {
        if (Objects.isNull(bytes)) {
            return null;
        }

        return DatatypeConverter.printHexBinary(bytes).toUpperCase();
    }

    /**
     * build azure blob props from azure blob item
     *
     * @param blobItemProperties azure blob item props
     *
     * @return azure blob props
     */
    public Map<String, String> buildFileProperties(BlobItemProperties blobItemProperties) {
        Map<String, String> fileProperties = Maps.newHashMap();
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_CREATION_TIME, String.valueOf(blobItemProperties.getCreationTime().toEpochSecond()));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_LAST_MODIFIED, String.valueOf(blobItemProperties.getLastModified().toEpochSecond()));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_SIZE, String.valueOf(blobItemProperties.getContentLength()));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_CONTENT_MD5, md5ToText(blobItemProperties.getContentMd5()));
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_LAST_ACCESSED_TIME, String.valueOf(Objects.nonNull(
                blobItemProperties.getLastAccessedTime()) ? blobItemProperties.getLastAccessedTime().toEpochSecond() : ""));
        // Listed items always get an empty expiry.
        fileProperties.put(CloudFileConstants.PROPERTY_KEY_EXPIRES_ON, "");

        return fileProperties;
    }

    /**
     * check the azure blob path if it is a folder
     *
     * @param cloudFilePath azure blob path string
     *
     * @return if it is a folder
     */
    public boolean isFolderPath(String cloudFilePath) {
        // Only a trailing "/" marks a folder; "a/b" counts as a file.
        return cloudFilePath.endsWith(URL_PATH_SEPARATOR);
    }

    /**
     * build complete cloud file path
     *
     * @param folderPath            the folder whose last name is appended to the blob path, may be null
     * @param azureBlobPath         azure blob url parts
     * @param localFileRootDepth    the drill depth of source folder
     * @param traverserTailFilePath iterated file
     *
     * @return the canonical file path in storage server
     */
    String buildCloudFilePath(Path folderPath, AzureBlobPath azureBlobPath, int localFileRootDepth, Path traverserTailFilePath) {
        // Blob path "dir", folder "/home/u/src", depth 3, file "/home/u/src/a/b.txt" gives
        // "dir/src/a/b.txt". Depth must be below the file's name count.
        return Paths.get(azureBlobPath.getBlobPath(),Objects.nonNull(folderPath) ? folderPath.getFileName().toString() : "",
                traverserTailFilePath.subpath(localFileRootDepth, traverserTailFilePath.getNameCount()).toString()).toString();
    }

    /**
     * build canonical folder path string
     *
     * @param blobFolderPath azure blob folder path
     * @return canonical folder path
     */
    public String getCanonicalFolder(String blobFolderPath) {
        String canonicalFolderFilter;
        // "a/b" becomes "a/b/"; an empty string stays empty so it still means the container root.
        if (!blobFolderPath.endsWith(URL_PATH_SEPARATOR) && !blobFolderPath.isEmpty()) {
            canonicalFolderFilter = blobFolderPath + URL_PATH_SEPARATOR;
        } else {
            canonicalFolderFilter = blobFolderPath;
        }
        return canonicalFolderFilter;
    }

    /**
     * The number of names in a blob folder path, e.g. 2 for "a/b" or "a/b/". The container root,
     * an empty path, has 0, where Paths.get("") would count 1.
     */
    int getFolderDepth(String blobFolderPath) {
        return blobFolderPath.isEmpty() ? 0 : Paths.get(blobFolderPath).getNameCount();
    }

    /**
     * build the local path from azure blob path
     *
     * @param localFilePath     user's local path
     * @param fileRootDepth     azure blob parent path level
     * @param cloudFilePath     azure blob path
     * @return local file path
     */
    public String buildLocalFilePath(String localFilePath, int fileRootDepth, Path cloudFilePath) {
        // Local "/tmp/out", depth 1, blob "dir/x/y.txt" gives "/tmp/out/x/y.txt".
        return Paths.get(localFilePath, cloudFilePath.subpath(fileRootDepth, cloudFilePath.getNameCount()).toString()).toString();
    }

    /**
     * create the local folders for an azure blob
     *
     * @param localPath       local root path
     * @param fileRootDepth   relative path depth
     * @param cloudFilePath   canonical cloud file path
     */
    public void createFolders(Path localPath, int fileRootDepth, String cloudFilePath) {
        Path blobParentPath = Paths.get(cloudFilePath).getParent();
        // Blob "dir/x/y.txt" with depth 1 creates localPath/x; when depth equals the parent's name
        // count, or the blob has no parent, localPath itself is used.
        Path folderPath = Paths.get(localPath.toString(),
                Objects.isNull(blobParentPath) || fileRootDepth == blobParentPath.getNameCount() ? "" : blobParentPath.subpath(fileRootDepth, blobParentPath.getNameCount()).toString());
        try {
            // A symbolic link at this path counts as existing and is not followed.
            if (!Files.exists(folderPath, LinkOption.NOFOLLOW_LINKS)) {
                LOGGER.debug("Creating folder path {}", folderPath);
                Files.createDirectories(folderPath);
            }
        } catch (IOException e) {
            // IOException is wrapped as an unchecked CloudStorageClientException.
            throw new CloudStorageClientException("failed to create folder ", e);
        }
    }

    /**
     * build cloud file format from using azure blob item
     *
     * @param blobItem      azure blob item
     * @param azureBlobPath azure blob path
     * @return cloud file
     */
    AzureBlobFile buildCloudFile(BlobItem blobItem, AzureBlobPath azureBlobPath) {
        AzureBlobFile azureBlobFile = new AzureBlobFile();
        // The resolver percent-encodes names holding '#' or '%', so the name is decoded back here
        // while the relative path stays encoded.
        azureBlobFile.setFileName(getRawBlobFileName(azureBlobPath.getBlobFileName()));
        azureBlobFile.setFilePath(azureBlobPath.getRawPath());
        azureBlobFile.setRelativeFilePath(azureBlobPath.getBlobPath());
        azureBlobFile.setFileTags(blobItem.getTags());
        azureBlobFile.setFileMetadata(blobItem.getMetadata());

        BlobItemProperties blobItemProperties = blobItem.getProperties();
        Map<String, String> fileProperties = buildFileProperties(blobItemProperties);
        azureBlobFile.setFileProperties(fileProperties);
        return azureBlobFile;
    }

    @Nullable
    private String getRawBlobFileName(String blobFileName) {
        return blobFileName.contains("%") ? Utility.urlDecode(blobFileName) : blobFileName;
    }

    /**
     * build cloud file format from using azure blob props
     *
     * @param azureBlobPath  azure blob path
     * @param cloudFilePath  cloud file path
     * @param blobProperties azure blob props
     * @return cloud file
     */
    AzureBlobFile buildCloudFile(AzureBlobPath azureBlobPath, String cloudFilePath, BlobProperties blobProperties) {
        AzureBlobFile azureBlobFile = new AzureBlobFile();
        azureBlobFile.setFileName(getRawBlobFileName(azureBlobPath.getBlobFileName()));
        azureBlobFile.setFilePath(cloudFilePath);
        azureBlobFile.setRelativeFilePath(azureBlobPath.getBlobPath());
        azureBlobFile.setFileMetadata(blobProperties.getMetadata());
        Map<String, String> fileProperties = buildFileProperties(blobProperties);
        azureBlobFile.setFileProperties(fileProperties);
        return azureBlobFile;
    }

    /**
     * generate azure blob path from source azure blob path
     *
     * @param toFolderPath         target blob folder path
     * @param fileRootDepth        azure blob parent path level
     * @param fromFolderName       the last folder name from source blob path
     * @param fromBlobPathString   source blob path
     * @return azure blob path
     */
    public String buildToBlobPath(String toFolderPath, int fileRootDepth, String fromFolderName, String fromBlobPathString) {
        Path fromBlobPath = Paths.get(fromBlobPathString);
        Path toBlobPath;

        // Trailing "/" with depth > 0: "dest/", "src", "src/a/b.txt", depth 1 gives
        // "dest/src/a/b.txt". Without the slash, "dest/a/b.txt".
        if (toFolderPath.endsWith(URL_PATH_SEPARATOR) && fileRootDepth > 0) { //copy/move to a container folder
            toBlobPath = Paths.get(toFolderPath, fromFolderName, fromBlobPath.subpath(fileRootDepth, fromBlobPath.getNameCount()).toString());
        } else { //copy/move to a container root
            toBlobPath = Paths.get(toFolderPath, fromBlobPath.subpath(fileRootDepth, fromBlobPath.getNameCount()).toString());
        }

        return toBlobPath.toString();
    }

    /**
     * An existing local file is truncated and overwritten from the start. Each call returns a new
     * set, so callers may change it.
     */
    public Set<OpenOption> getOpenOptions() {
        Set<OpenOption> openOptions = new HashSet<>();
        openOptions.add(StandardOpenOption.CREATE);
        openOptions.add(StandardOpenOption.TRUNCATE_EXISTING);
        openOptions.add(StandardOpenOption.READ);
        openOptions.add(StandardOpenOption.WRITE);
        return openOptions;
    }
}
