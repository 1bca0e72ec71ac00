/*
 * Routes each storage operation to one of several registered ICloudStorageClient implementations,
 * chosen by the cloud path, and falls back to a NonAuthenticatedHttpStorageClient when no
 * registered client claims the path. Most public methods null-check their arguments, resolve a
 * client with getClient and delegate unchanged. Cross-client copies and the MD5 and CRC32
 * checksums are computed here by streaming data through the chosen clients' download and upload.
 * The order of cloudStorageClients is the routing priority, and close shuts down the registered
 * clients.
 */
package com.mirovio.neptune.cloudstorage.client;

import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;
import com.mirovio.neptune.cloudstorage.client.nonauthhttp.NonAuthenticatedHttpStorageClient;
import com.mirovio.neptune.common.util.CRC32Utils;
import com.mirovio.neptune.common.util.MD5Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Composite cloud file client delegate to mutiple client implemntation
 */

public class CompositeCloudStorageClient implements ICloudStorageClient {

    /**
     * The list order is the lookup order, so the first client whose isClientQualified accepts a
     * path handles it.
     */
    List<ICloudStorageClient> cloudStorageClients = new ArrayList<>();
    /**
     * Fallback used by getClient when no registered client qualifies; it is not part of
     * cloudStorageClients, so close does not reach it.
     */
    ICloudStorageClient nonAuthenticatedHttpStorageClient = new NonAuthenticatedHttpStorageClient();

    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;
	public static final String ERR_MESSAGE_FILE_OPERATION_OPTIONS_NULL = "parameter file operation options can't be null";
    public static final String ERR_MESSAGE_CLOUD_FOLDER_NULL = "cloud folder path shouldn't be null";
    public static final String ERR_MESSAGE_CLOUD_PATH_NULL = "cloud path shouldn't be null";
    public static final String ERR_MESSAGE_LOCAL_PATH_NULL  = "local path shouldn't be null";
    public static final String ERR_MESSAGE_STREAM_NULL  = "stream shouldn't be null";
    public static final String ERR_MESSAGE_BLOCKIDS_NULL  = "blockIds shouldn't be null";
    public static final String ERR_MESSAGE_BLOCKID_NULL  = "blockId shouldn't be null";
    
	/**
	 * Appends without a duplicate check, so a client added earlier keeps priority over one added
	 * later for any path both accept.
	 */
	public void addClient(ICloudStorageClient client) {
        cloudStorageClients.add(client);
    }

    /**
     * Returns the first qualifying client in registration order, and never returns null while the
     * fallback field is set. With an empty list, every path goes to the fallback client.
     */
    ICloudStorageClient getClient(String cloudFilePath) {
        Optional<ICloudStorageClient> iCloudStorageClientOptional = cloudStorageClients.stream()
                .filter(c -> c.isClientQualified(cloudFilePath))
                .findFirst();

        return iCloudStorageClientOptional.orElseGet(() -> nonAuthenticatedHttpStorageClient);
    }

    @Override
    public void upload(String cloudFilePath, String localFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(localFilePath, ERR_MESSAGE_LOCAL_PATH_NULL);

        getClient(cloudFilePath).upload(cloudFilePath, localFilePath);
    }

    @Override
    public void upload(String cloudFilePath, InputStream inputStream, TransferOptions transferOptions) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(inputStream, ERR_MESSAGE_STREAM_NULL);

