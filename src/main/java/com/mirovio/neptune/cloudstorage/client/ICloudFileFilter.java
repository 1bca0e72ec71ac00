/*
 * Cloud-file predicate whose default accept rejects every file unless overridden.
 */
package com.mirovio.neptune.cloudstorage.client;

/**
 * Filter cloud files
 */
public interface ICloudFileFilter {
    default boolean accept(ICloudFile cloudFile) {
        return false;
    }
}
