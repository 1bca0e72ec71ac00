/*
 * Holds the string keys for file property entries. The class only carries constants, and its
 * private constructor throws if it is ever invoked, so no instance can be created.
 */
package com.mirovio.neptune.cloudstorage.client;

/**
 * Constants for Cloud File
 */

public class CloudFileConstants {
    /*
     * File properties keys
     */
    public static final String PROPERTY_KEY_CREATION_TIME = "creationTime";
    public static final String PROPERTY_KEY_LAST_MODIFIED = "lastModified";
    public static final String PROPERTY_KEY_SIZE = "size";
    public static final String PROPERTY_KEY_CONTENT_MD5 = "contentMd5";
    public static final String PROPERTY_KEY_LAST_ACCESSED_TIME = "lastAccessedTime";
    public static final String PROPERTY_KEY_EXPIRES_ON = "expiresOn";

    private CloudFileConstants() {
        throw new IllegalStateException("Contants class");
    }
}
