package com.calvelia.activities.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;

import com.calvelia.activities.StandInApi;
import com.calvelia.activities.api.dto.EventDto;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.User;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncServiceTest {

    private final DatabaseService database = DatabaseService.getInstance();
    private final SyncService sync = SyncService.getInstance();

    private Activity save(String title) throws Exception {
        Activity activity = new Activity(new Date(), "xterm", title);
        database.insertActivity(activity, UserService.getInstance().getActiveUser(), null, null);
        EventDto event = new EventDto();
        event.setTimestamp(activity.getStartTime());
        event.setType('P');
        event.setPayload(Collections.singletonMap("message", title));
        database.insertEvent(event);
        return activity;
    }

    private boolean waiting(Activity activity) throws Exception {
        User user = UserService.getInstance().getActiveUser();
        return database.getActivities(user, 10_000).stream().anyMatch(a -> a.getStartTime().equals(activity.getStartTime()));
    }

    @Test
    void sentItemsAreMarkedAndWhatFailedWaitsForTheNextPass(@TempDir Path dir) throws Exception {
        String run = String.valueOf(System.nanoTime());
        try (StandInApi standIn = new StandInApi(dir)) {
            standIn.configureAgent(dir);
            database.startService();
            UserService.getInstance().startService();
            try {
                Activity first = save("first " + run);
                sync.sync();
                assertTrue(standIn.received("activities").contains("first " + run));
                assertTrue(standIn.received("events").contains("first " + run));
                assertFalse(waiting(first));
                assertTrue(database.getEvents(10_000).stream().noneMatch(e -> e.getTimestamp().equals(first.getStartTime())));

                standIn.stop();
                Thread.sleep(5);
                Activity second = save("second " + run);
                sync.sync();
                assertTrue(waiting(second));
                assertEquals(1, database.getEvents(10_000).stream().filter(e -> e.getTimestamp().equals(second.getStartTime())).count());

                standIn.start();
                for (int pass = 0; pass < 3 && waiting(second); pass++) {
                    sync.sync();
                }
                assertFalse(waiting(second));
                assertTrue(standIn.received("activities").contains("second " + run));
                assertTrue(standIn.received("events").contains("second " + run));
            } finally {
                UserService.getInstance().stopService();
                database.stopService();
            }
        }
    }
}
