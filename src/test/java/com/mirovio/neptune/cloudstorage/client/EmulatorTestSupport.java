/*
 * Builds static fixtures once per JVM, when a subclass is first loaded. The static block first
 * writes the account's auth-info file, then builds an SDK client with the same shared key, then
 * builds the client under test. Helpers let tests write further auth-info files and reload the
 * loader. They also create uniquely named containers and turn them into URLs, and check a client
 * by writing and reading back a blob. The md5 and crc32 helpers give hex digests to compare with
 * the client's checksums.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.mirovio.neptune.cloudstorage.client.auth.AuthInfoLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

/**
 * Shared set-up for tests against Azurite, started by stubs/run-with-emulators.sh: the shared-key
 * auth-info file for devstoreaccount1 (written before AuthInfoLoader first loads), one client
 * built by CompositeCloudStorageClientBuilder, and an Azure SDK client to create containers.
 */
public abstract class EmulatorTestSupport {
    protected static final String ACCOUNT = "devstoreaccount1";
    /** Azurite's documented development key for devstoreaccount1. */
    protected static final String DEV_KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    protected static final String EMULATOR = System.getenv("azureEmulator");
    /**
     * Paths.get throws here if the authInfo.folder system property is unset, so the class cannot
     * load without it.
     */
    protected static final Path AUTH_FOLDER = Paths.get(System.getProperty("authInfo.folder"));
    protected static final BlobServiceClient SDK;
    protected static final CompositeCloudStorageClient CLIENT;

    static {
        // The account-level file is named after the account alone, while container-level files use
        // fileName below.
        writeAuthInfo(ACCOUNT, "azure-sharekey", "\"account_key1\": \"" + DEV_KEY + "\"");
        SDK = new BlobServiceClientBuilder().endpoint(EMULATOR)
                .credential(new StorageSharedKeyCredential(ACCOUNT, DEV_KEY)).buildClient();
        CLIENT = new CompositeCloudStorageClientBuilder().buildClient();
    }

    protected static void writeAuthInfo(String fileName, String method, String authInfoJson) {
        try {
            Files.createDirectories(AUTH_FOLDER);
            // authInfoJson is placed between braces exactly as given, so it must be one or more
            // JSON members without their own braces. For "azure-sharekey" this yields {"method":
            // "azure-sharekey", "auth_info": {"account_key1": "..."}}.
            Files.writeString(AUTH_FOLDER.resolve(fileName),
                    "{\"method\": \"" + method + "\", \"auth_info\": {" + authInfoJson + "}}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The container-level auth-info file name, "account.container". */
    protected static String fileName(BlobContainerClient container) {
        return ACCOUNT + "." + container.getBlobContainerName();
    }

    protected static void reload() {
        // Runs reload on the shared AuthInfoLoader, for use after a test writes or changes an
        // auth-info file.
        AuthInfoLoader.getInstance().reload();
    }

    /** Uploads a blob through the client and reads it back. */
    protected static void assertReadWrite(ICloudStorageClient client, String containerUrl) {
        String path = containerUrl + "auth/check.txt";
        client.upload(path, new ByteArrayInputStream("checked".getBytes(StandardCharsets.UTF_8)), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.download(path, out);
        assertEquals("checked", out.toString(StandardCharsets.UTF_8));
    }

    protected static String md5(byte[] bytes) throws NoSuchAlgorithmException {
        // HexFormat.of() gives lowercase hex with no separators, 32 characters for the 16-byte
        // digest.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    protected static String crc32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        // %08x pads with zeros to eight lowercase hex digits, so a CRC of 0x1a becomes "0000001a"
        // rather than "1a".
        return String.format("%08x", crc32.getValue());
    }

    /** Creates a new container and returns its URL, ending in "/". */
    protected static String newContainer() {
        return containerUrl(newContainerClient().getBlobContainerName());
    }

    protected static BlobContainerClient newContainerClient() {
        // "c" plus a dashless random UUID gives a 33-character name of lowercase letters and
        // digits, so each call gets its own container.
        BlobContainerClient container = SDK.getBlobContainerClient("c" + UUID.randomUUID().toString().replace("-", ""));
        // create throws if the container already exists, which the random name avoids across tests
        // and reruns.
        container.create();
        return container;
    }

    protected static String containerUrl(String containerName) {
        // The trailing "/" lets callers append a blob name directly, as in containerUrl(name) +
        // "copied.txt".
        return EMULATOR + "/" + containerName + "/";
    }

    /** Blob names in the container, sorted. */
    protected static List<String> blobNames(BlobContainerClient container) {
        // Sorting makes the result comparable with an expected list whatever order the service
        // lists blobs in.
        return container.listBlobs().stream().map(BlobItem::getName).sorted().collect(Collectors.toList());
    }

    protected static Path writeFile(Path path, String content) throws IOException {
        // Missing parent folders are created first, so nested paths under a temp folder can be
        // written.
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content, StandardCharsets.UTF_8);
    }
}
