package com.calvelia.activities.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import com.calvelia.activities.platform2.DataDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreTest {

    @Test
    void anUnreadableSettingsFileIsNotReplacedByEmptySettings(@TempDir Path dir) throws Exception {
        Path settings = Path.of(DataDirectory.getPath(), "config.bin");
        byte[] saved = Files.exists(settings) ? Files.readAllBytes(settings) : null;
        byte[] truncated = {1, 2, 3, 4, 5, 6, 7};
        Files.write(settings, truncated);
        System.setProperty("currentDir", dir.toString());
        try {
            ConfigStore.load();
            assertArrayEquals(truncated, Files.readAllBytes(settings));
        } finally {
            if (saved != null) {
                Files.write(settings, saved);
            } else {
                Files.delete(settings);
            }
        }
    }
}
