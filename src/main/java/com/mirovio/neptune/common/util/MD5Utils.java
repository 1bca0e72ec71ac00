package com.mirovio.neptune.common.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digests of streams, as 32 lowercase hex digits.
 */
public class MD5Utils {

    private MD5Utils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * MD5 of the first size * percent / 100 bytes of the stream.
     */
    public static String md5(InputStream inputStream, long size, int percent) throws IOException {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        ByteStreams.exhaust(new DigestInputStream(ByteStreams.limit(inputStream, size * percent / 100), messageDigest));
        return HexFormat.of().formatHex(messageDigest.digest());
    }

    /**
     * MD5 of the first length bytes of the stream.
     */
    public static String md5(InputStream inputStream, long length) throws IOException {
        return md5(inputStream, length, 100);
    }
}
