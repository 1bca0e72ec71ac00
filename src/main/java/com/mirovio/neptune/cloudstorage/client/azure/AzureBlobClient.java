/*
 * Moves data between local files, streams and Azure Blob Storage, and lists, copies, moves,
 * deletes and inspects blobs named by full cloud paths. Most calls resolve their path through
 * AzureBlobPathResolver into account, container and blob parts. They then take a BlobClient from a
 * BlobContainerClient cached per "account.container" key, built with auth info looked up first for
 * that key and then for the account alone. A path that is not an existing blob is often treated as
 * a folder: its blobs are listed by prefix and filtered by depth and the options' file filters. An
 * inner listener evicts cached clients when auth info changes or is removed, and close empties
 * both caches and unregisters it.
 */
package com.mirovio.neptune.cloudstorage.client.azure;

import com.azure.core.http.rest.Response;
import com.azure.core.util.Context;
import com.azure.core.util.polling.LongRunningOperationStatus;
import com.azure.core.util.polling.PollResponse;
import com.azure.core.util.polling.SyncPoller;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobClientBuilder;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobUrlParts;
import com.azure.storage.blob.models.BlobCopyInfo;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.DownloadRetryOptions;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.azure.storage.blob.options.BlockBlobOutputStreamOptions;
import com.azure.storage.blob.specialized.AppendBlobClient;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.common.Utility;
import com.azure.storage.common.policy.RequestRetryOptions;
import com.azure.storage.common.policy.RetryPolicyType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mirovio.neptune.cloudstorage.client.FileOperationOptions;
import com.mirovio.neptune.cloudstorage.client.ICloudFile;
import com.mirovio.neptune.cloudstorage.client.ICloudStorageClient;
import com.mirovio.neptune.cloudstorage.client.TransferOptions;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfo;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfoConstants;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfoLoader;
import com.mirovio.neptune.cloudstorage.client.auth.AuthMethod;
import com.mirovio.neptune.cloudstorage.client.auth.IAuthInfoUpdateListener;
import com.mirovio.neptune.cloudstorage.client.azure.exception.AzureBlobClientException;
import com.mirovio.neptune.cloudstorage.client.azure.factory.AuthBlobClientFactory;
import com.mirovio.neptune.cloudstorage.client.azure.factory.AzureBlobSasTokenFactory;
import com.mirovio.neptune.cloudstorage.client.exception.CloudStorageClientException;
import com.mirovio.neptune.cloudstorage.client.retry.ClientRetryOptions;
import com.mirovio.neptune.cloudstorage.client.retry.RetryPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure Blob client
 */
public class AzureBlobClient implements ICloudStorageClient {

    /**
     * Substring that isClientQualified looks for anywhere in a path; any path containing it is
     * claimed by this client, in addition to paths under the emulator prefix.
     */
    public static final String AZURE_ENDPOINT_STRING = "blob.core.windows.net";
    /**
     * Lifetime in days of generated SAS tokens. It is the default for generateSASToken(String),
     * and it is the lifetime of the container token that getSasTokenForCopy generates when no
     * configured token can see the blob.
     */
    public static final int SAS_EXPIRY_OFFSET_IN_DAYS = 1;
    /**
     * Thirty minutes expressed in seconds, 1800. getTimeoutDurationInSeconds falls back to it when
     * the options carry a timeout of zero or less, and it bounds how long each copy waits for
     * completion.
     */
    public static final long DEFAULT_FILE_OPERATION_TIMEOUT = Duration.ofMinutes(30).toSeconds();
    public static final String ERR_MESSAGE_FILE_OPERATION_OPTIONS_NULL = "parameter file operation options can't be null";
    public static final String ERR_MESSAGE_CLOUD_FOLDER_NULL = "Cloud folder path shouldn't be null";
    public static final String ERR_MESSAGE_CLOUD_PATH_NULL = "upload cloud path shouldn't be null";
    public static final String ERR_MESSAGE_STREAM_NULL = "stream shouldn't be null";
    /**
     * Thrown by upload, uploadBlock and putBlock when the helper judges the target to be a folder
     * path, before any request is sent.
     */
    public static final String ERR_MESSAGE_UPLOAD_STREAM_TO_FOLDER = "upload for input stream doesn't support upload to folder";
    /**
     * Appended to the emulator prefix in isClientQualified, tested at the end of the destination
     * blob path in uploadFolder, and stripped from the end of a path in isDirectory.
     */
    private static final String PATH_SEPARATOR = "/";

    /**
     * Message for the requireNonNull checks that the options-taking file operations make before
     * any storage call.
     */
    public static final String FILE_OPERATION_OPTIONS_CANT_BE_NULL = "fileOperationOptions can't be null";

    /**
     * AuthInfo loader
     */
    private AuthInfoLoader authInfoLoader;

    /**
     * Azure blob path resolver
     */
    private AzureBlobPathResolver azureBlobPathResolver;

    /**
     * Flag if overwrite existing file
     */
    private boolean overwriteFlag = true;

    /**
     * Local blob container client cache locks
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Local blob container client cache read lock
     */
    private Lock containerClientPoolReadLock = lock.readLock();

    /**
     * Local blob container client cache write lock
     */
    private Lock containerClientPoolWriteLock = lock.writeLock();

    /**
     * Blob service client cache locks.
     */
    private ReentrantReadWriteLock serviceClientLock = new ReentrantReadWriteLock();

    /**
     * Blob service client cache read lock
     */
    private Lock serviceClientPoolReadLock = serviceClientLock.readLock();

    /**
     * Blob service client cache write lock
     */
    private Lock serviceClientPoolWriteLock = serviceClientLock.writeLock();

    /**
     * Local blob container client cache
     */
    private ConcurrentMap<String, BlobContainerClient> containerClientPool = Maps.newConcurrentMap();

