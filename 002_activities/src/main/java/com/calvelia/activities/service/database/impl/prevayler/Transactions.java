package com.calvelia.activities.service.database.impl.prevayler;

import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.User;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.prevayler.Query;
import org.prevayler.Transaction;

/**
 * The changes the journal records. Named classes, not lambdas: XStream cannot store lambdas on Java 17.
 */
public final class Transactions {

    /** Not-synced entries that failed this often are given up */
    public static final int MAX_TRIES = 10;
    /** Entries older than this leave the journal, synced or not */
    public static final long MAX_AGE_MILLIS = 30L * 24 * 60 * 60 * 1000;

    public static final Transaction<Root> CLEAR_RECENT_SYNCED_HISTORY = new ClearSyncedHistory();
    public static final Transaction<Root> CLEAR_RECENT_SYNCED_ACTIVITIES = new ClearSyncedActivities();
    public static final Transaction<Root> CLEAR_OLD_HISTORY = new ClearOldHistory();
    public static final Transaction<Root> CLEAR_OLD_ACTIVITIES = new ClearOldActivities();
    public static final Transaction<Root> CLEAR_OLD_EVENTS = new ClearOldEvents();

    private Transactions() {
    }

    private static boolean older(Date date, Date now) {
        return date != null && now.getTime() - date.getTime() > MAX_AGE_MILLIS;
    }

    private static <T> T find(List<T> list, Date startTime, Function<T, Date> start) {
        return list.stream().filter(t -> Objects.equals(start.apply(t), startTime)).findFirst().orElse(null);
    }

    /** Journaled only to make the journal write what is pending */
    public static class Flush implements Transaction<Root> {
        @Override
        public void executeOn(Root root, Date now) {
            // nothing changes: being written is this transaction's work
        }
    }

    public static class SaveEvent implements Transaction<Root> {
        private final PrevaylerEventDto event;

