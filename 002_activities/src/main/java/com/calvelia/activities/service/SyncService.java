package com.calvelia.activities.service;

import com.calvelia.activities.api.dto.EventDto;
import com.calvelia.activities.api.dto.HostConfigDto;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.User;
import com.calvelia.activities.support.ConfigStore;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the journal to the server: signs the agent user in, sends the not-synced events, activities and absence
 * history, marks what the server took and counts a try on what it refused; refreshes the host configuration and lets
 * the journal compact now and then.
 */
public class SyncService extends Service {

    private static final Logger logger = Logger.getLogger("SyncService");
    private static final SyncService instance = new SyncService();
    static final long PERIOD_SECONDS = 60;
    static final int BATCH = 200;
    static final long COMPACT_MILLIS = 6L * 60 * 60 * 1000;

    private ScheduledExecutorService executor;
    private volatile long lastSyncTime;
    private long lastCompactTime;
    private String lastError;

    private SyncService() {
        super("Sync");
    }

    public static SyncService getInstance() {
        return instance;
    }

    @Override
    protected void onStart() throws Exception {
        lastCompactTime = System.currentTimeMillis();
        executor = newScheduler("SyncService");
        executor.scheduleWithFixedDelay(this::sync, 5, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    protected void onStop() throws Exception {
        shutdown(executor);
    }

    /** Syncs in a second instead of at the next period */
    public void scheduleSoon() {
        ScheduledExecutorService running = executor;
        if (running != null && isStarted()) {
            running.schedule(this::sync, 1, TimeUnit.SECONDS);
        }
    }

    /** When the last sync reached the server; 0 before any */
    public long getLastSyncTime() {
        return lastSyncTime;
    }

    synchronized void sync() {
        DatabaseService database = DatabaseService.getInstance();
        ApiService api = ApiService.getInstance();
        User user = null;
        try {
            if (!UserService.getInstance().ensureLoggedOn()) {
                return;
            }
            user = UserService.getInstance().getCurrentUser();
            HostConfigDto config = api.fetchHostConfig(ConfigStore.getStoredValue("config-hash"));
            if (config != null) {
                logger.log(Level.INFO, "New host configuration ({0}).", config.getConfigHash());
                ConfigStore.applyHostConfig(config);
            }
            List<EventDto> events = database.getEvents(BATCH);
            if (!events.isEmpty()) {
                try {
                    api.sendEvents(events);
                } catch (IOException e) {
                    for (EventDto event : events) {
                        database.updateEvent(event);
                    }
                    throw e;
                }
                for (EventDto event : events) {
                    database.deleteEvent(event);
                }
            }
            List<Activity> activities = database.getActivities(user, BATCH);
            if (!activities.isEmpty()) {
                try {
                    api.sendActivities(activities);
                } catch (IOException e) {
                    failed(database, user);
                    throw e;
                }
                long now = System.currentTimeMillis();
                for (Activity activity : activities) {
                    database.updateActivity(activity, now, user);
                }
            }
            for (ActivityHistory history : database.getActivityHistory(user, BATCH)) {
                try {
                    history.setApiId(api.sendHistory(history));
                } catch (IOException e) {
                    failed(database, user);
                    throw e;
                }
                database.saveHistory(history, true, user);
            }
            lastSyncTime = System.currentTimeMillis();
            lastError = null;
        } catch (Exception e) {
            if (!String.valueOf(e.getMessage()).equals(lastError)) {
                lastError = String.valueOf(e.getMessage());
                logger.log(Level.WARNING, "Problems while syncing: {0}", e.toString());
            }
            if (user != null && e.getMessage() != null && e.getMessage().startsWith("HTTP 401")) {
                signInAgain(database, user);
            }
        } finally {
            compact(database);
        }
    }

    /** Counts one more try on what is waiting and gives up what failed too often */
    private void failed(DatabaseService database, User user) throws Exception {
        database.countFailedTry(user);
        database.dropFailedTooOften(user);
    }

    /** The server refused the token: the next pass signs in again */
    private void signInAgain(DatabaseService database, User user) {
        try {
            user.setToken(null);
            database.saveUser(user);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problems while forgetting the token.", e);
        }
        UserService.getInstance().clearSession(false);
    }

    private void compact(DatabaseService database) {
        if (System.currentTimeMillis() - lastCompactTime >= COMPACT_MILLIS) {
            lastCompactTime = System.currentTimeMillis();
            try {
                database.compact(false);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Problems while compacting the journal.", e);
            }
        }
    }
}
