/*
 * Read-only view of one cloud resource: its name, full and relative path, plus tag, metadata and
 * property maps.
 */
package com.mirovio.neptune.cloudstorage.client;

import java.util.Map;

/**
 * Represent cloud resource
 *
 */
public interface ICloudFile {
    String getFileName();

    String getFilePath();

    String getRelativeFilePath();

    Map<String, String> getFileTag();

    Map<String, String> getFileMetadata();

    Map<String, String> getFileProperties();
}
