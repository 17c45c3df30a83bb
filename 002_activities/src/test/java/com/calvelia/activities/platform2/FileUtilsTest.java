package com.calvelia.activities.platform2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void deletingATreeLeavesWhatItsLinksPointAt(@TempDir Path dir) throws Exception {
        Path outside = Files.writeString(Files.createDirectories(dir.resolve("outside")).resolve("kept.txt"), "kept");
        Path tree = Files.createDirectories(dir.resolve("tree/sub"));
        Files.createSymbolicLink(tree.resolve("link"), outside.getParent());

        assertTrue(FileUtils.deleteRecursively(dir.resolve("tree").toFile(), false));
        assertFalse(Files.exists(dir.resolve("tree")));
        assertTrue(Files.exists(outside));
    }
}
