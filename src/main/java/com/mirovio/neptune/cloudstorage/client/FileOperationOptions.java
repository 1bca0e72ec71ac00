/*
 * Mutable settings bag passed to the recursive and filtered cloud operations. It holds a
 * sub-folder flag, a depth limit, separate filters for cloud and local files, and a timeout.
 * Defaults are sub-folders included, depth 50, a timeout of 0 and both filters null. No setter
 * checks its value, so negative depths or timeouts are stored as given.
 */
package com.mirovio.neptune.cloudstorage.client;

import java.io.FileFilter;

public class FileOperationOptions {
    private boolean includeSubFolder = true;
    private int maxSubFolderDepth = 50;
    /**
     * Null means no filter is set, and how the absence is treated is up to the client that reads
     * it.
     */
    private ICloudFileFilter cloudFileFilter;
    private FileFilter localFileFilter;
    private long operationTimeoutInSeconds;
    
    public boolean isIncludeSubFolder() {
        return includeSubFolder;
    }
    public void setIncludeSubFolder(boolean includeSubFolder) {
        this.includeSubFolder = includeSubFolder;
    }
    public int getMaxSubFolderDepth() {
        return maxSubFolderDepth;
    }
    public void setMaxSubFolderDepth(int maxSubFolderDepth) {
        this.maxSubFolderDepth = maxSubFolderDepth;
    }
    public ICloudFileFilter getCloudFileFilter() {
        return cloudFileFilter;
    }
    public void setCloudFileFilter(ICloudFileFilter cloudFileFilter) {
        this.cloudFileFilter = cloudFileFilter;
    }
    public FileFilter getLocalFileFilter() {
        return localFileFilter;
    }
    public void setLocalFileFilter(FileFilter localFileFilter) {
        this.localFileFilter = localFileFilter;
    }
    public long getOperationTimeoutInSeconds() {
        return operationTimeoutInSeconds;
    }
    public void setOperationTimeoutInSeconds(long operationTimeoutInSeconds) {
        this.operationTimeoutInSeconds = operationTimeoutInSeconds;
    }
}