        getClient(cloudFilePath).upload(cloudFilePath, inputStream, transferOptions);
    }

    @Override
    public void upload(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(localFilePath, ERR_MESSAGE_LOCAL_PATH_NULL);

        getClient(cloudFilePath).upload(cloudFilePath, localFilePath, fileOperationOptions);
    }
    
    @Override
    public void uploadBlock(String cloudFilePath, InputStream inputStream, Long blockSize, boolean isCreate) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(inputStream, ERR_MESSAGE_STREAM_NULL);

        getClient(cloudFilePath).uploadBlock(cloudFilePath, inputStream, blockSize, isCreate);
    }
    
    @Override
    public void putBlock(String cloudFilePath, InputStream inputStream, Long blockSize, String blockId) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(inputStream, ERR_MESSAGE_STREAM_NULL);
    	Objects.requireNonNull(blockId, ERR_MESSAGE_BLOCKID_NULL);
    	
        getClient(cloudFilePath).putBlock(cloudFilePath, inputStream, blockSize, blockId);
    }

    @Override
    public void commitBlocks(String cloudFilePath, List<String> blockIds) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(blockIds, ERR_MESSAGE_BLOCKIDS_NULL);
    	
        getClient(cloudFilePath).commitBlocks(cloudFilePath, blockIds);
    }

    @Override
    public void download(String cloudFilePath, OutputStream outputStream) {
    	// The stream is checked before the path, so when both are null the message reports the
    	// stream.
    	Objects.requireNonNull(outputStream, ERR_MESSAGE_STREAM_NULL);
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        getClient(cloudFilePath).download(cloudFilePath, outputStream);
    }
    
    @Override
    public InputStream download(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        return getClient(cloudFilePath).download(cloudFilePath);
    }

    @Override
    public void download(String cloudFilePath, String localFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(localFilePath, ERR_MESSAGE_LOCAL_PATH_NULL);

        getClient(cloudFilePath).download(cloudFilePath, localFilePath);
    }

    @Override
    public void download(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(localFilePath, ERR_MESSAGE_LOCAL_PATH_NULL);
    	Objects.requireNonNull(fileOperationOptions, ERR_MESSAGE_FILE_OPERATION_OPTIONS_NULL);

        getClient(cloudFilePath).download(cloudFilePath, localFilePath, fileOperationOptions);
    }

    /**
     * Copy from one cloud storage file to a different location.
     * Check below logic if the files are located in a different cloud storage providers.
     *
     * @param fromCloudFilePath the URL path pointed to copy resource.
     * @param toCloudFilePath the URL path pointed to paste resource.
     */
    @Override
    public void copy(String fromCloudFilePath, String toCloudFilePath) {
    	Objects.requireNonNull(fromCloudFilePath, "Copy from path cant be null");
    	Objects.requireNonNull(toCloudFilePath, "Copy to path shouldn't be null");
        
        ICloudStorageClient fromClient = getClient(fromCloudFilePath);
        ICloudStorageClient toClient = getClient(toCloudFilePath);
        // The comparison is by identity. Two paths resolved to the same instance, including both
        // falling back to the HTTP client, use that client's native copy; otherwise the data is
        // streamed.
        if(fromClient == toClient) {
            fromClient.copy(fromCloudFilePath, toCloudFilePath);
        } else {
            copyByStream(fromClient, toClient, fromCloudFilePath, toCloudFilePath);
        }
    }

    /**
     * Copy from one cloud storage file to a different location.
     * Check below logic if the files are located in a different cloud storage providers.
     *
     * @param fromCloudFilePath the URL path pointed to copy resource.
     * @param toCloudFilePath the URL path pointed to paste resource.
     * @param fileOperationOptions It votes FileFilters and filter logic on source files.
     */
    @Override
    public void copy(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
    	Objects.requireNonNull(fromCloudFilePath, "Copy from path cant be null");
    	Objects.requireNonNull(toCloudFilePath, "Copy to path shouldn't be null");
    	Objects.requireNonNull(fileOperationOptions, ERR_MESSAGE_FILE_OPERATION_OPTIONS_NULL);
        
        ICloudStorageClient fromClient = getClient(fromCloudFilePath);
        ICloudStorageClient toClient = getClient(toCloudFilePath);
        if(fromClient == toClient) {
            fromClient.copy(fromCloudFilePath, toCloudFilePath, fileOperationOptions);
        } else {
            // When the clients differ, fileOperationOptions is not passed on, because the stream
            // copy takes no options.
            copyByStream(fromClient, toClient, fromCloudFilePath, toCloudFilePath);
        }
    }

    /**
     * The source stream is opened by the source client and closed by try-with-resources after the
     * upload returns or fails. Any exception from either side, including a
     * CloudStorageClientException, is wrapped in a new one naming both paths.
     */
    private void copyByStream(ICloudStorageClient fromClient, ICloudStorageClient toClient, String fromCloudFilePath, String toCloudFilePath) {
        try(InputStream inputStream = fromClient.download(fromCloudFilePath)) {
            // A null TransferOptions leaves block size and concurrency to the target client.
            toClient.upload(toCloudFilePath, inputStream, null);
        } catch (Exception e) {
            throw new CloudStorageClientException(
            		String.format("Fail to copy file from %s to %s", fromCloudFilePath, toCloudFilePath), e);
        }
    }

    @Override
    public void move(String fromCloudFilePath, String toCloudFilePath) {
    	Objects.requireNonNull(fromCloudFilePath, "Move from path cant be null");
    	Objects.requireNonNull(toCloudFilePath, "Move to path shouldn't be null");
    	
        // Only the source path picks the client, so the target path is handed to the same client
        // even if another client would qualify for it.
        getClient(fromCloudFilePath).move(fromCloudFilePath, toCloudFilePath);
    }

    @Override
    public void move(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
    	Objects.requireNonNull(fromCloudFilePath, "Move from path cant be null");
    	Objects.requireNonNull(toCloudFilePath, "Move to path shouldn't be null");
    	Objects.requireNonNull(fileOperationOptions, ERR_MESSAGE_FILE_OPERATION_OPTIONS_NULL);
        
        // As in the two-argument move, routing depends on the source path alone.
        getClient(fromCloudFilePath).move(fromCloudFilePath, toCloudFilePath, fileOperationOptions);
    }

    @Override
    public void delete(String cloudFilePath, FileOperationOptions fileOperationOptions) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	Objects.requireNonNull(fileOperationOptions, ERR_MESSAGE_FILE_OPERATION_OPTIONS_NULL);

        getClient(cloudFilePath).delete(cloudFilePath, fileOperationOptions);
    }
    
    @Override
    public void delete(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        getClient(cloudFilePath).delete(cloudFilePath);
    }

    @Override
    public List<String> listFileName(String folderCloudPath, FileOperationOptions fileOperationOptions) {
    	Objects.requireNonNull(folderCloudPath, ERR_MESSAGE_CLOUD_FOLDER_NULL);
    	Objects.requireNonNull(fileOperationOptions, ERR_MESSAGE_FILE_OPERATION_OPTIONS_NULL);
        
        // Options are required here, while the one-argument overload leaves listing behaviour to
        // the client.
        return getClient(folderCloudPath).listFileName(folderCloudPath, fileOperationOptions);
    }
    
    @Override
    public List<String> listFileName(String folderCloudPath) {
    	Objects.requireNonNull(folderCloudPath, ERR_MESSAGE_CLOUD_FOLDER_NULL);

        return getClient(folderCloudPath).listFileName(folderCloudPath);
    }
    
    @Override
    public List<ICloudFile> list(String folderCloudPath, FileOperationOptions fileOperationOptions) {
    	Objects.requireNonNull(folderCloudPath, ERR_MESSAGE_CLOUD_FOLDER_NULL);
    	Objects.requireNonNull(fileOperationOptions, ERR_MESSAGE_FILE_OPERATION_OPTIONS_NULL);
        
        return getClient(folderCloudPath).list(folderCloudPath, fileOperationOptions);
    }

    @Override
    public List<ICloudFile> list(String folderCloudPath) {
    	Objects.requireNonNull(folderCloudPath, ERR_MESSAGE_CLOUD_FOLDER_NULL);

        return getClient(folderCloudPath).list(folderCloudPath);
    }

    @Override
    public ICloudFile getFile(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        return getClient(cloudFilePath).getFile(cloudFilePath);
    }

    @Override
    public String getSize(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        return getClient(cloudFilePath).getSize(cloudFilePath);
    }
    
    @Override
    public String getMD5Checksum(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
    	
        // A full-file checksum, so it first tries the client's shortcut before reading the file.
        return getMD5Checksum(cloudFilePath, 100);
    }
    
    @Override
    public String getMD5Checksum(String cloudFilePath, int percent) {
        Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        ICloudStorageClient storageClient = getClient(cloudFilePath);

        // Only a full-file request can use the stored checksum, so a request with percent 50
        // always downloads the file.
        if (percent == 100) {
            // The default in ICloudStorageClient returns null, so clients that do not override the
            // shortcut fall through to streaming.
            String md5 = storageClient.getMD5ChecksumByShortcut(cloudFilePath);
            // A null or empty shortcut falls through to the download path instead of being
            // returned.
            if (StringUtils.isNotEmpty(md5)) {
                // Lowercased so stored checksums are returned in lowercase hex.
                return md5.toLowerCase();
            }
        }

        // The size comes through this class's getSize, which routes again to the same client. A
        // non-numeric size string throws NumberFormatException here, outside the try, so it is not
        // wrapped.
        long fileSize = Long.parseLong(getSize(cloudFilePath));

        // The download stream is closed by try-with-resources, and any failure while reading or
        // hashing becomes a CloudStorageClientException naming the path.
        try (InputStream inputStream = storageClient.download(cloudFilePath)) {
            // The declared size and percent go to MD5Utils.md5 together with the stream.
            return MD5Utils.md5(inputStream, fileSize, percent);
        } catch (Exception e) {
            throw new CloudStorageClientException(String.format("Calculate md5 failed for %s", cloudFilePath), e);
        }
    }

    @Override
    public String getCRC32Checksum(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        ICloudStorageClient storageClient = getClient(cloudFilePath);

        // As in getMD5Checksum, the size is parsed outside the try, so a bad size string
        // propagates unwrapped.
        long fileSize = Long.parseLong(getSize(cloudFilePath));

        // The file is always streamed in full, since no shortcut is tried for CRC32.
        try(InputStream inputStream = storageClient.download(cloudFilePath)) {
            return CRC32Utils.crc32(inputStream, fileSize);
        } catch (Exception e) {
            throw new CloudStorageClientException(String.format("Calculate md5 failed for %s", cloudFilePath), e);
        }
    }

    @Override
    public String getLastModifiedTime(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        return getClient(cloudFilePath).getLastModifiedTime(cloudFilePath);
    }

    @Override
    public boolean exists(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        return getClient(cloudFilePath).exists(cloudFilePath);
    }

    @Override
    public boolean isClientQualified(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        // Only registered clients are consulted, so this returns false for a path that only the
        // fallback HTTP client would serve, even though the other methods still accept it.
        return cloudStorageClients.stream().anyMatch(c -> c.isClientQualified(cloudFilePath));
    }

    @Override
    public String generateSASToken(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        return getClient(cloudFilePath).generateSASToken(cloudFilePath);
    }
    
    @Override
    public String generateSASToken(String cloudFilePath, int tokenExpiryInDays) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        return getClient(cloudFilePath).generateSASToken(cloudFilePath, tokenExpiryInDays);
    }

    @Override
    public String getBasePath(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

        return getClient(cloudFilePath).getBasePath(cloudFilePath);
    }
    
    @Override
    public boolean isDirectory(String cloudFilePath) {
    	Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);

    	return getClient(cloudFilePath).isDirectory(cloudFilePath);
    }

    @Override
	public String decodeUrl(String cloudFilePath) {
		Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
		
		return getClient(cloudFilePath).decodeUrl(cloudFilePath);
	}

	@Override
	public String encodeUrl(String cloudFilePath) {
		Objects.requireNonNull(cloudFilePath, ERR_MESSAGE_CLOUD_PATH_NULL);
		
		return getClient(cloudFilePath).encodeUrl(cloudFilePath);
	}

	@Override
    public void close() {
        for (ICloudStorageClient client : cloudStorageClients) {
            try {
                client.close();
            } catch (IOException e) {
                throw new CloudStorageClientException(e);
            }
        }
    }
}
