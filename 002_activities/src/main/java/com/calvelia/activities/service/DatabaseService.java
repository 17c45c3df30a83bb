package com.calvelia.activities.service;

import com.calvelia.activities.api.dto.EventDto;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.User;
import com.calvelia.activities.service.database.impl.PrevaylerDatabase;

import java.util.List;
import java.util.logging.Logger;

/**
 * The local journal: events, activities and absence history wait here until the server has them.
 * Objects handed in are stored as they are: hand in a new object for every change.
 */
public abstract class DatabaseService extends Service {

    protected static final Logger LOG = Logger.getLogger("DatabaseService");
    private static final DatabaseService instance = new PrevaylerDatabase();

    /** The database directory */
    protected String directory;

    protected DatabaseService() {
        super("Database");
    }

    public static DatabaseService getInstance() {
        return instance;
    }

    public abstract void insertEvent(EventDto event) throws Exception;

    /** One more failed try to send the event (matched on timestamp and type) */
    public abstract void updateEvent(EventDto event) throws Exception;

    /** The server has the event */
    public abstract void deleteEvent(EventDto event) throws Exception;

    /** The events not sent yet, oldest first */
    public abstract List<EventDto> getEvents(int limit) throws Exception;

    /** Stores the user's activity (replacing the one with the same start) with its sent timestamps, null if not sent */
    protected abstract void insertActivity(Activity activity, User user, Long activitySentTimestamp,
            Long activitySentUploadTimestamp) throws Exception;

    /** The user's activities not sent yet */
    public abstract List<Activity> getActivities(User user, int limit) throws Exception;

    /** Gives up the user's not-synced activities and history that failed too often */
    public abstract void dropFailedTooOften(User user) throws Exception;

    /** A send failed: the user's not-synced activities and history count one more try */
    public abstract void countFailedTry(User user) throws Exception;

    /** The server has the activity (matched on its start) since sendTimestamp */
    public abstract void updateActivity(Activity activity, Long sendTimestamp, User user) throws Exception;

    /** The user's absence history not sent yet */
    public abstract List<ActivityHistory> getActivityHistory(User user, int limit) throws Exception;

    /** Stores a new history entry, or with isUpdate the entry the server answered with its id (synced) */
    public abstract void saveHistory(ActivityHistory history, boolean isUpdate, User user) throws Exception;

    /** The server already has the entry: it leaves the journal */
    public abstract void deleteHistory(ActivityHistory history, User user) throws Exception;

    /** Saves the user (name, tokens) */
    public abstract void saveUser(User user) throws Exception;

    public abstract User findUser(String name) throws Exception;

    /** Compacts the journal: drops what is synced or old, takes a snapshot and a backup; cleans old files now if true */
    public abstract void compact(boolean cleanNow) throws Exception;

    /** Writes what is pending when forced or when enough is pending */
    public abstract void writePending(boolean force);

    /** Asks the next writePending to write */
    public abstract void requestFlush();
}
