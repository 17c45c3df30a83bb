package com.calvelia.activities.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.calvelia.activities.platform2.DataDirectory;
import org.junit.jupiter.api.Test;

class PersistentClockTest {

    @Test
    void savedClockComesBackAfterRestart() throws Exception {
        PersistentClock clock = PersistentClock.getOrCreate("test-restart");
        long start = System.currentTimeMillis() - 90_000;
        clock.start(start);
        clock.save();

        clock.reset();
        assertTrue(clock.load());
        assertEquals(start, clock.getStartMillis());
        assertTrue(clock.getElapsedSeconds() >= 90);

        clock.delete();
        assertFalse(new File(DataDirectory.getPath() + "/clocks", "test-restart").exists());
        assertFalse(clock.load());
    }

    @Test
    void damagedClockFileStartsAgainFromNow() throws Exception {
        File dir = new File(DataDirectory.getPath() + "/clocks");
        dir.mkdirs();
        Files.writeString(new File(dir, "test-damaged").toPath(), "garbage");

        PersistentClock clock = PersistentClock.getOrCreate("test-damaged");
        clock.start(0);
        assertFalse(clock.load());
        assertTrue(clock.getElapsedSeconds() < 5);
    }
}
