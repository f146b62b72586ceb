/*
 * Moves one small music-state file from BGM under a data root to config/music_lastplay.cfg, then
 * deletes the old file and, if nothing else remains, the BGM directory. Each directory is captured
 * by file key and re-checked before every step that creates, reads or deletes, so a directory
 * swapped or turned into a symbolic link between steps stops the run. The old file is deleted only
 * after both copies read back byte-identical. Any error ends the run and is counted in the Result
 * prepare returns; an optional Hook runs at fixed stages and may throw to abort.
 */
package com.zalletor.game;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;

final class MusicStateDefaults
{
    /**
     * Counters for one prepare call; preserved counts each case where something was left in place,
     * including every failure.
     */
    static final class Result
    {
        int migratedFiles;
        long copiedBytes;
        int removedFiles;
        int removedDirectories;
        int preserved;
        int failures;
    }

    /**
     * Called at "beforeCreate", "beforeRemove" and "beforeDirectoryRemove"; an IOException it
     * throws aborts the migration and is counted as a failure.
     */
    interface Hook
    {
        void at(String stage,
                Path source,
                Path destination) throws IOException;
    }

    /**
     * Larger files are refused as the wrong type, which also keeps the int cast and buffer
     * allocation in read small.
     */
    private static final int MAX_BYTES = 4096;
    private static final LinkOption NOFOLLOW =
        LinkOption.NOFOLLOW_LINKS;

    private MusicStateDefaults()
    {
    }

    /**
     * NOFOLLOW_LINKS makes a symbolic link report its own attributes, so callers can refuse it
     * rather than act on its target.
     */
    private static BasicFileAttributes attributes(Path path)
        throws IOException
    {
        return Files.readAttributes(
            path, BasicFileAttributes.class, NOFOLLOW);
    }

    /**
     * Only a missing path yields null; any other I/O error still propagates.
     */
    private static BasicFileAttributes optional(Path path)
        throws IOException
    {
        try
        {
            return attributes(path);
        }
        catch (NoSuchFileException missing)
        {
            return null;
        }
    }

    private static BasicFileAttributes directory(Path path)
        throws IOException
    {
        BasicFileAttributes attributes = attributes(path);
        // toRealPath resolves every link, so a mismatch means some path component is a link or the
        // path is not canonical. A null fileKey is refused because sameDirectory needs it for
        // identity checks.
        if (!attributes.isDirectory() ||
            attributes.isSymbolicLink() ||
            attributes.fileKey() == null ||
            !path.toRealPath().equals(path))
        {
            throw new IOException("music_directory");
        }
        return attributes;
    }

    private static void sameDirectory(
        Path path, BasicFileAttributes expected) throws IOException
    {
        // Comparing file keys detects a directory deleted and recreated, or replaced, at the same
        // path since its snapshot was taken.
        if (!expected.fileKey().equals(directory(path).fileKey()))
            throw new IOException("music_directory_changed");
    }

    private static boolean sameFile(
        BasicFileAttributes before, BasicFileAttributes after)
    {
        // The file counts as unchanged only if identity, type, size and modification time all
        // match the earlier snapshot.
        return before.fileKey() != null &&
            before.fileKey().equals(after.fileKey()) &&
            after.isRegularFile() &&
            !after.isSymbolicLink() &&
            before.size() == after.size() &&
            before.lastModifiedTime().equals(
                after.lastModifiedTime());
    }

    private static byte[] read(
        Path path, BasicFileAttributes before) throws IOException
    {
        if (!before.isRegularFile() ||
            before.isSymbolicLink() ||
            before.fileKey() == null ||
            before.size() < 0 ||
            before.size() > MAX_BYTES ||
            !path.toRealPath().equals(path))
        {
            throw new IOException("music_state_type");
        }
        // One spare byte lets growth show up: for a 10-byte file the buffer holds 11, and if all
        // 11 fill, position 11 fails the size check below.
        ByteBuffer buffer =
            ByteBuffer.allocate((int) before.size() + 1);
        try (FileChannel channel = FileChannel.open(
            path, StandardOpenOption.READ, NOFOLLOW))
        {
            while (buffer.hasRemaining())
            {
                int count = channel.read(buffer);
                if (count < 0) break;
                // A zero-byte read with room left would otherwise loop forever, so it is treated
                // as an error.
                if (count == 0)
                    throw new IOException("music_state_read");
            }
        }
        // Attributes are read again after the read to catch a file modified or replaced meanwhile.
        if (buffer.position() != before.size() ||
            !sameFile(before, attributes(path)))
        {
            throw new IOException("music_state_changed");
        }
        return Arrays.copyOf(
            buffer.array(), buffer.position());
    }

    static synchronized Result prepare(File dataRoot)
    {
        return prepare(dataRoot, null);
    }

