package com.zalletor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class LegacyRuntimeCleanupTest {
    @Test
    public void emptyRootNeedsNoInventory() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        LegacyRuntimeCleanup.Result result = LegacyRuntimeCleanup.clean(root);
        assertEquals(0, result.deletedFiles);
        assertEquals(0, result.failures);
    }

    @Test
    public void legacyFilesWithoutInventoryAreKept() throws Exception {
        File root = Files.createTempDirectory("root").toFile();
        File lib = new File(root, "lib/libold.so");
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), new byte[] {1});
        assertThrows(IOException.class, () -> LegacyRuntimeCleanup.clean(root));
        assertTrue(lib.isFile());
    }
}
