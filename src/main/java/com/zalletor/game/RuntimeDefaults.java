/*
 * Prepares a game data root: it checks that the root is an absolute, normalized, real directory,
 * makes sure a "mark" subdirectory exists, and writes locale.cfg once from a caller-supplied
 * source. The source's bytes must equal LOCALE exactly before anything is written. prepare is
 * synchronized on the class and returns true only when this call created the file.
 */
package com.zalletor.game;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

final class RuntimeDefaults {
    /**
     * Opened once per prepare call that has to write locale.cfg; prepare closes the stream itself.
     */
    interface Source {
        InputStream open() throws IOException;
    }

    private static final byte[] LOCALE = "10002 1254 tr".getBytes(StandardCharsets.US_ASCII);

    private RuntimeDefaults() {
    }

    private static boolean exists(Path path) {
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * toRealPath follows links and throws IOException if the path is missing, so a link in any
     * parent component or a missing directory also fails.
     */
    private static void directory(Path path) throws IOException {
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)
                || !path.toRealPath().equals(path)) {
            throw new IOException("Oyun veri dizini guvenli degil");
        }
    }

    /**
     * The directory may have been created here, created by another writer, or already existed; in
     * every case it must then pass the directory check.
     */
    private static void ensureStateDirectory(Path parent, String name) throws IOException {
        Path path = parent.resolve(name);
        if (!exists(path)) {
            try {
                Files.createDirectory(path);
            } catch (FileAlreadyExistsException ignored) {
                // Created concurrently; the validation below decides.
            }
        }
        directory(path);
    }

    private static void regularValidated(Path path) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)
                || !path.toRealPath().equals(path)) {
            throw new IOException("Mevcut dil dosyasi guvenli degil");
        }
    }

    /**
     * Throws for null arguments, a relative or non-normalized root, a failed directory check,
     * source content that does not match, or a write error. Returns false when locale.cfg already
     * existed or another writer created it first.
     */
    static synchronized boolean prepare(File root, Source defaults) throws IOException {
        if (root == null || defaults == null || !root.isAbsolute()) {
            throw new IOException("Oyun veri koku eksik");
        }
        Path path = root.toPath();
        Path normalized = path.normalize();
        // For example, "/a/b/../c" normalizes to "/a/c" and is rejected rather than silently used.
        if (!normalized.equals(path)) {
            throw new IOException("Oyun veri koku normal degil");
        }
        directory(normalized);
        ensureStateDirectory(normalized, "mark");

        Path locale = normalized.resolve("locale.cfg");
        // An existing file is never read or compared; it only has to pass the regular-file check.
        if (exists(locale)) {
            regularValidated(locale);
            return false;
        }
        // The spare byte exposes an overlong source: LOCALE is 13 bytes, so a source of 14 or more
        // bytes fills total to 14 and fails the length check below.
        byte[] buffer = new byte[LOCALE.length + 1];
        int total = 0;
        try (InputStream input = defaults.open()) {
            if (input == null) {
                throw new IOException("Ilk dil varsayilani eksik");
            }
            while (total < buffer.length) {
                int count = input.read(buffer, total, buffer.length - total);
                if (count < 0) {
                    break;
                }
                // A zero-length read is not taken as end of stream; a single-byte read either
                // makes progress or returns -1.
                if (count == 0) {
                    int next = input.read();
                    if (next < 0) {
                        break;
                    }
                    buffer[total++] = (byte) next;
                } else {
                    total += count;
                }
            }
        }
        if (total != LOCALE.length || !Arrays.equals(Arrays.copyOf(buffer, total), LOCALE)) {
            throw new IOException("Ilk dil varsayilani dogrulanamadi");
        }
        // CREATE_NEW fails if the file already exists, so concurrent writers cannot both write it;
        // the writer that loses falls into the catch.
        try (FileChannel channel = FileChannel.open(locale, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE)) {
            ByteBuffer output = ByteBuffer.wrap(LOCALE);
            // A channel write may take fewer bytes than remain, so it repeats until the buffer is
            // empty.
            while (output.hasRemaining()) {
                channel.write(output);
            }
            channel.force(true);
        } catch (FileAlreadyExistsException concurrent) {
            regularValidated(locale);
            return false;
        }
        regularValidated(locale);
        return true;
    }
}
