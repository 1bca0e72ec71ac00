/*
 * Holds the name, paths and three string maps that describe one blob, and exposes them through the
 * read-only ICloudFile interface. Setters fill the fields and getters hand back the same
 * references. Maps are therefore shared with whoever passed them in rather than copied, and any
 * field never set reads as null.
 */
package com.mirovio.neptune.cloudstorage.client.azure.model;

import com.mirovio.neptune.cloudstorage.client.ICloudFile;

import java.util.Map;

public class AzureBlobFile implements ICloudFile {

    private String fileName;
    private String filePath;
    private String relativeFilePath;
    /**
     * Returned by getFileTag and set through setFileTags, whose names differ from the field's.
     */
    private Map<String, String> fileTags;
    private Map<String, String> fileProperties;
    private Map<String, String> fileMetadata;

    @Override
    public String getFileName() {
        return fileName;
    }


    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    @Override
    public Map<String, String> getFileTag() {
        return fileTags;
    }

    @Override
    public Map<String, String> getFileMetadata() {
        return fileMetadata;
    }

    @Override
    public Map<String, String> getFileProperties() {
        return fileProperties;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through getFileTag.
     */
    public void setFileTags(Map<String, String> fileTags) {
        this.fileTags = fileTags;
    }

    public void setFileProperties(Map<String, String> fileProperties) {
        this.fileProperties = fileProperties;
    }

    public void setFileMetadata(Map<String, String> fileMetadata) {
        this.fileMetadata = fileMetadata;
    }

    public void setRelativeFilePath(String relativeFilePath) {
        this.relativeFilePath = relativeFilePath;
    }
}
