package com.mirovio.neptune.common.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * CRC32 checksums of streams, as 8 lowercase hex digits.
 */
public class CRC32Utils {

    private CRC32Utils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * CRC32 of the first size bytes of the stream.
     */
    public static String crc32(InputStream inputStream, long size) throws IOException {
        CRC32 crc32 = new CRC32();
        ByteStreams.exhaust(new CheckedInputStream(ByteStreams.limit(inputStream, size), crc32));
        return String.format("%08x", crc32.getValue());
    }
}
