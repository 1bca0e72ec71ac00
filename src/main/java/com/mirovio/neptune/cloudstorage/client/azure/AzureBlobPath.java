/*
 * Mutable holder for the pieces of one blob URL: the raw text, the account, the container, the
 * container path, the blob path, the SAS query and the file name. Each piece is set through its
 * own setter and read back unchanged. No setter checks its value or derives one field from
 * another, so any field whose setter was never called stays null.
 */
package com.mirovio.neptune.cloudstorage.client.azure;

/**
 * Parts of an Azure blob URL, as AzureBlobPathResolver splits it.
 */
public class AzureBlobPath {
    /**
     * Kept next to the split parts, but nothing in this class keeps it consistent with them when
     * one of them is set again.
     */
    private String rawPath;
    private String accountName;
    private String containerName;
    private String containerPath;
    private String blobPath;
    private String sasQueryString;
    private String blobFileName;

    public String getRawPath() {
        return rawPath;
    }

    public void setRawPath(String rawPath) {
        this.rawPath = rawPath;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getContainerPath() {
        return containerPath;
    }

    public void setContainerPath(String containerPath) {
        this.containerPath = containerPath;
    }

    public String getBlobPath() {
        return blobPath;
    }

    public void setBlobPath(String blobPath) {
        this.blobPath = blobPath;
    }

    public String getSasQueryString() {
        return sasQueryString;
    }

    public void setSasQueryString(String sasQueryString) {
        this.sasQueryString = sasQueryString;
    }

    public String getBlobFileName() {
        return blobFileName;
    }

    public void setBlobFileName(String blobFileName) {
        this.blobFileName = blobFileName;
    }
}
