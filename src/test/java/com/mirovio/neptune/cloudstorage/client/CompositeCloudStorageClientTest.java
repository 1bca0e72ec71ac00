package com.mirovio.neptune.cloudstorage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompositeCloudStorageClientTest extends EmulatorTestSupport {

    @TempDir
    Path tmp;

    @Test
    void uploadAndDownloadRoundTripsALocalFile() throws IOException {
        String cloudPath = newContainer() + "docs/hello.txt";
        Path local = writeFile(tmp.resolve("hello.txt"), "hello azure");

        CLIENT.upload(cloudPath, local.toString());
        Path back = tmp.resolve("back.txt");
        CLIENT.download(cloudPath, back.toString());

        assertEquals("hello azure", Files.readString(back));
    }
}
