package com.mirovio.neptune.cloudstorage.client;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * This is abstraction of cloud storage
 */
public interface ICloudStorageClient extends Closeable {

    /**
     * Uploads a file to the content of the Blob given a file that exists on a local machine.
     *
     * @param cloudFilePath the path of file in cloud storage
     * @param localFilePath  the full path of file on local machine
     */
    void upload(String cloudFilePath, String localFilePath);

    /**
     * Uploads an blob data to the content of the Blob from given input stream.
     *
     * @param cloudFilePath the path of file in cloud storage
     * @param inputStream  the input stream of file to be upload.
     * @param transferOptions values define the buffer size and concurrency level while uploading.
     */
    void upload(String cloudFilePath, InputStream inputStream, TransferOptions transferOptions);

    /**
     * Recursively uploads local folderPath to the blob and based on filter.
     *
     * @param cloudFilePath the path of file/folder in cloud storage that needs to be uploaded
     * @param localFilePath  the full path of file/folder on local machine
     * @param fileOperationOptions  values define should we include sub-folder; any file-filter logic.
     */

    void upload(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions);

    /**
     * Creates/Uploads a block blob with the content of data to the underlying Blob and buffer size for blocks.
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     * @param inputStream data contents of block
     * @param blockSize size of blocks
     * @param isCreate boolean flag to create empty file or not
     */
    void uploadBlock(String cloudFilePath, InputStream inputStream, Long blockSize, boolean isCreate);


    /**
	 * Uploads a block to be committed as part of a block blob.
	 * 
	 * @param cloudFilePath cloudFilePath the path of file in cloud storage
	 * @param inputStream data contents of the block
	 * @param contentLength size of block
	 * @param blockId a string value identifying the block.
	 */
    void putBlock(String cloudFilePath, InputStream inputStream, Long contentLength, String blockId);

    
    /**
     * Writes a blob by specifying the list of block IDs that make up the blob.
     * 
     * @param cloudFilePath the path of file in cloud storage
     * @param blockIds list of block ids to commit
     */
    void commitBlocks(String cloudFilePath, List<String> blockIds);

	/**
     * Downloads cloud blob content to the given stream.
     *
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     * @param outputStream output stream
     */
    void download(String cloudFilePath, OutputStream outputStream);
    
    /**
     * Downloads cloud blob content as input stream.
     *
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     */
    InputStream download(String cloudFilePath);
    
    /**
     * Downloads file to the given local path.
     *
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     * @param localFilePath the full path of file on local machine
     */
    void download(String cloudFilePath, String localFilePath);

    /**
     * Recursively downloads all blob files prefixed by cloudFilePath to a different folderPath and based on filter.
     *
     * @param cloudFilePath file/folder path pointing to cloud.
     * @param localFilePath destination file/folder path on local machine.
     * @param fileOperationOptions values define should we include sub-folder; any file-filter logic.
     */
    void download(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions);

    /**
     * Copy from one cloud storage file to a different location.
     *
     * @param fromCloudFilePath the URL path pointed to copy resource.
     * @param toCloudFilePath the URL path pointed to paste resource.
     */
    void copy(String fromCloudFilePath, String toCloudFilePath);

    /**
     * Copy from one cloud storage file to a different location.
     *
     * @param fromCloudFilePath the URL path pointed to copy resource.
     * @param toCloudFilePath the URL path pointed to paste resource.
     * @param fileOperationOptions It votes FileFilters and filter logic on source files.
     */
    void copy(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions);

    /**
     * Move from one cloud storage file to a different location.
     * Delete the cloud storage source file if move succeed.
     * @param fromCloudFilePath the source cloud storage path
     * @param toCloudFilePath the target cloud storage path
     */
    void move(String fromCloudFilePath, String toCloudFilePath);

    /**
     * Move from one cloud storage file to a different location per filter.
     * Delete the cloud storage file if move succeed.
     * @param fromCloudFilePath the source cloud storage path
     * @param toCloudFilePath the target cloud storage path base
     * @param fileOperationOptions It votes FileFilters and filter logic on source files.
     */
    void move(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions);

    /**
     * Recursively Delete all blob files prefixed by cloudFilePath
     * @param cloudFilePath cloud storage file path
     * @param fileOperationOptions values define should we include sub-folder; any file-filter logic.
     */
    void delete(String cloudFilePath, FileOperationOptions fileOperationOptions);

    /**
     * Delete blob file path
     * @param cloudFilePath cloud filePath pointed to azure blob file/dir
     */
    void delete(String cloudFilePath);

