package com.calvelia.activities.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import com.calvelia.activities.StandInApi;
import com.calvelia.activities.absence.LockedDialog;
import com.calvelia.activities.support.PersistentClock;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoLockServiceTest {

    /** "1": lock one minute after the workday start; the workday started 40 s ago */
    @Test
    void aRelativeScheduleLocksOnceAfterItsDelay(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        try (StandInApi standIn = new StandInApi(dir)) {
            standIn.configureAgent(dir);
            Files.writeString(standIn.data.resolve("autolock.json"),
                    "{\"locks\":[0,0,0,0,0,0,0],\"schedules\":[\"1\",\"1\",\"1\",\"1\",\"1\",\"1\",\"1\"],\"slowDelay\":300}");
            PersistentClock clock = PersistentClock.getOrCreate(".autolock");
            clock.start(System.currentTimeMillis() - 40_000);
            clock.save();

            AutoLockService service = AutoLockService.getInstance();
            service.startService();
            try {
                long started = System.currentTimeMillis();
                while (!LockedDialog.isLocked() && System.currentTimeMillis() - started < 45_000) {
                    Thread.sleep(500);
                }
                assertTrue(LockedDialog.isLocked(), "locked about 30 s after the schedule passed");
                assertTrue(System.currentTimeMillis() - started >= 25_000);

                LockedDialog.unlockScreens();
                Thread.sleep(12_000);
                assertFalse(LockedDialog.isLocked(), "not locked again");
            } finally {
                service.stopService();
                LockedDialog.unlockScreens();
            }
        }
    }

    /** A midnight entry means no lock: the next lock is the day's other entry */
    @Test
    void theNextLockSkipsMidnightEntries(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        try (StandInApi standIn = new StandInApi(dir)) {
            standIn.configureAgent(dir);
            Files.writeString(standIn.data.resolve("autolock.json"), "{\"locks\":[0,0,0,0,0,0,0],\"schedules\":"
                    + "[\"0:00|23:59\",\"0:00|23:59\",\"0:00|23:59\",\"0:00|23:59\",\"0:00|23:59\",\"0:00|23:59\",\"0:00|23:59\"]}");
            AutoLockService service = AutoLockService.getInstance();
            service.refresh();
            assertEquals("23:59", new SimpleDateFormat("HH:mm").format(service.getNextLockTime()));
        }
    }
}
