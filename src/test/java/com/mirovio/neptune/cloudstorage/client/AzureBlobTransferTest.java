/*
 * Emulator tests for moving data. They upload local folders and streams and download to a stream,
 * an InputStream, a file or a local folder. Local trees are built under a JUnit temp folder, and
 * the results are compared as sorted blob names or relative local paths. They show how a trailing
 * slash, the depth limit and local or cloud filters shape which files are moved. They also cover
 * block uploads, where putBlock stages data and commitBlocks sets the final order, and uploadBlock
 * creates a blob or appends to it.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.azure.storage.blob.BlobContainerClient;
import com.mirovio.neptune.cloudstorage.client.azure.AzureBlobClient;
import com.mirovio.neptune.cloudstorage.client.azure.exception.AzureBlobClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AzureBlobTransferTest extends EmulatorTestSupport {

    @TempDir
    Path tmp;

    /**
     * Files sit at depths 0, 1 and 2 below src, so the depth options can be told apart.
     */
    private Path localFolder() throws IOException {
        Path src = tmp.resolve("src");
        writeFile(src.resolve("a.txt"), "a");
        writeFile(src.resolve("b.log"), "b");
        writeFile(src.resolve("sub/c.txt"), "c");
        writeFile(src.resolve("sub/deep/d.txt"), "d");
        return src;
    }

    private static InputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * try-with-resources closes the download stream after it is read.
     */
    private static String read(String cloudPath) throws IOException {
        try (InputStream in = CLIENT.download(cloudPath)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void uploadFolderKeepsFolderNameOnlyUnderTrailingSlash() throws IOException {
        BlobContainerClient container = newContainerClient();
        String url = containerUrl(container.getBlobContainerName());
        Path src = localFolder();

        // A trailing slash keeps the local folder name, giving keep/src/...; without it the files
        // land directly under flat.
        CLIENT.upload(url + "keep/", src.toString());
        CLIENT.upload(url + "flat", src.toString());

        assertEquals(List.of("flat/a.txt", "flat/b.log", "flat/sub/c.txt", "flat/sub/deep/d.txt",
                "keep/src/a.txt", "keep/src/b.log", "keep/src/sub/c.txt", "keep/src/sub/deep/d.txt"),
                blobNames(container));
    }

    @Test
    void uploadFolderHonoursDepthAndLocalFilter() throws IOException {
        BlobContainerClient container = newContainerClient();
        String url = containerUrl(container.getBlobContainerName());
        Path src = localFolder();
        FileOperationOptions topOnly = new FileOperationOptions();
        // topOnly leaves out sub, oneLevel leaves out only sub/deep, and textOnly leaves out b.log
        // at every depth.
        topOnly.setIncludeSubFolder(false);
        FileOperationOptions oneLevel = new FileOperationOptions();
        oneLevel.setMaxSubFolderDepth(1);
        FileOperationOptions textOnly = new FileOperationOptions();
        textOnly.setLocalFileFilter(f -> f.getName().endsWith(".txt"));

        CLIENT.upload(url + "top", src.toString(), topOnly);
        CLIENT.upload(url + "one", src.toString(), oneLevel);
        CLIENT.upload(url + "txt", src.toString(), textOnly);

        assertEquals(List.of("one/a.txt", "one/b.log", "one/sub/c.txt", "top/a.txt", "top/b.log",
                "txt/a.txt", "txt/sub/c.txt", "txt/sub/deep/d.txt"), blobNames(container));
    }

    @Test
    void uploadOfMissingLocalPathFails() {
        // A local path that does not exist fails with the client's own exception type.
        assertThrows(AzureBlobClientException.class,
                () -> CLIENT.upload(newContainer() + "x.txt", tmp.resolve("missing").toString()));
    }

    @Test
    void uploadFromStreamWithAndWithoutTransferOptions() throws IOException {
        String url = newContainer();

        CLIENT.upload(url + "plain.txt", stream("plain"), null);
        // The 23-byte text is sent with these transfer options, and it must come back whole.
        CLIENT.upload(url + "chunked.txt", stream("chunked in small blocks"), new TransferOptions(4, 2));

        assertEquals("plain", read(url + "plain.txt"));
        assertEquals("chunked in small blocks", read(url + "chunked.txt"));
    }

    @Test
    void uploadFromStreamToFolderPathIsRejected() {
        AzureBlobClientException e = assertThrows(AzureBlobClientException.class,
                () -> CLIENT.upload(newContainer() + "folder/", stream("x"), null));
        assertEquals(AzureBlobClient.ERR_MESSAGE_UPLOAD_STREAM_TO_FOLDER, e.getMessage());
    }

    @Test
    void uploadBlockCreatesThenAppends() throws IOException {
        String path = newContainer() + "log.txt";

        // true creates the blob with the 4 bytes "one,", and false appends the 3 bytes "two".
        CLIENT.uploadBlock(path, stream("one,"), 4L, true);
        CLIENT.uploadBlock(path, stream("two"), 3L, false);

        assertEquals("one,two", read(path));
    }

    @Test
    void committedBlocksFollowTheIdListOrder() throws IOException {
        String path = newContainer() + "blocks.txt";

        CLIENT.putBlock(path, stream("first-"), 6L, "block-1");
        CLIENT.putBlock(path, stream("second-"), 7L, "block-2");
        // The content follows the order of the ID list, not the order of the putBlock calls.
        CLIENT.commitBlocks(path, List.of("block-2", "block-1"));

        assertEquals("second-first-", read(path));
    }

    @Test
    void downloadsToStreamInputStreamAndFile() throws IOException {
        String path = newContainer() + "data.txt";
        CLIENT.upload(path, stream("payload"), null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CLIENT.download(path, out);
        Path local = tmp.resolve("data.txt");
        CLIENT.download(path, local.toString());

        assertEquals("payload", out.toString(StandardCharsets.UTF_8));
        assertEquals("payload", read(path));
        assertEquals("payload", Files.readString(local));
    }

    @Test
    void downloadFolderRebuildsStructureWithFilterAndDepth() throws IOException {
        String url = newContainer();
        // No trailing slash, so the files land directly under dir/.
        CLIENT.upload(url + "dir", localFolder().toString());
        FileOperationOptions options = new FileOperationOptions();
        options.setMaxSubFolderDepth(1);
        options.setCloudFileFilter(new ICloudFileFilter() {
            @Override
            public boolean accept(ICloudFile file) {
                return file.getFileName().endsWith(".txt");
            }
        });

        Path all = tmp.resolve("all");
        // Downloading a folder, with or without a trailing slash, puts its contents straight into
        // the target without the folder name.
        CLIENT.download(url + "dir", all.toString());
        Path filtered = tmp.resolve("filtered");
        // The .txt filter drops b.log, and depth 1 drops sub/deep/d.txt.
        CLIENT.download(url + "dir/", filtered.toString(), options);
        // Uploaded before the root download, so only that download includes it.
        CLIENT.upload(url + "top.txt", stream("top"), null);
        Path root = tmp.resolve("root");
        CLIENT.download(url, root.toString());

        assertEquals(List.of("a.txt", "b.log", "sub/c.txt", "sub/deep/d.txt"), localFiles(all));
        assertEquals(List.of("a.txt", "sub/c.txt"), localFiles(filtered));
        assertEquals(List.of("dir/a.txt", "dir/b.log", "dir/sub/c.txt", "dir/sub/deep/d.txt", "top.txt"), localFiles(root));
    }

    private static List<String> localFiles(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            // relativize(...).toString() uses the platform's name separator, and the expected
            // lists are written with '/'.
            return files.filter(Files::isRegularFile).map(p -> root.relativize(p).toString())
                    .sorted().collect(Collectors.toList());
        }
    }
}