    /**
     * List all files under the cloudFolderPath
     * @param folderCloudPath the cloud path pointed to folder
     * @param fileOperationOptions values define should we include sub-folder; any file-filter logic.
     */
    List<String> listFileName(String folderCloudPath, FileOperationOptions fileOperationOptions);
    
	/**
	 * List file names under the cloudFolderPath
	 * @param folderCloudPath the cloud path pointed to folder
	 * @return the file names
	 */
	List<String> listFileName(String folderCloudPath);
	
    /**
     * List files under the cloudFolderPath
     * @param folderCloudPath the cloud path pointed to folder
     * @param fileOperationOptions values define should we include sub-folder; any file-filter logic.
     */
    List<ICloudFile> list(String folderCloudPath, FileOperationOptions fileOperationOptions);
    
    /**
     * Returns the list of cloud files
     * @param folderCloudPath the cloud path pointed to folder
     * @return the cloud files
     */
    List<ICloudFile> list(String folderCloudPath);

    /**
     * Get File information.
     * @param cloudFilePath the cloud path pointed to a file.
     */
    ICloudFile getFile(String cloudFilePath);

    /**
     * Get File size.
     * @param cloudFilePath the cloud path pointed to a file.
     */
    String getSize(String cloudFilePath);

    /**
     * Get file/blob md5 shortcut if present on cloud
     * @return a String value representing md5 of the file
     */
    default String getMD5ChecksumByShortcut (String cloudFile) {
        // Returning null means no stored checksum. CompositeCloudStorageClient treats null or
        // empty as "compute it": it downloads the file and hashes it. Only a whole-file request
        // (percent 100) consults this method.
        return null;
    }
    
    /**
     * Get download file md5
     * @param cloudFilePath the cloud path pointed to a file.
     */
    default String getMD5Checksum(String cloudFilePath) {
		// The default computes nothing and returns null. CompositeCloudStorageClient implements
		// this itself by delegating to the percent variant with 100. It never calls a delegate's
		// version.
		return null;
    }
    
    /**
     * Checksum on fixed number of byte based on percent param
     * @param cloudFilePath the cloud path pointed to a file.
     * @param percent percentage of file to be checked
     * @return a String value representing md5 of the file
     */
    default String getMD5Checksum(String cloudFilePath, int percent) {
    	// CompositeCloudStorageClient computes this from downloaded bytes, passing the file size
    	// and percent to MD5Utils. It never calls a delegate's version, so this null default is
    	// not reached through the composite.
    	return null;
    }

    /**
     * Get CRC32 checksum of a file
     * @param cloudFilePath the cloud path to download a file
     * @return a String value representing CRC32 of the file
     */
    default String getCRC32Checksum(String cloudFilePath) {
		// CompositeCloudStorageClient computes CRC32 from a download, using the size returned by
		// getSize. It does not use a delegate's implementation of this method.
		return null;
    }
    
    /**
     * Get LastModifedTime.
     *
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     * @return the last modified time.
     */
    String getLastModifiedTime(String cloudFilePath);

    /**
     * Check whether a File or a Folder exists.
     *
     * @return true if the File or Folder exists
     */
    boolean exists(String cloudFilePath);

    /**
     * To confirm with the cloud file path.
     *
     * @param cloudFilePath the path of file in cloud storage
     * @return true if it can be treated as cloud file, otherwise false.
     */
    boolean isClientQualified(String cloudFilePath);

    /**
     * Generate Shared access token.
     *
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     * @return the granted SAS token
     */
    String generateSASToken(String cloudFilePath);

    /**
     * Generate Shared access token.
     *
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     * @return the granted SAS token
     */
    String generateSASToken(String cloudFilePath, int tokenExpiryInDays);

    /**
     * Return SAS blob path.
     *
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     * @return the blob path
     */
    String getBasePath(String cloudFilePath);

    /**
     * To check if file pointed by storage cloudFilePath is a directory or a single file.
     *
     * @param cloudFilePath cloudFilePath the path of file in cloud storage
     * @return the true if output refers to directory else false
     */
    boolean isDirectory(String cloudFilePath);

    /**
     * Decodes the given URL string.
     *
     * @param urlString the URL to decode
     * @return the decoded URL
     */
    String decodeUrl(String urlString);

    /**
     * Encodes the given URL string.
     *
     * @param urlString the URL to encode
     * @return the encoded URL
     */
    String encodeUrl(String urlString);
}