    /**
     * Synchronized on the class so two migrations in one process never interleave. Every exception
     * is caught and counted; steps finished before it, such as creating config, stay done.
     */
    static synchronized Result prepare(File dataRoot, Hook hook)
    {
        Result result = new Result();
        try
        {
            migrate(dataRoot, result, hook);
        }
        catch (IOException | RuntimeException unavailable)
        {
            result.failures++;
            result.preserved++;
        }
        return result;
    }

    private static void migrate(
        File dataRoot, Result result, Hook hook) throws IOException
    {
        // The root must be absolute and already normalized; for example /a/b/../c is refused
        // because normalize yields /a/c.
        if (dataRoot == null ||
            !dataRoot.isAbsolute() ||
            !dataRoot.toPath().equals(
                dataRoot.toPath().normalize()))
        {
            throw new IOException("music_root");
        }
        Path root = dataRoot.toPath();
        BasicFileAttributes rootBefore = directory(root);
        Path oldDirectory = root.resolve("BGM");
        // No BGM entry means nothing to migrate, and every counter stays zero.
        if (optional(oldDirectory) == null) return;
        BasicFileAttributes oldDirectoryBefore =
            directory(oldDirectory);
        Path oldPath = oldDirectory.resolve("lastplay.inf");
        BasicFileAttributes oldBefore = optional(oldPath);
        // Without the old file the copy is skipped and only the empty-directory cleanup runs.
        if (oldBefore != null)
        {
            // The source is read in full before config is touched, so a refused source leaves no
            // new directory behind.
            byte[] bytes = read(oldPath, oldBefore);
            Path newDirectory = root.resolve("config");
            sameDirectory(root, rootBefore);
            sameDirectory(oldDirectory, oldDirectoryBefore);
            if (optional(newDirectory) == null)
            {
                try
                {
                    // Another process creating config at the same moment is tolerated; directory()
                    // then checks whatever is there.
                    Files.createDirectory(newDirectory);
                }
                catch (FileAlreadyExistsException raced)
                {
                }
            }
            BasicFileAttributes configBefore =
                directory(newDirectory);
            Path newPath =
                newDirectory.resolve("music_lastplay.cfg");
            if (hook != null)
                hook.at("beforeCreate", oldPath, newPath);
            sameDirectory(root, rootBefore);
            sameDirectory(oldDirectory, oldDirectoryBefore);
            sameDirectory(newDirectory, configBefore);
            // CREATE_NEW never overwrites an existing target, and with NOFOLLOW_LINKS a link
            // placed at that name is refused too.
            try (FileChannel channel = FileChannel.open(
                newPath,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                NOFOLLOW))
            {
                ByteBuffer output = ByteBuffer.wrap(bytes);
                while (output.hasRemaining())
                {
                    if (channel.write(output) <= 0)
                        throw new IOException("music_state_write");
                }
                // Data is forced to storage before the old copy can be deleted, so the state never
                // exists only in unflushed buffers.
                channel.force(true);
                result.migratedFiles++;
                result.copiedBytes += bytes.length;
            }
            catch (FileAlreadyExistsException occupied)
            {
                /* Hedef dosya zaten var; icerigi asagida eskisiyle
                 * karsilastirilir. */
            }
            if (hook != null)
                hook.at("beforeRemove", oldPath, newPath);
            sameDirectory(root, rootBefore);
            sameDirectory(oldDirectory, oldDirectoryBefore);
            sameDirectory(newDirectory, configBefore);
            // The old file is read against its first snapshot, so any change since then throws;
            // the target gets fresh attributes because it may be a file that already existed. If
            // either differs from the first bytes, for example a target already holding other
            // content, both files and BGM stay and preserved goes up by one.
            if (!Arrays.equals(
                    bytes, read(oldPath, oldBefore)) ||
                !Arrays.equals(
                    bytes,
                    read(newPath, attributes(newPath))))
            {
                result.preserved++;
                return;
            }
            Files.delete(oldPath);
            result.removedFiles++;
        }
        if (hook != null)
        {
            hook.at("beforeDirectoryRemove", oldPath,
                root.resolve("config/music_lastplay.cfg"));
        }
        sameDirectory(root, rootBefore);
        sameDirectory(oldDirectory, oldDirectoryBefore);
        try (DirectoryStream<Path> entries =
            Files.newDirectoryStream(oldDirectory))
        {
            // Any remaining entry keeps the directory and counts as preserved.
            if (entries.iterator().hasNext())
            {
                /* Dizinde baska dosyalar var; dizin silinmeden korunur. */
                result.preserved++;
                return;
            }
        }
        sameDirectory(root, rootBefore);
        sameDirectory(oldDirectory, oldDirectoryBefore);
        try
        {
            // Deleting a directory only works when it is empty; an entry created after the check
            // above raises DirectoryNotEmptyException and is counted as preserved.
            Files.delete(oldDirectory);
            result.removedDirectories++;
        }
        catch (DirectoryNotEmptyException added)
        {
            result.preserved++;
        }
    }

}
