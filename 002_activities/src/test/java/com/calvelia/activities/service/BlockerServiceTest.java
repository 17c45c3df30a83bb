package com.calvelia.activities.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import com.calvelia.activities.StandInApi;
import com.calvelia.activities.absence.BlockerDialog;
import com.calvelia.activities.model.Activity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockerServiceTest {

    private static boolean blockedWithin(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (!BlockerDialog.isBlocked() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        return BlockerDialog.isBlocked();
    }

    @Test
    void aListedApplicationIsBlockedOncePerRepeatTimeout(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        try (StandInApi standIn = new StandInApi(dir)) {
            standIn.configureAgent(dir);
            Files.writeString(standIn.data.resolve("blocker.json"),
                    "{\"customMessage\":\"No games\",\"autoCloseTimeout\":15,\"repeatTimeout\":60,\"toBlock\":[{\"identifier\":\"solitaire\"}]}");
            BlockerService service = BlockerService.getInstance();
            service.check();
            assertTrue("No games".equals(service.getCustomMessage()));

            long now = System.currentTimeMillis();
            Activity game = new Activity(new Date(now), "solitaire", "Solitaire");
            service.block(new Activity(new Date(now), "xterm", "Terminal"), now);
            assertFalse(blockedWithin(1_000), "an application not on the list");

            service.block(game, now);
            assertTrue(blockedWithin(5_000));
            BlockerDialog.unblockScreens();

            service.block(game, now + 30_000);
            assertFalse(blockedWithin(1_000), "not again within the repeat timeout");

            service.block(game, now + 61_000);
            assertTrue(blockedWithin(5_000), "again after it");
            BlockerDialog.unblockScreens();
        }
    }
}
