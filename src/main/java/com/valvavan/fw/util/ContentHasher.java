package com.valvavan.fw.util;

import com.valvavan.util.HexUtils;
import com.valvavan.util.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import valvavan.hapi.ContentHash;

/**
 * Computes the content hash of a file: the SHA-256 of its bytes (32 bytes, like UpHash) as a
 * lower-case hex string. The file is memory-mapped unless slow mode is on, in which case it is
 * read through a stream buffer instead (for devices where mapping files misbehaves).
 */
public final class ContentHasher {

    private static final int BUFFER_SIZE = 64 * 1024;

    private static volatile boolean slowMode;

    private ContentHasher() {
    }

    public static void enableSlowMode() {
        slowMode = true;
    }

    public static ContentHash hashFile(File file) throws IOException {
        Preconditions.checkNotNull(file, "file");

        final MessageDigest digest = newDigest();
        final FileInputStream in = new FileInputStream(file);
        try {
            if (slowMode) {
                readInto(digest, in);
            } else {
                final FileChannel channel = in.getChannel();
                final long size = channel.size();
                for (long position = 0; position < size; position += Integer.MAX_VALUE) {
                    final MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position,
                            Math.min(Integer.MAX_VALUE, size - position));
                    digest.update(buffer);
                }
            }
        } finally {
            in.close();
        }
        return ContentHash.fromHexString(HexUtils.toHexString(digest.digest()));
    }

    private static void readInto(MessageDigest digest, InputStream in) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