        public SaveEvent(PrevaylerEventDto event) {
            this.event = event;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.events().add(event);
            }
        }
    }

    /** Events are matched on timestamp and type */
    public static class UpdateEventTriesCount implements Transaction<Root> {
        private final PrevaylerEventDto event;

        public UpdateEventTriesCount(PrevaylerEventDto event) {
            this.event = event;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.events().stream().filter(event::equals).forEach(e -> e.setTries(e.getTries() + 1));
            }
        }
    }

    public static class DeleteEvent implements Transaction<Root> {
        private final PrevaylerEventDto event;

        public DeleteEvent(PrevaylerEventDto event) {
            this.event = event;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.events().removeIf(event::equals);
            }
        }
    }

    /** Stores the activity (replacing the user's one with the same start) with its sent timestamps */
    public static class UpdateActivity implements Transaction<Root> {
        private final Activity activity;
        private final String user;
        private final Long sentTimestamp;
        private final Long sentUploadTimestamp;

        public UpdateActivity(Activity activity, String user, Long sentTimestamp, Long sentUploadTimestamp) {
            this.activity = activity;
            this.user = user;
            this.sentTimestamp = sentTimestamp;
            this.sentUploadTimestamp = sentUploadTimestamp;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                List<Activity> activities = root.userData(user).activities();
                activity.setSentTimestamp(sentTimestamp);
                activity.setSentUploadTimestamp(sentUploadTimestamp);
                Activity stored = find(activities, activity.getStartTime(), Activity::getStartTime);
                if (stored != null) {
                    activities.set(activities.indexOf(stored), activity);
                } else {
                    activities.add(activity);
                }
            }
        }
    }

    /** A send failed: the user's not-synced activities and history count one more try */
    public static class UpdateNotSyncedWithErrors implements Transaction<Root> {
        private final String user;

        public UpdateNotSyncedWithErrors(String user) {
            this.user = user;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                Root.UserData data = root.userData(user);
                data.activities().stream().filter(a -> a.getSentTimestamp() == null).forEach(a -> a.setTries(a.getTries() + 1));
                data.history().stream().filter(h -> h.getApiId() == null).forEach(h -> h.setTries(h.getTries() + 1));
            }
        }
    }

    /** The user's not-synced activities and history that reached {@link #MAX_TRIES} are given up */
    public static class UpdateExtremesNotSyncedWithErrors implements Transaction<Root> {
        private final String user;

        public UpdateExtremesNotSyncedWithErrors(String user) {
            this.user = user;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                Root.UserData data = root.userData(user);
                data.activities().removeIf(a -> a.getSentTimestamp() == null && a.getTries() >= MAX_TRIES);
                data.history().removeIf(h -> h.getApiId() == null && h.getTries() >= MAX_TRIES);
            }
        }
    }

    public static class MarkActivitySynced implements Transaction<Root> {
        private final Activity activity;
        private final Long sentTimestamp;
        private final String user;

        public MarkActivitySynced(Activity activity, Long sentTimestamp, String user) {
            this.activity = activity;
            this.sentTimestamp = sentTimestamp;
            this.user = user;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                Activity stored = find(root.userData(user).activities(), activity.getStartTime(), Activity::getStartTime);
                if (stored != null) {
                    stored.setSentTimestamp(sentTimestamp);
                }
            }
        }
    }

    /**
     * A new history entry is kept not synced; an update (the server answered with its id) replaces the entry with the
     * same start and so marks it synced.
     */
    public static class MarkHistorySynced implements Transaction<Root> {
        private final ActivityHistory history;
        private final boolean update;
        private final String user;

        public MarkHistorySynced(ActivityHistory history, boolean update, String user) {
            this.history = history;
            this.update = update;
            this.user = user;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                List<ActivityHistory> entries = root.userData(user).history();
                ActivityHistory stored = find(entries, history.getStartTime(), ActivityHistory::getStartTime);
                if (stored != null) {
                    entries.set(entries.indexOf(stored), history);
                } else if (!update) {
                    entries.add(history);
                }
            }
        }
    }

    /** The entry duplicates one the server already has: it leaves the journal */
    public static class DuplicateHistory implements Transaction<Root> {
        private final ActivityHistory history;
        private final String user;

        public DuplicateHistory(ActivityHistory history, String user) {
            this.history = history;
            this.user = user;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.userData(user).history().removeIf(h -> Objects.equals(h.getStartTime(), history.getStartTime()));
            }
        }
    }

    public static class SaveUser implements Transaction<Root> {
        private final User user;

        public SaveUser(User user) {
            this.user = user;
        }

        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.users().put(user.getUser(), user);
            }
        }
    }

    public static class LoadUser implements Query<Root, User> {
        private final String user;

        public LoadUser(String user) {
            this.user = user;
        }

        @Override
        public User query(Root root, Date now) {
            synchronized (root) {
                return root.users().get(user);
            }
        }
    }

    static class ClearSyncedHistory implements Transaction<Root> {
        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.allUserData().values().forEach(d -> d.history().removeIf(h -> h.getApiId() != null));
            }
        }
    }

    static class ClearSyncedActivities implements Transaction<Root> {
        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.allUserData().values().forEach(d -> d.activities().removeIf(a -> a.getSentTimestamp() != null));
            }
        }
    }

    static class ClearOldHistory implements Transaction<Root> {
        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.allUserData().values().forEach(d -> d.history().removeIf(h -> older(h.getStartTime(), now)));
            }
        }
    }

    static class ClearOldActivities implements Transaction<Root> {
        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.allUserData().values().forEach(d -> d.activities().removeIf(a -> older(a.getStartTime(), now)));
            }
        }
    }

    static class ClearOldEvents implements Transaction<Root> {
        @Override
        public void executeOn(Root root, Date now) {
            synchronized (root) {
                root.events().removeIf(e -> older(e.getTimestamp(), now));
            }
        }
    }
}
