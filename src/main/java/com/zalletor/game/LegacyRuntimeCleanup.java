/*
 * Removes a fixed set of legacy runtime files from an application directory, deleting each one
 * only when its size and SHA-256 match a built-in inventory. The public clean checks the root and
 * returns an empty Result when none of the known top-level names exist. Otherwise it decodes the
 * inventory and passes it to the package-private clean, which can also take a Hook called between
 * steps. Each matching file is moved into a marked staging directory under the root, checked again
 * there, then deleted, and it is moved back if that check fails. Afterwards, emptied parent
 * directories and the staging directory are removed, and both clean methods are synchronized on
 * the class.
 */
package com.zalletor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public final class LegacyRuntimeCleanup {
    /**
     * One inventory row: a path relative to the root, the expected byte count and a lowercase hex
     * SHA-256. Rows that carry a source path and its digest describe compiled bytecode, and that
     * bytecode is deleted only while its source file also matches its own row.
     */
    static final class Entry {
        final String path;
        final long size;
        final String sha;
        final String source;
        final String sourceSha;

        Entry(String path, long size, String sha) {
            this(path, size, sha, null, null);
        }

        Entry(String path, long size, String sha, String source, String sourceSha) {
            this.path = path;
            this.size = size;
            this.sha = sha;
            this.source = source;
            this.sourceSha = sourceSha;
        }

        boolean pyc() { return source != null; }
    }

    /**
     * Counters filled in by clean. preservedCandidates counts files left in place or put back
     * because they no longer matched, and failures counts IOExceptions swallowed for single
     * entries or directories.
     */
    public static final class Result {
        public int deletedFiles;
        public int deletedDirectories;
        public long deletedBytes;
        public int recoveredFiles;
        public int preservedCandidates;
        public int failures;
        public long elapsedMillis;
    }

    /**
     * Called by the package-private clean at the stages beforeMove, afterMove and beforeDelete
     * with the final and staged paths, so a caller can change files between checks; the public
     * clean passes null.
     */
    interface Hook {
        void at(String stage, Path finalPath, Path stagePath) throws IOException;
    }

    /**
     * Staging directory created directly under the root; its presence alone is also enough to make
     * the public clean run.
     */
    private static final String STAGING = ".gh-legacy-runtime-v1-a58b48aa8b591cdc";
    /**
     * Limits on the size of one file, the number of rows, the sum of sizes, and the decoded
     * manifest length.
     */
    private static final int MAX_FILE = 512 * 1024;
    private static final int MAX_ENTRIES = 2048;
    private static final long MAX_TOTAL = 64L * 1024L * 1024L;
    private static final int MAX_MANIFEST = 256 * 1024;
    /**
     * Exact contents of the owner marker written into a new stage; ownedStage accepts a stage only
     * when its owner file matches these bytes in size and SHA-256.
     */
    private static final byte[] OWNER =
            ("zalletor-legacy-runtime-v1\n"
                    + "a58b48aa8b591cdc2a04ecbc0f9c24e8c41e2edd175f654d191e457a6a3e2ae0\n")
                    .getBytes(StandardCharsets.US_ASCII);
    /**
     * Every existence check, attribute read and open uses this option, so a symbolic link is
     * examined as itself and never as its target.
     */
    private static final LinkOption NOFOLLOW = LinkOption.NOFOLLOW_LINKS;

    private LegacyRuntimeCleanup() { }

    /**
     * Requires an absolute, already normalized root that is a real directory. Example: if only
     * root/lib exists, the full cleanup runs; if none of the seven names exist, the Result has
     * only elapsedMillis set and the inventory is never decoded.
     */
    public static synchronized Result clean(File root) throws IOException {
        long clock = System.nanoTime();
        if (root == null || !root.isAbsolute() || !root.toPath().equals(root.toPath().normalize())) {
            throw new IOException("legacy_root_missing");
        }
        Path path = root.toPath();
        directory(path);
        boolean present = false;
        for (String child : new String[]{
                "lib", "licenses", "native-protection", "images", "webkit",
                "THIRD_PARTY_NOTICES.txt", STAGING}) {
            if (present(path.resolve(child))) { present = true; break; }
        }
        if (!present) {
            Result empty = new Result();
            empty.elapsedMillis = (System.nanoTime() - clock) / 1_000_000L;
            return empty;
        }
        Result result = clean(root, inventory(), null);
        result.elapsedMillis = (System.nanoTime() - clock) / 1_000_000L;
        return result;
    }

    /**
     * SHA-256 must exist on every Java platform, so the checked exception is rethrown unchecked
     * instead of being declared.
     */
    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Produces lowercase hex, two characters per byte, high nibble first; byte 0xA7 gives "a7".
     * Lowercase matters because validate accepts only [0-9a-f] digests and every comparison uses
     * String.equals.
     */
    private static String hex(byte[] value) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            int unsigned = value[index] & 0xff;
            output[index * 2] = alphabet[unsigned >>> 4];
            output[index * 2 + 1] = alphabet[unsigned & 15];
        }
        return new String(output);
    }

    /**
     * Joins the Base64 chunks, gunzips them, and accepts the result only if its length and SHA-256
     * equal the constants below, so any change to the chunks must update both. Each line is
     * tab-separated: F, path, size, sha for a plain file, or P, path, size, sha, source, source
     * sha for bytecode.
     */
    static List<Entry> inventory() throws IOException {
        StringBuilder encoded = new StringBuilder();
        for (String part : LegacyRuntimeInventory.GZIP_BASE64) {
            encoded.append(part);
            // The length is checked after each append, so an oversized chunk list fails before any
            // decoding.
            if (encoded.length() > MAX_MANIFEST) throw new IOException("legacy_inventory_limit");
        }
        byte[] packed;
        try { packed = Base64.getDecoder().decode(encoded.toString()); }
        catch (IllegalArgumentException exception) { throw new IOException("legacy_inventory_encoding"); }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            byte[] buffer = new byte[8192];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) break;
                // Caps the decompressed output, so highly compressed input cannot grow the buffer
                // past MAX_MANIFEST.
                if (output.size() + count > MAX_MANIFEST) throw new IOException("legacy_inventory_limit");
                output.write(buffer, 0, count);
            }
        }
        byte[] bytes = output.toByteArray();
        if (bytes.length != 175220
                || !hex(digest().digest(bytes))
                .equals("a58b48aa8b591cdc2a04ecbc0f9c24e8c41e2edd175f654d191e457a6a3e2ae0")) {
            throw new IOException("legacy_inventory_hash");
        }
        List<Entry> entries = new ArrayList<>();
        // split drops trailing empty strings, so a final newline adds no row; a blank line in the
        // middle has one field and is rejected.
        for (String line : new String(bytes, StandardCharsets.US_ASCII).split("\n")) {
            // The limit of -1 keeps empty trailing fields, so a row with a blank last column still
            // has the right width and then fails the digest check.
            String[] field = line.split("\t", -1);
            try {
                if (field.length == 4 && field[0].equals("F")) {
                    entries.add(new Entry(field[1], Long.parseLong(field[2]), field[3]));
                } else if (field.length == 6 && field[0].equals("P")) {
                    entries.add(new Entry(field[1], Long.parseLong(field[2]), field[3], field[4], field[5]));
                } else {
                    throw new IOException("legacy_inventory_row");
                }
            } catch (NumberFormatException exception) {
                throw new IOException("legacy_inventory_size");
            }
        }
        if (entries.size() != 1163) {
            throw new IOException("legacy_inventory_count");
        }
        validate(entries);
        return entries;
    }

    /**
     * Accepts only paths of at most 240 characters from a restricted character set, under lib/,
     * licenses/ or native-protection/, or one of five named files, with no empty, . or .. segment.
     * Example: lib/a//b fails on its empty segment and lib/../x on its .. segment, although both
     * start with lib/.
     */
    private static boolean scoped(String path) {
        if (path == null || path.length() > 240 || !path.matches("[A-Za-z0-9_./-]+")) return false;
        if (!(path.startsWith("lib/") || path.startsWith("licenses/")
                || path.startsWith("native-protection/") || path.equals("THIRD_PARTY_NOTICES.txt")
                || path.equals("images/clock_font.png")
                || path.equals("images/android-logo-mask.png")
                || path.equals("images/android-logo-shine.png")
                || path.equals("webkit/android-weberror.png"))) return false;
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    /**
     * The first pass checks each row and rejects duplicate paths through the map. The second pass
     * needs the complete map because a bytecode row may come before its source. Naming example:
     * source lib/pkg/mod.py requires the path lib/pkg/__pycache__/mod.cpython-314.pyc.
     */
    private static void validate(List<Entry> entries) throws IOException {
        if (entries.isEmpty() || entries.size() > MAX_ENTRIES) throw new IOException("legacy_inventory_count");
        Map<String, Entry> map = new HashMap<>();
        long total = 0;
        for (Entry entry : entries) {
            if (!scoped(entry.path) || entry.size < 0 || entry.size > MAX_FILE
                    || entry.sha == null || !entry.sha.matches("[0-9a-f]{64}")
                    || map.put(entry.path, entry) != null) {
                throw new IOException("legacy_inventory_entry");
            }
            total += entry.size;
            // With at most 2048 rows of at most 512 KiB each, this running sum cannot overflow a
            // long.
            if (total > MAX_TOTAL) throw new IOException("legacy_inventory_total");
            if (entry.pyc()) {
                // Bytecode must hold at least the 16-byte header that matches reads before
                // hashing.
                if (!entry.path.startsWith("lib/") || entry.size < 16 || !scoped(entry.source)
                        || !entry.source.endsWith(".py")
                        || !entry.path.equals(entry.source.substring(0, entry.source.lastIndexOf('/') + 1)
                        + "__pycache__/"
                        + entry.source.substring(entry.source.lastIndexOf('/') + 1,
                        entry.source.length() - 3) + ".cpython-314.pyc")) {
                    throw new IOException("legacy_inventory_pyc");
                }
            }
        }
        for (Entry entry : entries) {
            if (entry.pyc()) {
                Entry source = map.get(entry.source);
                // The source row must be a plain file whose expected digest equals the one
                // recorded with the bytecode.
                if (source == null || source.pyc() || !source.sha.equals(entry.sourceSha)) {
                    throw new IOException("legacy_inventory_source");
                }
            }
        }
    }

    /**
     * Returns true for a dangling link too, because the link itself exists.
     */
    private static boolean present(Path path) {
        return Files.exists(path, NOFOLLOW);
    }

    private static BasicFileAttributes attributes(Path path) throws IOException {
        return Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW);
    }

    /**
     * Detects a file that was replaced or rewritten between two reads. A null fileKey always
     * counts as different, so filesystems without file keys never pass.
     */
    private static boolean same(BasicFileAttributes left, BasicFileAttributes right) {
        return left.fileKey() != null && left.fileKey().equals(right.fileKey())
                && left.size() == right.size()
                && left.lastModifiedTime().equals(right.lastModifiedTime());
    }

    /**
     * Rejects links, non-directories, filesystems without file keys, and any path whose real path
     * differs, which catches a link in an ancestor.
     */
    private static void directory(Path path) throws IOException {
        BasicFileAttributes metadata = attributes(path);
        if (!metadata.isDirectory() || metadata.isSymbolicLink()
                || metadata.fileKey() == null || !path.equals(path.toRealPath())) {
            throw new IOException("legacy_directory_unsafe");
        }
    }

    /**
     * Checks the root and every directory between it and path, excluding path itself, on each
     * call, so a directory swapped for a link between steps is caught. The loop stops at root,
     * which startsWith guarantees is an ancestor.
     */
    private static void parents(Path root, Path path) throws IOException {
        directory(root);
        if (!path.startsWith(root) || path.equals(root)) throw new IOException("legacy_path_outside_root");
        for (Path parent = path.getParent(); !parent.equals(root); parent = parent.getParent()) {
            directory(parent);
        }
    }

    /**
     * Returns false instead of throwing when the file is not a regular file, has the wrong size or
     * digest, or changed identity, size or modification time while it was hashed. For bytecode the
     * size counts the header but the digest does not: a 1000-byte file is hashed over its last 984
     * bytes.
     */
    private static boolean matches(Path root, Path path, Entry entry) throws IOException {
        parents(root, path);
        BasicFileAttributes before = attributes(path);
        if (!before.isRegularFile() || before.isSymbolicLink() || before.fileKey() == null
                || before.size() != entry.size || !path.equals(path.toRealPath())) {
            return false;
        }
        MessageDigest hash = digest();
        long payload = 0;
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ, NOFOLLOW)) {
            if (entry.pyc()) {
                // CPython bytecode magic with zero flags; the hash covers only what follows the 16-byte header
                ByteBuffer header = ByteBuffer.allocate(16);
                while (header.hasRemaining()) if (channel.read(header) < 0) return false;
                byte[] value = header.array();
                if ((value[0] & 255) != 0x2b || (value[1] & 255) != 0x0e
                        || (value[2] & 255) != 0x0d || (value[3] & 255) != 0x0a
                        || value[4] != 0 || value[5] != 0 || value[6] != 0 || value[7] != 0) return false;
                payload = 16;
            }
            ByteBuffer output = ByteBuffer.allocate(16 * 1024);
            while (true) {
                int count = channel.read(output);
                if (count == -1) break;
                payload += count;
                // Stops early if the file grew past the expected size while it was being read.
                if (payload > entry.size) return false;
                hash.update(output.array(), 0, count);
                ((Buffer) output).clear();
            }
        }
        // A file that shrank during reading is rejected here.
        if (payload != entry.size) return false;
        // The parents are checked again after hashing, because the path could have been redirected
        // in the meantime.
        parents(root, path);
        BasicFileAttributes after = attributes(path);
        return same(before, after) && hex(hash.digest()).equals(entry.sha);
    }

    private static boolean sourceMatches(Path root, Entry entry, Map<String, Entry> byPath)
            throws IOException {
        // A plain file passes at once. byPath always holds the source, because validate checked
        // that it exists.
        return !entry.pyc() || matches(root, root.resolve(entry.source), byPath.get(entry.source));
    }

    private static void ownedStage(Path root, Path stage) throws IOException {
        parents(root, stage);
        directory(stage);
        // Only the size and digest of this entry are used; its path string is never resolved.
        Entry owner = new Entry("lib/owner", OWNER.length, hex(digest().digest(OWNER)));
        if (!matches(root, stage.resolve("owner"), owner)) throw new IOException("legacy_stage_unowned");
    }

    /**
     * Creates the stage and its owner file when they are absent. If a concurrent creator wins,
     * createDirectory throws, and the existing stage must then already be owned. CREATE_NEW keeps
     * an existing owner file from being overwritten.
     */
    private static void ensureStage(Path root, Path stage) throws IOException {
        if (!present(stage)) {
            parents(root, stage);
            try { Files.createDirectory(stage); }
            catch (FileAlreadyExistsException exception) { ownedStage(root, stage); return; }
            directory(stage);
            Files.write(stage.resolve("owner"), OWNER,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        }
        ownedStage(root, stage);
    }

    /**
     * A staged file that cannot go back because its place is taken stays in the stage, which later
     * stops all directory removal. Its caller counts it as preserved.
     */
    private static void restore(Path root, Path staged, Path target, Result result) throws IOException {
        parents(root, staged);
        parents(root, target);
        if (present(target)) return;
        // Without REPLACE_EXISTING, the move fails if the target appeared after the check, and the
        // caller counts that as a failure.
        Files.move(staged, target);
        result.recoveredFiles++;
    }

    /**
     * Staged names come from the sorted index, so the fourth entry stages as 3.staged. Leftovers
     * from an interrupted run pair with the right entry only when the same inventory is used
     * again.
     */
    static synchronized Result clean(File original, List<Entry> sourceEntries, Hook hook)
            throws IOException {
        validate(sourceEntries);
        if (original == null || !original.isAbsolute()) throw new IOException("legacy_root_missing");
        Path root = original.toPath();
        if (!root.equals(root.normalize())) throw new IOException("legacy_root_unnormalized");
        directory(root);
        BasicFileAttributes rootMetadata = attributes(root);
        List<Entry> entries = new ArrayList<>(sourceEntries);
        // false sorts before true, so bytecode rows come first, and each one is removed while the
        // source it depends on is still in place.
        Collections.sort(entries, Comparator.comparing((Entry entry) -> !entry.pyc())
                .thenComparing(entry -> entry.path));
        Map<String, Entry> byPath = new HashMap<>();
        for (Entry entry : entries) byPath.put(entry.path, entry);
        Result result = new Result();
        Path stage = root.resolve(STAGING);
        // An existing stage is reused only if its owner marker matches; otherwise the whole run
        // aborts.
        if (present(stage)) ownedStage(root, stage);
        Set<Path> directories = new HashSet<>();
        for (int index = 0; index < entries.size(); index++) {
            Entry entry = entries.get(index);
            Path target = root.resolve(entry.path);
            Path staged = stage.resolve(index + ".staged");
            // Every ancestor below the root is remembered, even for missing or kept files, as a
            // candidate for the empty-directory sweep.
            for (Path parent = target.getParent(); !parent.equals(root); parent = parent.getParent()) {
                directories.add(parent);
            }
            // The root's file key is compared for every entry, so a root replaced during the run
            // aborts it instead of acting inside another directory.
            if (!rootMetadata.fileKey().equals(attributes(root).fileKey())) {
                throw new IOException("legacy_root_changed");
            }
            try {
                // a file left in the stage by an interrupted run is either finished off or put back
                if (present(staged)) {
                    ownedStage(root, stage);
                    if (matches(root, staged, entry) && sourceMatches(root, entry, byPath)) {
                        Files.delete(staged);
                        result.deletedFiles++;
                        result.deletedBytes += entry.size;
                    } else {
                        restore(root, staged, target, result);
                        result.preservedCandidates++;
                    }
                }
                if (!present(target)) continue;
                if (!matches(root, target, entry) || !sourceMatches(root, entry, byPath)) {
                    result.preservedCandidates++;
                    continue;
                }
                ensureStage(root, stage);
                // Attributes are taken before the hook runs, so a change made at beforeMove is
                // caught by same.
                BasicFileAttributes beforeMove = attributes(target);
                if (hook != null) hook.at("beforeMove", target, staged);
                parents(root, target);
                ownedStage(root, stage);
                if (!same(beforeMove, attributes(target)) || !matches(root, target, entry)) {
                    result.preservedCandidates++;
                    continue;
                }
                // Without REPLACE_EXISTING, the move fails if the staged name is already taken.
                Files.move(target, staged);
                if (hook != null) hook.at("afterMove", target, staged);
                ownedStage(root, stage);
                // After the move, the staged file must keep the same identity and content;
                // otherwise it goes back.
                if (!same(beforeMove, attributes(staged))
                        || !matches(root, staged, entry)
                        || !sourceMatches(root, entry, byPath)) {
                    restore(root, staged, target, result);
                    result.preservedCandidates++;
                    continue;
                }
                if (hook != null) hook.at("beforeDelete", target, staged);
                ownedStage(root, stage);
                if (!same(beforeMove, attributes(staged)) || !matches(root, staged, entry)) {
                    restore(root, staged, target, result);
                    result.preservedCandidates++;
                    continue;
                }
                Files.delete(staged);
                result.deletedFiles++;
                result.deletedBytes += entry.size;
            } catch (IOException exception) {
                result.failures++;
            }
        }
        List<Path> paths = new ArrayList<>(directories);
        // The deepest directories come first, so a child is removed before its parent is tried.
        Collections.sort(paths, Comparator.comparingInt(Path::getNameCount).reversed());
        // If anything besides the owner file is left in the stage, such as a file restore could
        // not put back, no directory is removed.
        boolean userDataInside = false;
        if (present(stage)) {
            ownedStage(root, stage);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(stage)) {
                for (Path child : stream) {
                    if (!child.getFileName().toString().equals("owner")) {
                        userDataInside = true;
                        break;
                    }
                }
            }
        }
        for (Path directory : paths) {
            if (userDataInside || !present(directory)) continue;
            if (!rootMetadata.fileKey().equals(attributes(root).fileKey())) {
                throw new IOException("legacy_root_changed");
            }
            try {
                parents(root, directory);
                directory(directory);
                Files.delete(directory);
                result.deletedDirectories++;
            } catch (DirectoryNotEmptyException ignored) {
            } catch (IOException exception) {
                result.failures++;
            }
        }
        // The marker and the stage are removed only when the marker is the stage's only child.
        if (present(stage)) {
            try {
                ownedStage(root, stage);
                boolean owned = true;
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(stage)) {
                    int seen = 0;
                    for (Path child : stream) {
                        seen++;
                        if (seen > MAX_ENTRIES + 1 || !child.getFileName().toString().equals("owner")) {
                            owned = false;
                            break;
                        }
                    }
                }
                if (owned) {
                    Files.delete(stage.resolve("owner"));
                    Files.delete(stage);
                }
            } catch (IOException exception) {
                result.failures++;
            }
        }
        return result;
    }
}
