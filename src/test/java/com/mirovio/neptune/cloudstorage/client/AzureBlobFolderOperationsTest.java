/*
 * Emulator tests for copy, move, delete and list on blob "folders", meaning name prefixes. Before
 * each test a new container gets five blobs at depths 0 to 3 below the root, and each blob holds
 * its own name as content, so reading a copy shows which source it came from. The tests compare
 * results by blob name. They show that a trailing slash on the target keeps the source folder
 * name, that maxSubFolderDepth counts levels below the source folder, and that a missing prefix is
 * a no-op.
 */
package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AzureBlobFolderOperationsTest extends EmulatorTestSupport {

    private BlobContainerClient container;
    private String url;

    @BeforeEach
    void createBlobs() {
        container = newContainerClient();
        url = containerUrl(container.getBlobContainerName());
        // Depth below the root: top.txt is 0, dir/a.txt and dir/b.log are 1, dir/sub/c.txt is 2
        // and dir/sub/deep/d.txt is 3.
        for (String name : List.of("top.txt", "dir/a.txt", "dir/b.log", "dir/sub/c.txt", "dir/sub/deep/d.txt")) {
            CLIENT.upload(url + name, new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)), null);
        }
    }

    private static FileOperationOptions options(boolean includeSubFolder, int maxDepth) {
        FileOperationOptions options = new FileOperationOptions();
        options.setIncludeSubFolder(includeSubFolder);
        options.setMaxSubFolderDepth(maxDepth);
        return options;
    }

    /**
     * Uses the container's own listing as the reference for what CLIENT should return.
     */
    private List<String> namesUnder(String prefix) {
        return blobNames(container).stream().filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void copiesBlobAndFolderWithinTheAccount() {
        BlobContainerClient target = newContainerClient();
        String targetUrl = containerUrl(target.getBlobContainerName());

        CLIENT.copy(url + "top.txt", url + "copy.txt");
        // The target ends in a slash, so the folder name "dir" is kept, giving keep/dir/...
        CLIENT.copy(url + "dir", targetUrl + "keep/");
        // With no sub folders and a target without a slash, only the direct children of dir/sub
        // land straight under flat, so deep/d.txt is left out.
        CLIENT.copy(url + "dir/sub", targetUrl + "flat", options(false, 0));

        assertEquals("top.txt", container.getBlobClient("copy.txt").downloadContent().toString());
        assertEquals(List.of("flat/c.txt", "keep/dir/a.txt", "keep/dir/b.log", "keep/dir/sub/c.txt",
                "keep/dir/sub/deep/d.txt"), blobNames(target));
        assertEquals("dir/sub/c.txt", target.getBlobClient("flat/c.txt").downloadContent().toString());

        BlobContainerClient whole = newContainerClient();
        // Copying a whole container to another must reproduce every name.
        CLIENT.copy(url, containerUrl(whole.getBlobContainerName()));
        assertEquals(blobNames(container), blobNames(whole));
    }

    @Test
    void copiesFromSourceUrlCarryingItsOwnSas() {
        String sas = container.getBlobClient("top.txt").generateSas(new BlobServiceSasSignatureValues(
                OffsetDateTime.now().plusHours(1), new BlobSasPermission().setReadPermission(true)));

        // The source carries its own read SAS after the '?'.
        CLIENT.copy(url + "top.txt?" + sas, url + "from-sas.txt");

        assertEquals("top.txt", container.getBlobClient("from-sas.txt").downloadContent().toString());
    }

    @Test
    void movesBlobAndFolder() {
        CLIENT.move(url + "top.txt", url + "moved.txt");
        // The trailing slash keeps "sub", so the blobs become moved/sub/..., and the originals are
        // gone.
        CLIENT.move(url + "dir/sub", url + "moved/");

        assertEquals(List.of("dir/a.txt", "dir/b.log", "moved.txt", "moved/sub/c.txt", "moved/sub/deep/d.txt"),
                blobNames(container));
        assertEquals("dir/sub/deep/d.txt", container.getBlobClient("moved/sub/deep/d.txt").downloadContent().toString());
    }

    @Test
    void deletesBlobAndFolderWithinDepth() {
        CLIENT.delete(url + "top.txt");
        // Depth 1 reaches dir/a.txt, dir/b.log and dir/sub/c.txt but not dir/sub/deep/d.txt, which
        // is two levels below dir.
        CLIENT.delete(url + "dir", options(true, 1));
        assertEquals(List.of("dir/sub/deep/d.txt"), blobNames(container));

        // Default options then remove the deeper blob that depth 1 left behind.
        CLIENT.delete(url + "dir/");
        assertEquals(List.of(), blobNames(container));
    }

    @Test
    void listsWithDepthAndFilter() {
        FileOperationOptions logs = new FileOperationOptions();
        logs.setCloudFileFilter(new ICloudFileFilter() {
            @Override
            public boolean accept(ICloudFile file) {
                return file.getFileName().endsWith(".log");
            }
        });

        assertEquals(namesUnder("dir/"), CLIENT.listFileName(url + "dir"));
        // With sub folders excluded, the depth of 5 has no effect.
        assertEquals(List.of("dir/a.txt", "dir/b.log"), CLIENT.listFileName(url + "dir/", options(false, 5)));
        // Depth 1 adds dir/sub/c.txt but not deep/d.txt.
        assertEquals(List.of("dir/a.txt", "dir/b.log", "dir/sub/c.txt"), CLIENT.listFileName(url + "dir", options(true, 1)));
        List<ICloudFile> files = CLIENT.list(url + "dir", logs);
        assertEquals(1, files.size());
        // getFileName is the last segment, while getRelativeFilePath keeps the path from the
        // container root.
        assertEquals("b.log", files.get(0).getFileName());
        assertEquals("dir/b.log", files.get(0).getRelativeFilePath());
    }

    @Test
    void negativeDepthWithSubFoldersIsRejected() {
        // A depth of -1 with sub folders included is rejected rather than read as unlimited.
        assertThrows(IllegalArgumentException.class, () -> CLIENT.list(url + "dir", options(true, -1)));
    }

    @Test
    void listsAtContainerRootWithAndWithoutTrailingSlash() {
        String root = url.substring(0, url.length() - 1);

        // At the container root with no sub folders, only top.txt is returned.
        assertEquals(List.of("top.txt"), CLIENT.listFileName(url, options(false, 0)));
        // Depth 1 at the root adds the children of dir/ but nothing below dir/sub/.
        assertEquals(List.of("dir/a.txt", "dir/b.log", "top.txt"), CLIENT.listFileName(root, options(true, 1)));
        // list is sorted before comparing, because the test does not rely on the order of its
        // results.
        assertEquals(blobNames(container), CLIENT.list(root).stream()
                .map(ICloudFile::getRelativeFilePath).sorted().collect(Collectors.toList()));
    }

    @Test
    void missingFolderCopiesAndDeletesNothing() {
        // A prefix that matches nothing makes both copy and delete do nothing and throw nothing,
        // so all five blobs remain.
        CLIENT.copy(url + "nothing", url + "target/");
        CLIENT.delete(url + "nothing");
        assertFalse(blobNames(container).stream().anyMatch(n -> n.startsWith("target/")));
        assertEquals(5, blobNames(container).size());
    }
}
