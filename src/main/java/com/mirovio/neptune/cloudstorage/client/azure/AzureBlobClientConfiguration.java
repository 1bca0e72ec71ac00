package com.mirovio.neptune.cloudstorage.client.azure;

import java.util.Properties;

/**
 * azure blob client configurations
 *
 */
public class AzureBlobClientConfiguration extends Properties {

}
