package com.calvelia.activities.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.calvelia.activities.api.dto.EventDto;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.User;
import com.calvelia.activities.service.database.impl.prevayler.PrevaylerEventDto;
import org.junit.jupiter.api.Test;

class JournalTest {

    private final DatabaseService database = DatabaseService.getInstance();

    @Test
    void eventsWaitWithTheirTriesUntilDeleted() throws Exception {
        database.startService();
        try {
            EventDto event = new EventDto();
            event.setTimestamp(new Date(1_000));
            event.setType('P');
            event.setPayload(Collections.singletonMap("until", 5));
            database.insertEvent(event);

            EventDto sameKey = new EventDto();
            sameKey.setTimestamp(new Date(1_000));
            sameKey.setType('P');
            database.updateEvent(sameKey);
            List<EventDto> waiting = database.getEvents(10_000);
            assertEquals(1, waiting.stream().filter(sameKey::equals).count());
            EventDto stored = waiting.stream().filter(sameKey::equals).findFirst().get();
            assertEquals(1, ((PrevaylerEventDto) stored).getTries());
            assertEquals(5, stored.getPayload().get("until"));

            database.deleteEvent(sameKey);
            assertTrue(database.getEvents(10_000).stream().noneMatch(sameKey::equals));
        } finally {
            database.stopService();
        }
    }

    @Test
    void activitiesAndHistoryOutliveARestartUntilSynced() throws Exception {
        User user = new User("journal-" + System.nanoTime());
        Activity activity = new Activity(new Date(), "xterm", "bash");
        ActivityHistory history = new ActivityHistory();
        history.setStartTime(activity.getStartTime());
        history.setMessage("coffee");

        database.startService();
        database.saveUser(user);
        database.insertActivity(activity, user, null, null);
        database.saveHistory(history, false, user);
        database.stopService();

        database.startService();
        try {
            assertNotNull(database.findUser(user.getUser()));
            assertEquals("bash", database.getActivities(user, 10).get(0).getTitle());
            assertEquals("coffee", database.getActivityHistory(user, 10).get(0).getMessage());

            database.updateActivity(activity, System.currentTimeMillis(), user);
            ActivityHistory synced = new ActivityHistory();
            synced.setStartTime(activity.getStartTime());
            synced.setApiId(7L);
            database.saveHistory(synced, true, user);
            assertTrue(database.getActivities(user, 10).isEmpty());
            assertTrue(database.getActivityHistory(user, 10).isEmpty());
        } finally {
            database.stopService();
        }
    }
}