    /**
     * Azure blob service client pool
     */
    private ConcurrentMap<String, BlobServiceClient> serviceClientPool = Maps.newConcurrentMap();

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureBlobClient.class);

    /**
     * RequestRetryOptions used within an Azure client.
     */
    private RequestRetryOptions requestRetryOptions = new RequestRetryOptions();

    /**
     * Azure blob client helper
     */
    private AzureBlobClientHelper azureBlobClientHelper = new AzureBlobClientHelper();

    /**
     * Default block size for transfer (4MB)
     */
    private long defaultBlockSize = 1024 * 1024 * 4L;

    /**
     * Default max concurrency for file transfer
     */
    private int defaultMaxConcurrency = 8;

    /**
     * Default number of download retries
     */
    private int defaultDownloadRetries = 3;

    /**
     * Value of the azureEmulator environment variable, read by the retry-options constructor. When
     * it is non-empty, isClientQualified also accepts paths starting with it, and it appends a
     * trailing "/" to this field on first use.
     */
    private String azureEmulator;

    /**
     * Auth info listener
     */
    private AzureAuthUpdateListener authUpdateListener = new AzureAuthUpdateListener();

    /**
     * Delegates with no retry settings, so the SDK's default RequestRetryOptions in the field
     * initializer stay in force.
     */
    public AzureBlobClient() {
        this(null);
    }

    /**
     * Registers the auth listener with the shared AuthInfoLoader instance; close is the only place
     * that removes it again. A client built here therefore stays reachable from the loader until
     * closed.
     */
    public AzureBlobClient(ClientRetryOptions clientRetryOptions) {
        authInfoLoader = AuthInfoLoader.getInstance();
        authInfoLoader.addListener(authUpdateListener);
        // With null options the field keeps its default RequestRetryOptions. Otherwise an
        // EXPONENTIAL policy stays exponential and any other policy becomes FIXED, and the two
        // null arguments leave the per-try timeout and the secondary host at SDK defaults.
        if (Objects.nonNull(clientRetryOptions)) {
            requestRetryOptions = new RequestRetryOptions(
                    clientRetryOptions.getRetryPolicy() == RetryPolicy.EXPONENTIAL ? RetryPolicyType.EXPONENTIAL : RetryPolicyType.FIXED,
                    clientRetryOptions.getMaxRetries(),
                    null,
                    clientRetryOptions.getRetryDelayInMs(),
                    clientRetryOptions.getMaxRetryDelay(),
                    null
            );
        }
        // Read once per instance, so a later change to the environment variable does not affect
        // this client.
        azureEmulator = System.getenv("azureEmulator");
        LOGGER.info("Azure emulator is: {}", azureEmulator);
        azureBlobPathResolver = new AzureBlobPathResolver();
    }

    /**
     * Takes the given loader and resolver as they are. It registers no auth listener, leaves the
     * emulator setting null and keeps the default retry options from the field initializers.
     */
    public AzureBlobClient(AuthInfoLoader authInfoLoader, AzureBlobPathResolver azureBlobPathResolver) {
       this.authInfoLoader = authInfoLoader;
       this.azureBlobPathResolver = azureBlobPathResolver;
    }

    @Override
    public void upload(String cloudFilePath, String localFilePath) {
        // A fresh default FileOperationOptions satisfies the non-null check of the three-argument
        // overload.
        upload(cloudFilePath, localFilePath, new FileOperationOptions());
    }

    @Override
    public void upload(String cloudFilePath, InputStream inputStream, TransferOptions transferOptions) {
        // Folder targets are rejected before the stream is touched.
        if (azureBlobClientHelper.isFolderPath(cloudFilePath)) {
            throw new AzureBlobClientException(ERR_MESSAGE_UPLOAD_STREAM_TO_FOLDER);
        }
        // IOException from copying the stream or closing the blob output stream is wrapped without
        // a status code. Storage errors keep their status code and service message.
        try {
            uploadInputStream(cloudFilePath, inputStream, transferOptions);
        } catch (IOException e) {
            throw new AzureBlobClientException(e);
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public void uploadBlock(String cloudFilePath, InputStream inputStream, Long blockSize, boolean isCreate) {
        // The target is checked first, as in upload. A null blockSize fails when it is unboxed
        // into appendInputStream's long parameter.
        if (azureBlobClientHelper.isFolderPath(cloudFilePath)) {
            throw new AzureBlobClientException(ERR_MESSAGE_UPLOAD_STREAM_TO_FOLDER);
        }
        try {
            appendInputStream(cloudFilePath, inputStream, blockSize, isCreate);
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    /**
     * Append stream to cloud file path
     *
     * @param cloudFilePath target cloud path
     * @param inputStream InputStream
     * @param blockSize block size to append
     * @param isCreate whether to create (or overwrite) the append blob before appending
     */
    void appendInputStream(String cloudFilePath, InputStream inputStream, long blockSize, boolean isCreate) {
        // Appending works only on an append blob. A block blob at the same name is a different
        // blob type, and the service rejects appends to it.
        AppendBlobClient appendBlobClient = getBlobClient(cloudFilePath).getAppendBlobClient();
        // With isCreate, create(true) makes an empty append blob and replaces any blob already at
        // that name. Without it, the blob must already exist for the append to succeed.
        if (isCreate) {
            appendBlobClient.create(true);
        }
        // Sends blockSize bytes of the stream as one append block at the current end of the blob.
        appendBlobClient.appendBlock(inputStream, blockSize);
    }

    /**
     * Upload from input stream
     *
     * @param cloudFilePath cloud file path
     * @param inputStream InputStream
     * @param transferOptions TransferOptions
     * @throws IOException if any failure on IO
     */
    void uploadInputStream(String cloudFilePath, InputStream inputStream, TransferOptions transferOptions) throws IOException {
        // A null transferOptions falls back to 4 MiB blocks (4194304 bytes) and at most 8
        // concurrent transfers.
        if (Objects.isNull(transferOptions)) {
            transferOptions = new TransferOptions(defaultBlockSize, defaultMaxConcurrency);
        }
        BlockBlobClient blockBlobClient = getBlobClient(cloudFilePath).getBlockBlobClient();
        BlockBlobOutputStreamOptions options = new BlockBlobOutputStreamOptions()
                .setParallelTransferOptions(getParallelTransferOptions(transferOptions));
        // Closing the output stream at the end of the try block completes the upload, so the blob
        // is committed only after the whole input has been copied. IOUtils.copy reads until the
        // input ends and leaves the input stream open for the caller to close.
        try (OutputStream os = blockBlobClient.getBlobOutputStream(options)) {
            IOUtils.copy(inputStream, os);
        }
    }

    @Override
    public void putBlock(String cloudFilePath, InputStream inputStream, Long blockSize, String blockId) {
        if (azureBlobClientHelper.isFolderPath(cloudFilePath)) {
            throw new AzureBlobClientException(ERR_MESSAGE_UPLOAD_STREAM_TO_FOLDER);
        }
        try {
            // The raw block id is Base64-encoded from its UTF-8 bytes; for example "0001" becomes
            // "MDAwMQ==". commitBlocks encodes the same way, so callers pass the same raw ids to
            // both methods.
            putBlockWithBase64Id(cloudFilePath, inputStream, blockSize, Base64.getEncoder().encodeToString(blockId.getBytes(StandardCharsets.UTF_8)));
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    /**
     * Upload from input stream
     *
     * @param cloudFilePath cloud file path
     * @param inputStream InputStream to read data from in order to upload.
     * @param blockSize block size
     * @param base64BlockId base 64 block id
     */
    void putBlockWithBase64Id(String cloudFilePath, InputStream inputStream, Long blockSize, String base64BlockId) {
        // stageBlock uploads the block uncommitted. It does not become part of the blob's content
        // until commitBlocks names its id.
        BlockBlobClient blockBlobClient = getBlobClient(cloudFilePath).getBlockBlobClient();
        Response<Void> response = blockBlobClient.stageBlockWithResponse(base64BlockId, inputStream, blockSize, null, null, null, Context.NONE);
        // A response status of 400 or above is logged with its value. It becomes an
        // AzureBlobClientException that carries only a message naming the path.
        if (response.getStatusCode() >= 400) {
            LOGGER.error("Fail to put block for {}, state code: {}. fail reason: {}", cloudFilePath, response.getStatusCode(), response.getValue());
            throw new AzureBlobClientException(String.format("Fail to put block for %s", cloudFilePath));
        }
    }

    @Override
    public void commitBlocks(String cloudFilePath, List<String> blockIds) {
        // Ids are encoded in list order. commitBlockList makes the blob's content those staged
        // blocks in that order, so raw ids ["b","a"] give block b's bytes followed by block a's.
        List<String> base64BlockIds = blockIds.stream()
                .map(blockId -> Base64.getEncoder().encodeToString(blockId.getBytes(StandardCharsets.UTF_8)))
                .collect(Collectors.toList());
        try {
            // The block blob client comes from the pooled container client, so staging and
            // committing for one path share the same auth.
            BlockBlobClient blockBlobClient = getBlobClient(cloudFilePath).getBlockBlobClient();
            blockBlobClient.commitBlockList(base64BlockIds);
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    /**
     * Maps TransferOptions onto the SDK: block size and concurrency carry over, and the
     * single-upload threshold is set to the block size. With the defaults both sizes are 4194304
     * bytes and concurrency is 8.
     */
    private ParallelTransferOptions getParallelTransferOptions(TransferOptions transferOptions) {
        return new ParallelTransferOptions()
                .setBlockSizeLong(transferOptions.getBlockSizeInByte())
                .setMaxConcurrency(transferOptions.getMaxConcurrentTransfer())
                .setMaxSingleUploadSizeLong(transferOptions.getBlockSizeInByte());
    }

    @Override
    public void upload(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
        LOGGER.debug("Uploading {} to cloud path {}", localFilePath, cloudFilePath);
        Objects.requireNonNull(fileOperationOptions, FILE_OPERATION_OPTIONS_CANT_BE_NULL);
        // The blob client is built before the local check, so auth lookup and client pooling
        // happen even when the local path turns out to be missing.
        BlobClient blobClient = getBlobClient(cloudFilePath);
        Path localPath = new File(localFilePath).toPath();
        // Files.exists follows symbolic links, but the checks below use NOFOLLOW_LINKS. A link
        // that resolves therefore passes here, is neither a regular file nor a directory below,
        // and ends in the error branch.
        if (!Files.exists(localPath)) {
            throw new AzureBlobClientException("Local file path doesn't exists!");
        }
        try {
            if (Files.isRegularFile(localPath, LinkOption.NOFOLLOW_LINKS)) {
                LOGGER.debug("Uploading file {} to cloud path {}", localFilePath, cloudFilePath);
                // overwriteFlag is true, so an existing blob at the path is replaced.
                blobClient.uploadFromFile(localFilePath, overwriteFlag);
            // folder upload
            } else if (Files.isDirectory(localPath, LinkOption.NOFOLLOW_LINKS)) {
                LOGGER.debug("Uploading folder {} to cloud path {}", localFilePath, cloudFilePath);
                uploadFolder(cloudFilePath, localFilePath, fileOperationOptions);
            } else {
                throw new AzureBlobClientException("Local path is neither a regular file nor a folder for uploading");
            }
        } catch (IOException e) {
            // IOException here can only come from uploadFolder's directory walk. It and storage
            // errors get both paths in the message.
            throw new AzureBlobClientException(String.format("Fail to upload file %s to %s", localFilePath, cloudFilePath), e);
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(String.format("Fail to upload file %s to %s", localFilePath, cloudFilePath), e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    /**
     * Upload folder
     *
     * @param cloudFolderPath folder path in cloud
     * @param localFolderPath local folder path to upload
     * @param fileOperationOptions file operation options
     * @throws IOException if fail to get local files under local folder path
     */
    void uploadFolder(String cloudFolderPath, String localFolderPath, FileOperationOptions fileOperationOptions) throws IOException {
        Path folderPath = Paths.get(localFolderPath);
        // For example, includeSubFolder false gives 0, so the walk below reaches depth 1 and
        // uploads only files placed directly in the folder. Depth 2 walks to depth 3.
        int maxDepth = getMaxDepth(fileOperationOptions);

        List<Path> allFilePaths;
        // Files.walk counts the start folder as depth 0, so files directly inside it are at depth
        // 1, one more than maxDepth counts. The try block closes the stream, which holds open
        // directory handles.
        try (Stream<Path> fileStream = Files.walk(folderPath, maxDepth + 1)) {
            allFilePaths = fileStream
                    .filter(f -> Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS))
                    .filter(f -> isFileAccept(fileOperationOptions, f.toFile()))
                    .collect(Collectors.toList());
        }
        // The cloud folder path is resolved once. Each file is then uploaded through the container
        // client under the blob name the helper builds, not through getBlobClient.
        AzureBlobPath azureBlobPath = getAzureBlobPath(cloudFolderPath);
        // Name count of the local folder, for example 3 for /data/in/batch. It is handed to the
        // helper with every file path.
        int pathNameCount = folderPath.getNameCount();
        for (Path p : allFilePaths) {
            String cloudFilePath;
            // do we use relative path for cloud file name explicitly?
            if(azureBlobPath.getBlobPath().endsWith(PATH_SEPARATOR)) {
                // The two branches differ only in whether the local folder path or null reaches
                // the helper. Which one runs depends on whether the resolved blob path ends in
                // "/".
                cloudFilePath = azureBlobClientHelper.buildCloudFilePath(folderPath, azureBlobPath, pathNameCount, p);
            } else {
                cloudFilePath = azureBlobClientHelper.buildCloudFilePath(null, azureBlobPath, pathNameCount, p);
            }
            LOGGER.debug("Uploading cloud file {} from local file {}", cloudFilePath, p);
            // Every file goes to the folder path's container and overwrites an existing blob. A
            // failure ends the loop and leaves the earlier files uploaded.
            getBlobContainerClient(azureBlobPath).getBlobClient(cloudFilePath).uploadFromFile(p.toString(), overwriteFlag);
        }
    }

    private boolean isFileAccept(FileOperationOptions fileOperationOptions, File f) {
        // A null local filter accepts every regular file.
        return Objects.isNull(fileOperationOptions.getLocalFileFilter()) || fileOperationOptions.getLocalFileFilter().accept(f);
    }

    @Override
    public void download(String cloudFilePath, OutputStream outputStream) {
        BlobClient blobClient = getBlobClient(cloudFilePath);
        try {
            LOGGER.debug("Downloading output stream from cloud path {}", cloudFilePath);
            // Only retry options are set: no range, no request conditions, and false turns off MD5
            // checking of ranges. Blob bytes are written into the caller's stream.
            blobClient.downloadWithResponse(outputStream, null, getDownloadRetryOptions(), null, false, null, Context.NONE);
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public InputStream download(String cloudFilePath) {
        BlobClient blobClient = getBlobClient(cloudFilePath);
        try {
            LOGGER.debug("Downloading from cloud path {} to InputStream", cloudFilePath);
            // Returns a stream that reads the blob as it is consumed; closing it is up to the
            // caller. Only errors raised while opening it are wrapped here.
            return blobClient.openInputStream();
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    /**
     * Get download retry option
     *
     * @return DownloadRetryOptions
     */
    private DownloadRetryOptions getDownloadRetryOptions() {
        DownloadRetryOptions downloadRetry = new DownloadRetryOptions();
        // The download retry count follows the retry options' max tries, taken from the configured
        // max retries or the SDK default. The fallback of 3 applies only if the field is null.
        downloadRetry.setMaxRetryRequests(Objects.isNull(requestRetryOptions) ? defaultDownloadRetries : requestRetryOptions.getMaxTries());
        return downloadRetry;
    }

    @Override
    public void download(String cloudFilePath, String localFilePath) {
        // A fresh default FileOperationOptions satisfies the non-null check of the three-argument
        // overload.
        download(cloudFilePath, localFilePath, new FileOperationOptions());
    }

    @Override
    public void download(String cloudFilePath, String localFilePath, FileOperationOptions fileOperationOptions) {
        Objects.requireNonNull(fileOperationOptions, FILE_OPERATION_OPTIONS_CANT_BE_NULL);
        BlobClient blobClient = getBlobClient(cloudFilePath);
        Path localPath = Paths.get(localFilePath);
        // A blob at the path is downloaded as a single file. Anything else, a container root
        // included, is treated as a folder, and an empty listing downloads nothing.
        if (!blobClient.getBlobName().isEmpty() && Boolean.TRUE.equals(blobClient.exists())) {
            LOGGER.debug("Download file {} from path {}", localFilePath, cloudFilePath);
            // overwriteFlag is true, so an existing local file is replaced.
            blobClient.downloadToFile(localFilePath, overwriteFlag);
        } else {
            LOGGER.debug("Download folder {} from path {}", localFilePath, cloudFilePath);
            try {
                // list files under given folder path and download all files under this folder and replicate the path structure
                List<String> blobFileNames = listFileName(cloudFilePath, fileOperationOptions);
                AzureBlobPath azureBlobPath = getAzureBlobPath(cloudFilePath);
                // The number of names in the folder's blob path, e.g. 2 for "a/b" and 0 for the
                // container root. The helpers use it to place each blob under the local path.
                int parentPathDepth = azureBlobClientHelper.getFolderDepth(azureBlobPath.getBlobPath());
                for (String fileName : blobFileNames) {
                    Path blobPath = Paths.get(fileName);
                    // Folders are created before each file, so the target's parent exists when the
                    // download opens the file.
                    azureBlobClientHelper.createFolders(localPath, parentPathDepth, fileName);
                    String downloadToPath = azureBlobClientHelper.buildLocalFilePath(localFilePath, parentPathDepth, blobPath);
                    LOGGER.debug("Downloading file {} to {}", fileName, downloadToPath);
                    // Each file uses the default 4 MiB blocks and concurrency 8, whatever the
                    // caller's options say.
                    TransferOptions transferOptions = new TransferOptions(defaultBlockSize, defaultMaxConcurrency);
                    // The helper's open options decide how the local file is opened. MD5 checking
                    // is off, and no range or request conditions are set.
                    getBlobContainerClient(azureBlobPath).getBlobClient(fileName).downloadToFileWithResponse(
                            downloadToPath,
                            null,
                            getParallelTransferOptions(transferOptions),
                            getDownloadRetryOptions(),
                            null,
                            false,
                            azureBlobClientHelper.getOpenOptions(),
                            null,
                            Context.NONE
                    );
                }
            } catch (BlobStorageException e) {
                // A storage error ends the loop, and files already written stay on disk.
                throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
            }
        }
    }

    @Override
    public void copy(String fromCloudFilePath, String toCloudFilePath) {
        // A fresh default FileOperationOptions satisfies the non-null check of the three-argument
        // overload.
        copy(fromCloudFilePath, toCloudFilePath, new FileOperationOptions());
    }

    @Override
    public void copy(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
        Objects.requireNonNull(fileOperationOptions, FILE_OPERATION_OPTIONS_CANT_BE_NULL);
        AzureBlobPath fromBlobPath = getAzureBlobPath(fromCloudFilePath);
        try {
            // A source that is not an existing blob, a container root included, is copied as a
            // folder.
            if (isBlobExist(fromBlobPath)) {
                BlockBlobClient toBlobClient = getBlobClient(toCloudFilePath).getBlockBlobClient();
                LOGGER.debug("Copy cloud file from {} to {}", fromCloudFilePath, toCloudFilePath);
                String fromCloudFileUrl;
                // The service reads the source by URL, so a source without its own SAS gets one
                // from getSasTokenForCopy as the query. A source with its own SAS passes its raw
                // path, which already holds that query.
                if (Strings.isNullOrEmpty(fromBlobPath.getSasQueryString())) {
                    fromCloudFileUrl = getBlobClient(fromCloudFilePath).getBlobUrl() + "?" + getSasTokenForCopy(fromBlobPath);
                } else {
                    fromCloudFileUrl = fromBlobPath.getRawPath();
                }
                // The poller checks the copy's status once a second.
                SyncPoller<BlobCopyInfo, Void> syncPoller = toBlobClient.beginCopy(fromCloudFileUrl, Duration.ofSeconds(1));
                // Waits at most the options' timeout, or 1800 seconds when that is zero or less.
                PollResponse<BlobCopyInfo> pollResponse = syncPoller.waitForCompletion(getTimeoutDurationInSeconds(fileOperationOptions));
                handleCopyResponse(fromCloudFilePath, toCloudFilePath, pollResponse);
            } else {
                LOGGER.debug("Copy cloud folder from {} to {}", fromCloudFilePath, toCloudFilePath);
                // An empty folder listing copies nothing and returns without error.
                copyFolder(fromCloudFilePath, toCloudFilePath, fileOperationOptions);
            }
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    /**
     * Get timeout duration in seconds
     *
     * @param fileOperationOptions file operation options
     * @return Duration Duration of timeout in seconds
     */
    private Duration getTimeoutDurationInSeconds(FileOperationOptions fileOperationOptions) {
        // For example 120 gives a 120-second wait, while 0 or -5 gives the 1800-second default.
        return Duration.ofSeconds(fileOperationOptions.getOperationTimeoutInSeconds() > 0 ? fileOperationOptions.getOperationTimeoutInSeconds() : DEFAULT_FILE_OPERATION_TIMEOUT);
    }

    /**
     * Handle blob copy response
     *
     * @param fromCloudFilePath from path
     * @param toCloudFilePath to path
     * @param pollResponse PollResponse
     */
    private void handleCopyResponse(String fromCloudFilePath, String toCloudFilePath, PollResponse<BlobCopyInfo> pollResponse) {
        // isComplete is true for successful, failed and user-cancelled states. This branch
        // therefore covers copies still pending when the wait ended, and reports them as a
        // timeout.
        if (!pollResponse.getStatus().isComplete()) {
            throw new CloudStorageClientException(String.format("Copy cloud file from %s to %s timeout, copy status: %s",
                    fromCloudFilePath,
                    toCloudFilePath,
                    pollResponse.getStatus()));
        } else if (pollResponse.getStatus() == LongRunningOperationStatus.FAILED) {
            // A failed copy reports the error text that the service put into BlobCopyInfo.
            BlobCopyInfo blobCopyInfo = pollResponse.getValue();
            if (Objects.nonNull(blobCopyInfo)) {
                throw new CloudStorageClientException(String.format("Copy cloud file from %s to %s failed, %s",
                        fromCloudFilePath,
                        toCloudFilePath,
                        blobCopyInfo.getError()));
            }
        } else if (pollResponse.getStatus() == LongRunningOperationStatus.USER_CANCELLED) {
            // A successfully completed copy passes through all three checks and returns normally.
            throw new CloudStorageClientException(String.format("Copy cloud file from %s to %s was cancelled by user",
                    fromCloudFilePath,
                    toCloudFilePath));
        }
    }

    /**
     * if the blob exist for the given path
     *
     * @param azureBlobPath the azure blob path
     * @return true is exists, otherwise false
     */
    boolean isBlobExist(AzureBlobPath azureBlobPath) {
        // A container root is no blob. A path with its own SAS is checked with a client built from
        // that SAS. Otherwise the pooled client with configured auth is used.
        if (azureBlobPath.getBlobPath().isEmpty()) {
            return false;
        }
        if(Strings.isNullOrEmpty(azureBlobPath.getSasQueryString())) {
            // getBlobClient resolves the raw path again and uses the pooled client with configured
            // auth.
            return Boolean.TRUE.equals(getBlobClient(azureBlobPath.getRawPath()).exists());
        }
        return isBlobExistsBySasToken(azureBlobPath.getSasQueryString(), azureBlobPath);
    }

    /**
     * Copy folder
     *
     * @param fromCloudFilePath copy from cloud file folder path
     * @param toCloudFilePath copy to cloud file folder path
     */
    void copyFolder(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
        Objects.requireNonNull(fileOperationOptions, FILE_OPERATION_OPTIONS_CANT_BE_NULL);
        AzureBlobPath toAzureBlobPath = getAzureBlobPath(toCloudFilePath);
        // The destination container client is fetched once and reused for every file.
        BlobContainerClient toBlobContainerClient = getBlobContainerClient(toAzureBlobPath);
        // list files under the source folder according to the file operation options
        List<ICloudFile> fromFiles = list(fromCloudFilePath, fileOperationOptions);
        // An empty listing logs a warning and copies nothing, without error.
        if (fromFiles.isEmpty()) {
            LOGGER.warn("Nothing to copy from path {} ", fromCloudFilePath);
            return;
        }
        // get relative path to "fromFolderName" for each file and
        // replicate the path structure to destination path
        AzureBlobPath fromAzureBlobFolderPath = getAzureBlobPath(fromCloudFilePath);
        // The depth and last name of the source folder let the helper rebuild each file's path
        // under the destination. For blob path "a/b" the depth is 2 and the folder name is "b"; the
        // container root has depth 0.
        int parentPathDepth = azureBlobClientHelper.getFolderDepth(fromAzureBlobFolderPath.getBlobPath());
        String fromFolderName = Paths.get(fromAzureBlobFolderPath.getBlobPath()).getFileName().toString();
        LOGGER.debug("Copy cloud folder from {} to {}", fromCloudFilePath, toCloudFilePath);
        //If from azure blob path sastoken is set we will use that otherwise it needs to generate
        String sasToken = Strings.isNullOrEmpty(fromAzureBlobFolderPath.getSasQueryString()) ? null : fromAzureBlobFolderPath.getSasQueryString();
        for (ICloudFile cloudFile : fromFiles) {
            AzureBlobPath fromAzureBlobPath = getAzureBlobPath(cloudFile.getFilePath());
            if (Strings.isNullOrEmpty(sasToken)) {
                // A token is obtained here only if the folder path carried none. The first file's
                // token is then reused for every later file.
                sasToken = getSasTokenForCopy(fromAzureBlobPath);
            }
            // The helper gets the destination blob path, the source folder's depth and name, and
            // the file's full blob path, and returns the destination blob name.
            String toBlobPath = azureBlobClientHelper.buildToBlobPath(toAzureBlobPath.getBlobPath(), parentPathDepth, fromFolderName, fromAzureBlobPath.getBlobPath());
            BlockBlobClient toBlobClient = toBlobContainerClient.getBlobClient(toBlobPath).getBlockBlobClient();
            LOGGER.debug("Copy cloud file from {} to {}", cloudFile.getFilePath(), toBlobPath);
            // The source URL is the listed file's path followed by "?" and the token. That path is
            // the container URL plus the encoded name, as built by getFile.
            SyncPoller<BlobCopyInfo, Void> syncPoller = toBlobClient.beginCopy(cloudFile.getFilePath() + "?" + sasToken, Duration.ofSeconds(1));
            PollResponse<BlobCopyInfo> pollResponse = syncPoller.waitForCompletion(getTimeoutDurationInSeconds(fileOperationOptions));
            // Files are copied one after another, each with the full timeout. With 10 files and
            // the default 1800 seconds, the loop may wait up to 18000 seconds, and any timeout or
            // failure stops it.
            handleCopyResponse(cloudFile.getFilePath(), toBlobPath, pollResponse);
        }
    }

    /**
     * Check token can access azure blob path or not
     *
     * @param sasToken sastoken
     * @param azureBlobPath the azureblobpath that can access blob containerclient and blobclient
     * @return boolean if the blob exist or not
     */
    boolean isBlobExistsBySasToken(String sasToken, AzureBlobPath azureBlobPath) {
        Objects.requireNonNull(azureBlobPath, "azure blob path shouldn't be null for checking sas token");
        if (Strings.isNullOrEmpty(sasToken)) {
            // Without a token there is nothing to check, so the caller moves on to its next
            // option.
            return false;
        }
        try {
            // A fresh, unpooled client is built from the raw path and the token on every call.
            // exists() then shows whether this token can see the blob.
            return new BlobClientBuilder().endpoint(azureBlobPath.getRawPath())
                    .sasToken(sasToken)
                    .buildClient()
                    .exists();
        } catch (BlobStorageException e) {
            // Storage errors, such as a refusal of the token, count as not existing.
            // getSasTokenForCopy then moves on to its next token.
            LOGGER.warn("check Blob exists by Sas token failed with exception:", e);
            return false;
        }
    }

    /**
     * Generate sastoken for copy operation
     *
     * @param azureBlobPath the destination azure blob path
     * @return String the sastoken to do copy
     */
    @VisibleForTesting
    String getSasTokenForCopy(AzureBlobPath azureBlobPath) {
        if (!Strings.isNullOrEmpty(azureBlobPath.getSasQueryString())) {
            // A token already in the path wins over any configured or generated one.
            return azureBlobPath.getSasQueryString();
        }
        //direct use sas token to check exist
        String sasToken = getConfiguredSasToken(azureBlobPath, AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN1);
        if (isBlobExistsBySasToken(sasToken, azureBlobPath)) {
            return sasToken;
        }
        sasToken = getConfiguredSasToken(azureBlobPath, AuthInfoConstants.AUTH_AZURE_SAS_KEY_TOKEN2);
        // The second configured token is checked only after the first one is missing or fails the
        // existence check.
        if (isBlobExistsBySasToken(sasToken, azureBlobPath)) {
            return sasToken;
        }
        //generate 1 day service token
        return AzureBlobSasTokenFactory.generateContainerSasToken(getAuthInfo(azureBlobPath.getAccountName(), azureBlobPath.getContainerName()), getBlobContainerClient(azureBlobPath), getBlobServiceClient(azureBlobPath), SAS_EXPIRY_OFFSET_IN_DAYS);
    }

    private String getConfiguredSasToken(AzureBlobPath azureBlobPath, String tokenKey) {
        AuthInfo authInfo = getAuthInfo(azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
        String sasToken = null;
        // Configured tokens are read only for auth info of the AZURE_SAS method. Any other method,
        // or no auth info, yields null, which isBlobExistsBySasToken treats as unusable.
        if (Objects.nonNull(authInfo) && AuthMethod.getAuthMethod(authInfo.getMethod()) == AuthMethod.AZURE_SAS) {
            sasToken = authInfo.getAuthProperties().get(tokenKey);
        }
        return sasToken;
    }

    @Override
    public void move(String fromCloudFilePath, String toCloudFilePath, FileOperationOptions fileOperationOptions) {
        LOGGER.debug("Move cloud file from {} to {}", fromCloudFilePath, toCloudFilePath);
        // The delete runs only after copy returns normally, so a failed or timed-out copy leaves
        // the source in place. Both steps apply the same depth and filter rules to a folder.
        copy(fromCloudFilePath, toCloudFilePath, fileOperationOptions);
        delete(fromCloudFilePath, fileOperationOptions);
    }

    @Override
    public void move(String fromCloudFilePath, String toCloudFilePath) {
        move(fromCloudFilePath, toCloudFilePath, new FileOperationOptions());
    }

    @Override
    public void delete(String cloudFilePath, FileOperationOptions fileOperationOptions) {
        Objects.requireNonNull(fileOperationOptions, FILE_OPERATION_OPTIONS_CANT_BE_NULL);
        AzureBlobPath azureBlobPath = getAzureBlobPath(cloudFilePath);
        // Used to tell a single blob at the exact path from a folder prefix.
        BlobClient blobClient = getBlobClient(cloudFilePath);

        try {
            // A blob at the exact path is deleted alone; otherwise the path is treated as a
            // folder.
            if (Boolean.TRUE.equals(blobClient.exists())) {
                LOGGER.debug("Delete cloud file {}", cloudFilePath);
                blobClient.delete();
            } else {
                LOGGER.debug("Delete cloud folder {}", cloudFilePath);
                String canonicalFolderPrefix = azureBlobClientHelper.getCanonicalFolder(azureBlobPath.getBlobPath());
                BlobContainerClient blobContainerClient = getBlobClient(cloudFilePath).getContainerClient();
                ListBlobsOptions listBlobsOptions = new ListBlobsOptions()
                        .setPrefix(canonicalFolderPrefix);
                int maxDepth = getMaxDepth(fileOperationOptions);
                // The flat listing returns blobs at every depth under the prefix.
                // isBlobItemQualify drops those too deep or rejected by the cloud filter before
                // anything is deleted.
                List<BlobItem> blobItems = blobContainerClient.listBlobs(listBlobsOptions, null).stream()
                        .filter(b -> isBlobItemQualify(fileOperationOptions, blobContainerClient.getBlobContainerUrl(), b, Paths.get(canonicalFolderPrefix), maxDepth))
                        .collect(Collectors.toList());
                // Blobs are deleted one at a time. A storage error stops the loop with the earlier
                // blobs already gone, and an empty listing deletes nothing.
                for (BlobItem blobItem : blobItems) {
                    LOGGER.debug("Delete cloud file {}", blobItem.getName());
                    blobContainerClient.getBlobClient(blobItem.getName()).delete();
                }
            }
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(String.format("Unable to delete path %s", cloudFilePath), e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public void delete(String cloudFilePath) {
        delete(cloudFilePath, new FileOperationOptions());
    }

    @Override
    public List<String> listFileName(String folderCloudPath, FileOperationOptions fileOperationOptions) {
        Objects.requireNonNull(fileOperationOptions, FILE_OPERATION_OPTIONS_CANT_BE_NULL);
        AzureBlobPath azureBlobPath = getAzureBlobPath(folderCloudPath);
        BlobContainerClient blobContainerClient = getBlobContainerClient(azureBlobPath);
        // The helper's canonical form of the folder's blob path serves as the listing prefix and
        // as the base for the depth rule.
        String canonicalFolderFilter = azureBlobClientHelper.getCanonicalFolder(azureBlobPath.getBlobPath());
        ListBlobsOptions listBlobsOptions = new ListBlobsOptions()
                .setPrefix(canonicalFolderFilter);
        Path startPath = Paths.get(canonicalFolderFilter);
        int maxDepth = getMaxDepth(fileOperationOptions);
        try {
            // listBlobs without a delimiter lists flat, so nested blobs arrive too and depth is
            // limited only by the filter. Pages are fetched as the stream is read, and the whole
            // result is collected before returning.
            return blobContainerClient.listBlobs(listBlobsOptions, null).stream()
                    .filter(b -> isBlobItemQualify(fileOperationOptions, blobContainerClient.getBlobContainerUrl(), b, startPath, maxDepth))
                    .map(BlobItem::getName)
                    .collect(Collectors.toList());
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException("Unable to list file names", e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    /**
     * Filter BlobItem meets requirements or not
     *
     * @param fileOperationOptions the file operation options
     * @param containerUrl the container url
     * @param b the blob item
     * @param startPath the start path of cloud azure file
     * @param maxDepth the max depth of azure file
     * @return true if qualified, otherwise false
     */
    private boolean isBlobItemQualify(FileOperationOptions fileOperationOptions, String containerUrl, BlobItem b, Path startPath, int maxDepth) {
        // The start depth comes from the canonical prefix; for a container root it counts no
        // folders. The cloud filter, when set, sees each blob as the ICloudFile built by getFile.
        int startPathDepth = azureBlobClientHelper.getFolderDepth(startPath.toString());
        // The depth rule counts the names in the blob's parent folder. With prefix "a/b/" (2
        // names) and maxDepth 0, "a/b/x.txt" has parent "a/b" (2) and passes. "a/b/c/x.txt" has
        // parent count 3 and is dropped; maxDepth 1 admits it. A blob at the root has none.
        return
                (Objects.isNull(fileOperationOptions.getCloudFileFilter()) || fileOperationOptions.getCloudFileFilter().accept(getFile(b, containerUrl)))
                &&
                (Paths.get(b.getName()).getNameCount() - 1 <= startPathDepth + maxDepth);
    }

    /**
     * Get max depth
     *
     * @param fileOperationOptions file operation options
     * @return int maximum depth of file
     */
    private int getMaxDepth(FileOperationOptions fileOperationOptions) {
        // Subfolder depth counts only when includeSubFolder is set. For example, includeSubFolder
        // false gives 0 whatever the depth setting, true with depth 2 gives 2, and true with -1
        // throws.
        int maxDepth = fileOperationOptions.isIncludeSubFolder() ? fileOperationOptions.getMaxSubFolderDepth() : 0;
        // validate maxDepth
        if (maxDepth < 0) {
            throw new IllegalArgumentException("maxSubFolderDepth shouldn't be negative when includeSubFolder option is true");
        }
        return maxDepth;
    }

    @Override
    public List<String> listFileName(String folderCloudPath) {
        // A fresh default FileOperationOptions satisfies the non-null check of the two-argument
        // overload.
        return listFileName(folderCloudPath, new FileOperationOptions());
    }

    @Override
    public List<ICloudFile> list(String folderCloudPath, FileOperationOptions fileOperationOptions) {
        Objects.requireNonNull(fileOperationOptions, FILE_OPERATION_OPTIONS_CANT_BE_NULL);
        AzureBlobPath azureBlobPath = getAzureBlobPath(folderCloudPath);
        BlobContainerClient blobContainerClient = getBlobContainerClient(azureBlobPath);
        String canonicalFolderPrefix = azureBlobClientHelper.getCanonicalFolder(azureBlobPath.getBlobPath());
        ListBlobsOptions listBlobsOptions = new ListBlobsOptions()
                .setPrefix(canonicalFolderPrefix);
        // The container URL is read once and used to build each listed file's full path.
        String containerUrl = blobContainerClient.getBlobContainerUrl();
        List<ICloudFile> cloudFiles = Lists.newArrayList();
        Path startPath = Paths.get(canonicalFolderPrefix);
        int maxDepth = getMaxDepth(fileOperationOptions);
        try {
            // When a cloud filter is set, getFile runs twice for each kept blob: once in the
            // filter and once for the result.
            blobContainerClient.listBlobs(listBlobsOptions, null).stream()
                    .filter(b -> isBlobItemQualify(fileOperationOptions, containerUrl, b, startPath, maxDepth))
                    .forEach(b -> cloudFiles.add(getFile(b, containerUrl)));
            return cloudFiles;
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException("Unable to list cloud files", e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public List<ICloudFile> list(String folderCloudPath) {
        // A fresh default FileOperationOptions satisfies the non-null check of the two-argument
        // overload.
        return list(folderCloudPath, new FileOperationOptions());
    }

    private ICloudFile getFile(BlobItem b, String containerUrl) {
        AzureBlobPath azureBlobPath;
        try {
            // The name is URL-encoded and joined to the container URL so the resolver sees a full
            // blob URL. URLEncoder also encodes "/" as %2F and spaces as "+", so "a/b c.txt"
            // becomes "a%2Fb+c.txt".
            azureBlobPath = getAzureBlobPath(String.format("%s/%s", containerUrl, URLEncoder.encode(b.getName(), "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Failed to encode blobItem name {}", b.getName(), e);
            return null;
        }
        // The helper builds the cloud file from the listing item and its resolved path, without a
        // further request to the service.
        return azureBlobClientHelper.buildCloudFile(b, azureBlobPath);
    }

    @Override
    public ICloudFile getFile(String cloudFilePath) {
        BlobClient blobClient = getBlobClient(cloudFilePath);
        try {
            // A missing blob gives null rather than an error; only storage failures throw.
            if (!Boolean.TRUE.equals(blobClient.exists())) {
                return null;
            }
            // Builds the result from a fresh properties request, one more call after the existence
            // check.
            return azureBlobClientHelper.buildCloudFile(getAzureBlobPath(cloudFilePath), blobClient.getBlobUrl(), blobClient.getProperties());
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public String getSize(String cloudFilePath) {
        BlobClient blobClient = getBlobClient(cloudFilePath);
        try {
            if (!Boolean.TRUE.equals(blobClient.exists())) {
                return null;
            }
            // Size in bytes as a decimal string, for example "1048576" for a 1 MiB blob. A missing
            // blob gives null.
            return String.valueOf(blobClient.getProperties().getBlobSize());
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public String getMD5ChecksumByShortcut(String cloudFilePath) {
        BlobClient blobClient = getBlobClient(cloudFilePath);
        try {
            if (!Boolean.TRUE.equals(blobClient.exists())) {
                return null;
            }
            // The blob's stored Content-MD5 bytes are turned into text by the helper. A missing
            // blob gives null.
            return azureBlobClientHelper.md5ToText(blobClient.getProperties().getContentMd5());
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public String getLastModifiedTime(String cloudFilePath) {
        BlobClient blobClient = getBlobClient(cloudFilePath);
        try {
            if (!Boolean.TRUE.equals(blobClient.exists())) {
                return null;
            }
            // Last-modified time as whole epoch seconds in a string, with fractions of a second
            // dropped.
            return String.valueOf(blobClient.getProperties().getLastModified().toEpochSecond());
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public boolean exists(String cloudFilePath) {
        BlobClient blobClient = getBlobClient(cloudFilePath);
        try {
            // exists() returns a Boolean, and comparing it with TRUE turns a null into false.
            return Boolean.TRUE.equals(blobClient.exists());
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public boolean isClientQualified(String cloudFilePath) {
        if (StringUtils.isNotEmpty(azureEmulator)) {
            // The field itself gains a trailing "/" once, so an emulator value "E" then matches
            // only paths starting with "E/".
            if (!azureEmulator.endsWith(PATH_SEPARATOR)) {
                azureEmulator += PATH_SEPARATOR;
            }
            if (cloudFilePath.startsWith(azureEmulator)) {
                return true;
            }
        }
        // Otherwise any path containing the Azure endpoint suffix is accepted, wherever in the
        // string it appears.
        return cloudFilePath.contains(AZURE_ENDPOINT_STRING);
    }

    @Override
    public String generateSASToken(String cloudFilePath) {
        // Uses the default lifetime of one day.
        return generateSASToken(cloudFilePath, SAS_EXPIRY_OFFSET_IN_DAYS);
    }

    private AuthInfo getAuthInfo(String accountName, String containerName) {
        AuthInfo authInfo = authInfoLoader.getAuthInfo(buildAuthInfoKey(accountName, containerName));
        // Lookup is by "account.container" first and by account alone when that finds nothing; for
        // example "acct.logs", then "acct". The result may still be null.
        if (authInfo == null) {
            authInfo = authInfoLoader.getAuthInfo(accountName);
        }
        return authInfo;
    }

    @Override
    public String generateSASToken(String cloudFilePath, int tokenExpiryInDays) {
        // Zero or negative expiry days are rejected before any lookup or request.
        if (tokenExpiryInDays <= 0) {
            throw new IllegalArgumentException("token expiry days should be larger than 0");
        }
        AzureBlobPath azureBlobPath = getAzureBlobPath(cloudFilePath);
        BlobServiceClient blobServiceClient = null;
        AuthInfo authInfo = getAuthInfo(azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
        try {
            // A failed service client build is only logged, and the token factory then gets a null
            // service client. The error level is used only when the auth method is AZURE_AD.
            blobServiceClient = getBlobServiceClient(azureBlobPath);
        } catch (CloudStorageClientException e) {
            LOGGER.warn("unable to get blob service client, message: {}", e.getMessage());
            LOGGER.debug("Unable to get blob service client", e);
            if (Objects.nonNull(authInfo) && AuthMethod.getAuthMethod(authInfo.getMethod()) == AuthMethod.AZURE_AD) {
                LOGGER.error("unable to get blob service client", e);
            }
        }
        try {
            // The blob client passed in comes from the pool, so the token is made for the same
            // blob the other operations address.
            return AzureBlobSasTokenFactory.generateBlobSasToken(authInfo, getBlobClient(cloudFilePath), blobServiceClient, tokenExpiryInDays);
        } catch (BlobStorageException e) {
            throw new AzureBlobClientException(e, e.getStatusCode(), e.getServiceMessage());
        }
    }

    @Override
    public String getBasePath(String cloudFilePath) {
        AzureBlobPath azureBlobPath = getAzureBlobPath(cloudFilePath);
        // The container-level part of the path as the resolver computes it; no request is made.
        return azureBlobPath.getContainerPath();
    }

    @Override
    public boolean isDirectory(String cloudFilePath) {
        BlobUrlParts blobUrl = BlobUrlParts.parse(cloudFilePath);
        // A URL naming a container with a blank blob name is reported as a directory without any
        // request.
        if (StringUtils.isNotBlank(blobUrl.getBlobContainerName()) && StringUtils.isBlank(blobUrl.getBlobName())) {
            return true;
        }
        // A trailing "/" is removed so an existing blob at that name is found and reported as not
        // a directory.
        cloudFilePath = StringUtils.removeEnd(cloudFilePath, PATH_SEPARATOR);
        if (exists(cloudFilePath)) {
            return false;
        }
        FileOperationOptions options = new FileOperationOptions();
        // Subfolders are included, so a folder holding only nested blobs still counts. The listing
        // stays limited by FileOperationOptions' default subfolder depth.
        options.setIncludeSubFolder(true);
        return !list(cloudFilePath, options).isEmpty();
    }

    @Override
    public String decodeUrl(String url) {
        return Utility.urlDecode(url);
    }

    @Override
    public String encodeUrl(String url) {
        // Returns the raw path the resolver produces for the URL, without touching the service.
        return this.azureBlobPathResolver.resolve(url).getRawPath();
    }

    /**
     * Create a cloud file client
     *
     * @param cloudFilePath cloud file path
     * @return BlobClient object
     */
    BlobClient getBlobClient(String cloudFilePath) {
        AzureBlobPath azureBlobPath = getAzureBlobPath(cloudFilePath);
        // The resolver keeps names holding '#' or '%' encoded; the SDK takes the plain name.
        return getBlobContainerClient(azureBlobPath).getBlobClient(Utility.urlDecode(azureBlobPath.getBlobPath()));
    }

    /**
     * Build a blob container client
     *
     * @param azureBlobPath azure blob path
     * @return BlobContainerClient
     */
    BlobContainerClient getBlobContainerClient(AzureBlobPath azureBlobPath) {
        // The "account.container" key matches both the first auth lookup key and the keys the auth
        // listener evicts.
        String fullKey = buildAuthInfoKey(azureBlobPath.getAccountName(), azureBlobPath.getContainerName());

        // The read lock lets lookups run side by side. It only shuts out the listener's eviction,
        // which holds the write lock, so no client is inserted while matching keys are being
        // removed, and none built from auth info read before an eviction is inserted after it.
        containerClientPoolReadLock.lock();
        try {
            AuthInfo authInfo = getAuthInfo(azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
            if (authInfo == null) {
                // Missing auth info is only logged; the factory still receives null and decides
                // what client to build.
                LOGGER.warn("no valid auth info found when getting service client for path:{}", azureBlobPath.getRawPath());
            }

            // putIfAbsent keeps any client already pooled for the key, and get returns the stored
            // one. Callers therefore share one client per key until the listener or close evicts
            // it.
            containerClientPool.putIfAbsent(fullKey, AuthBlobClientFactory.buildAuthBlobContainerClient(azureBlobPath, authInfo, requestRetryOptions));
            return containerClientPool.get(fullKey);
        } finally {
            containerClientPoolReadLock.unlock();
        }
    }

    /**
     * Build the key for getting auth info
     *
     * @param accountName Azure blob account name
     * @param containerName Azure blob container name
     * @return The full key
     */
    private String buildAuthInfoKey(String accountName, String containerName) {
        // For example, account "acct" and container "logs" give "acct.logs".
        return String.format("%s.%s", accountName, containerName);
    }

    /**
     * Build blob service client
     *
     * @param azureBlobPath azure blob path
     * @return BlobServiceClient object
     */
    BlobServiceClient getBlobServiceClient(AzureBlobPath azureBlobPath) {
        String fullKey = buildAuthInfoKey(azureBlobPath.getAccountName(), azureBlobPath.getContainerName());

        // As for container clients, the read lock, taken before auth info is read, only shuts out
        // eviction. The factory runs on each call, and the first stored client is kept.
        serviceClientPoolReadLock.lock();
        try {
            AuthInfo authInfo = getAuthInfo(azureBlobPath.getAccountName(), azureBlobPath.getContainerName());
            if (authInfo == null) {
                // Missing auth info is only logged; the factory still receives null.
                LOGGER.warn("no valid auth info found when getting service client for path:{}", azureBlobPath.getRawPath());
            }

            serviceClientPool.putIfAbsent(fullKey, AuthBlobClientFactory.buildAuthBlobServiceClient(azureBlobPath, authInfo, requestRetryOptions));
            // Returns the pooled client, which may differ from the one just built if another was
            // stored first.
            return serviceClientPool.get(fullKey);
        } finally {
            serviceClientPoolReadLock.unlock();
        }
    }

    /**
     * Parse cloud file path to blob container name and blob file name
     *
     * @param cloudFilePath cloud file path
     * @return AzureBlobPath data object
     */
    private AzureBlobPath getAzureBlobPath(String cloudFilePath) {
        // The path is parsed on every call, with no caching, so the methods above may resolve the
        // same path several times.
        return this.azureBlobPathResolver.resolve(cloudFilePath);
    }

    @Override
    public void close() {
        // Clearing drops the pooled clients, but the client stays usable: later calls rebuild and
        // pool new clients. Once the listener is removed, auth changes no longer evict them.
        containerClientPool.clear();
        serviceClientPool.clear();
        authInfoLoader.removeListener(authUpdateListener);
    }

    /**
     * Listen on auth info update event and evict matched blob container client from cache
     */
    class AzureAuthUpdateListener implements IAuthInfoUpdateListener {
        /**
         * Adding auth info evicts nothing, and cached clients stay as they are.
         */
        @Override
        public void add(String key, AuthInfo newAuthInfo) {
        }

        @Override
        public void remove(String key, AuthInfo removeAuthInfo) {
            // A removal evicts exactly as an update does.
            update(key, removeAuthInfo);
        }

        @Override
        public void update(String key, AuthInfo updatedAuthInfo) {
            // Evict blob container client with keys start with same account name
            containerClientPoolWriteLock.lock();
            try {
                // A key matches if it equals the changed key or starts with it plus
                // AuthInfoLoader.SEPARATOR, so one change can evict several entries. Removing
                // entries while streaming the key set of a concurrent map is allowed.
                containerClientPool.keySet().stream()
                        .filter(k -> k.equals(key) || k.startsWith(key + AuthInfoLoader.SEPARATOR))
                        .forEach(k -> containerClientPool.remove(k));
            } finally {
                containerClientPoolWriteLock.unlock();
            }

            // Evict blob service client with keys start with same account name
            serviceClientPoolWriteLock.lock();
            try {
                serviceClientPool.keySet().stream()
                        .filter(k -> k.equals(key) || k.startsWith(key + AuthInfoLoader.SEPARATOR))
                        .forEach(k -> serviceClientPool.remove(k));
            } finally {
                serviceClientPoolWriteLock.unlock();
            }
        }
    }

}
