/*
 * Keeps events, users, activities and activity history in a Prevayler prevalent system rooted at
 * Root, as the DatabaseService implementation. Each change is wrapped in a Transactions object and
 * journaled through execute(). Reads go either through query() or straight to prevalentSystem().
 * onStart picks the store directory, migrates an older layout, falls back to the backup copy or an
 * empty store, then compacts and flushes. compact() prunes data, takes a snapshot, copies it to a
 * backup file and removes journal and snapshot files that are no longer needed. writePending,
 * requestFlush and BatchFlushCondition share pendingCount and flushInProgress to batch flushes.
 */
package com.calvelia.activities.service.database.impl;

import com.calvelia.activities.api.dto.EventDto;
import com.calvelia.activities.model.Activity;
import com.calvelia.activities.model.ActivityHistory;
import com.calvelia.activities.model.User;
import org.prevayler.Prevayler;
import org.prevayler.PrevaylerFactory;
import org.prevayler.Query;
import org.prevayler.Transaction;
import com.calvelia.activities.persistence.io.serialization.BufferedSerializer;
import com.calvelia.activities.persistence.io.serialization.LegacyXStreamSerializer;
import org.prevayler.foundation.serialization.Serializer;
import org.prevayler.foundation.serialization.XStreamSerializer;
import org.prevayler.implementation.PrevaylerDirectory;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;
import com.calvelia.activities.service.DatabaseService;
import com.calvelia.activities.service.database.impl.prevayler.PrevaylerEventDto;
import com.calvelia.activities.service.database.impl.prevayler.Root;
import com.calvelia.activities.service.database.impl.prevayler.Transactions;
import com.calvelia.activities.support.DebugLog;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.invoke.SerializedLambda;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.logging.Level;

public class PrevaylerDatabase extends DatabaseService {

    /**
     * Batching limits: BatchFlushCondition forces a flush at 300 counted writes,
     * writePending(false) flushes once the count reaches 100, and 10 is both the count set by
     * requestFlush and the threshold used while a flush is running.
     */
    private static int maxBatchSize = 300;
    private static int flushThreshold = 100;
    private static int forcedFlushThreshold = 10;
    /**
     * A single Flush instance is reused for every writePending call.
     */
    private static final Transactions.Flush flushTransaction = new Transactions.Flush();
    private static final ScheduledThreadPoolExecutor cleanupExecutor;


    static {
        // The one cleanup thread is a daemon with minimum priority and a 64 KB stack, so queued
        // cleanups never keep the JVM alive at exit.
        cleanupExecutor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(null, r, "OldFilesBackgroundCleaner", 64 * 1024);
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

        // With one core thread that may time out after 5 seconds idle, the thread exists only
        // while cleanup work is queued.
        cleanupExecutor.setMaximumPoolSize(1);
        cleanupExecutor.setKeepAliveTime(5, TimeUnit.SECONDS);
        cleanupExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Created in onStart and null before that, which writePending and onStop check for.
     */
    private Prevayler<Root> prevayler;
    /**
     * Plain unsynchronized fields shared by writePending, requestFlush and BatchFlushCondition;
     * pendingCount counts writes seen since its last reset.
     */
    private boolean flushInProgress = false;
    private int pendingCount=0;

    /**
     * An IllegalStateException from Prevayler is treated as fatal: it is logged and the JVM exits
     * with -1, so callers never see it, while other runtime exceptions propagate.
     */
    private void execute(Transaction<Root> transaction) {
        try {
            prevayler.execute(transaction);
        } catch (IllegalStateException e) {
            LOG.log(Level.SEVERE, "Problems during Prevayler transaction execution.", e);
            System.exit(-1);
        }
    }

    /**
     * Same fatal handling as execute; the return null only satisfies Java, since System.exit does
     * not return normally.
     */
    private <R> R query(Query<Root, R> query) throws Exception {
        try {
            return prevayler.execute(query);
        } catch (IllegalStateException e) {
            LOG.log(Level.SEVERE, "Problems during Prevayler query execution.", e);
            System.exit(-1);
            return null;
        }
    }

    @Override
    public void insertEvent(EventDto eventDto) throws Exception {
        // Every EventDto field is copied into a new PrevaylerEventDto, so the transaction holds
        // its own object rather than the caller's EventDto.
        PrevaylerEventDto prevaylerEventDto = new PrevaylerEventDto();
        prevaylerEventDto.setTimestamp(eventDto.getTimestamp());
        prevaylerEventDto.setType(eventDto.getType());
        prevaylerEventDto.setOs(eventDto.getOs());
        prevaylerEventDto.setHostIdentifier(eventDto.getHostIdentifier());
        prevaylerEventDto.setPayload(eventDto.getPayload());
        execute(new Transactions.SaveEvent(prevaylerEventDto));
    }

    @Override
    public void updateEvent(EventDto eventDto) throws Exception {
        // Only timestamp and type are set, so these two fields are all the transaction gets to
        // find the stored event; deleteEvent works the same way.
        PrevaylerEventDto prevaylerEventDto = new PrevaylerEventDto();
        prevaylerEventDto.setTimestamp(eventDto.getTimestamp());
        prevaylerEventDto.setType(eventDto.getType());
        execute(new Transactions.UpdateEventTriesCount(prevaylerEventDto));
    }

    @Override
    public void deleteEvent(EventDto eventDto) throws Exception {
        PrevaylerEventDto prevaylerEventDto = new PrevaylerEventDto();
        prevaylerEventDto.setTimestamp(eventDto.getTimestamp());
        prevaylerEventDto.setType(eventDto.getType());
        execute(new Transactions.DeleteEvent(prevaylerEventDto));
    }

    @Override
    public List<EventDto> getEvents(int limit) throws Exception {
        // Reads the live prevalent system directly, not through query(); the double cast through
        // raw List returns the list as List<EventDto> without copying it or checking its elements.
        return (List<EventDto>) (List) prevayler.prevalentSystem().getNotSyncedEvents(limit);
    }

    @Override
    protected void insertActivity(Activity activity, User user, Long activitySentTimestamp, Long activitySentUploadTimestamp) throws Exception {
        // Only user.getUser() is passed, the same key that getActivities and the other per-user
        // calls hand to getByUser.
        execute(new Transactions.UpdateActivity(activity, user.getUser(), activitySentTimestamp, activitySentUploadTimestamp));
    }

    @Override
    public List<Activity> getActivities(User user, int limit) throws Exception {
        // A direct read of live state, like getEvents; getByUser must return a non-null per-user
        // container, or this throws.
        return prevayler.prevalentSystem().getByUser(user.getUser()).getNotSyncedActivities(limit);
    }

    @Override
    public void dropFailedTooOften(User user) throws Exception {
        execute(new Transactions.UpdateExtremesNotSyncedWithErrors(user.getUser()));
    }

    @Override
    public void countFailedTry(User user) throws Exception {
        execute(new Transactions.UpdateNotSyncedWithErrors(user.getUser()));
    }

    @Override
    public void updateActivity(Activity activity, Long sendTimestamp, User user) throws Exception {
        execute(new Transactions.MarkActivitySynced(activity, sendTimestamp, user.getUser()));
    }

    @Override
    public List<ActivityHistory> getActivityHistory(User user, int limit) throws Exception {
        return prevayler.prevalentSystem().getByUser(user.getUser()).getNotSyncedHistory(limit);
    }

    @Override
    public void saveHistory(ActivityHistory history, boolean isUpdate, User user) throws Exception {
        execute(new Transactions.MarkHistorySynced(history, isUpdate, user.getUser()));
    }

    @Override
    public void deleteHistory(ActivityHistory history, User user) throws Exception {
        execute(new Transactions.DuplicateHistory(history, user.getUser()));
    }

    @Override
    public void saveUser(User user) throws Exception {
        // The whole User goes into the transaction, unlike the other per-user calls, which pass
        // only user.getUser().
        execute(new Transactions.SaveUser(user));
    }

    @Override
    public User findUser(String name) throws Exception {
        // Unlike the other reads, this goes through query(), so an IllegalStateException here also
        // exits the process.
        return query(new Transactions.LoadUser(name));
    }


    @Override
    public void compact(final boolean cleanNow) throws Exception {
        long start = System.currentTimeMillis();
        try {
            //reducing snapshot size
            try {
                // Each cleanup has its own try, so one failure skips neither the rest nor the
                // snapshot; an IllegalStateException never reaches these catches because execute
                // exits first.
                execute(Transactions.CLEAR_RECENT_SYNCED_HISTORY);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Problems during synced activities history cleaning.", e);
            }
            try {
                execute(Transactions.CLEAR_RECENT_SYNCED_ACTIVITIES);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Problems during synced activities cleaning.", e);
            }
            try {
                execute(Transactions.CLEAR_OLD_HISTORY);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Problems during old activities history cleaning.", e);
            }
            try {
                execute(Transactions.CLEAR_OLD_ACTIVITIES);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Problems during old activities cleaning.", e);
            }
            try {
                execute(Transactions.CLEAR_OLD_EVENTS);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Problems during old events cleaning.", e);
            }

            // takeSnapshot writes the whole state to a new snapshot file, after which older
            // journals and snapshots are no longer needed for recovery, which deleteOldFiles
            // relies on.
            File snapshot = prevayler.takeSnapshot();
            try {
                // The copy goes to a temporary file first and is then moved over directory +
                // ".backup" with REPLACE_EXISTING, so a failed copy leaves the previous backup
                // untouched; onStart restores from this file.
                File backupTmp = new File(directory + ".backup.tmp");
                try (FileInputStream in = new FileInputStream(snapshot)) {
                    try (FileOutputStream out = new FileOutputStream(backupTmp)) {
                        FileUtils.copyStream(in, out);
                    }
                }

                Files.move(backupTmp.toPath(), new File(directory + ".backup").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Problems during database backup.", e);
            }

            // Cleanup old files, right now or in background
            if (cleanNow) {
                // With cleanNow the deletion runs on this thread without pauses; otherwise it is
                // queued on the single background thread, which pauses between deletions.
                deleteOldFiles(false);
            } else {
                cleanupExecutor.submit(this::cleanOldFilesAsync);
            }
        } finally {
            // Time is measured only for this warning; a run over 5000 ms is logged even when
            // compact throws.
            if (System.currentTimeMillis() - start > 5000) {
                LOG.log(Level.WARNING, "DATABASE COMPACTION SLOW DETECTION: {0}ms", (System.currentTimeMillis() - start));
            }
        }
    }

    private void cleanOldFilesAsync() {
        deleteOldFiles(true);
    }

    private void deleteOldFiles(boolean async) {
        try {
            //delete all temp files older than 15 days (if for example the delete on exit has not been executed)
            long maxDiff = System.currentTimeMillis() - (15L * 24 * 60 * 60 * 1000);
            // maxDiff is now minus 15 days (15 × 86,400,000 = 1,296,000,000 ms); a file whose
            // lastModified is below it counts as old.
            final List<File> files = new ArrayList<>();
            // Files.list holds an open directory handle until the stream is closed, hence the
            // try-with-resources.
            try (Stream<Path> list = java.nio.file.Files.list(Paths.get(directory))) {
                list.forEach(p -> {
                    File f = p.toFile();
                    if (f.isFile()) {
                        // Names are lowercased, so the checks ignore case. Every .journal and
                        // .snapshot file is a candidate at any age; other files qualify only when
                        // older than 15 days and the whole name matches the pattern, e.g.
                        // "snapshot-temp-x.generatingsnapshot".
                        String name = f.getName().toLowerCase();
                        if (name.endsWith(".journal") || name.endsWith(".snapshot")) {
                            files.add(f);
                        } else if (f.lastModified() < maxDiff) {
                            if (name.matches("snapshot.*temp.*generatingsnapshot")) {
                                files.add(f);
                            }
                        }
                    }
                });
            }
            // necessaryFiles gives the files Prevayler reports as still needed to recover the
            // current state; only candidates outside this set are deleted.
            Set<File> currents = new PrevaylerDirectory(directory).necessaryFiles();

            for (File f : files) {
                if (!currents.contains(f)) {
                    if (async) {
                        try {
                            // In async mode each deletion waits 500 ms first, so 20 stale files
                            // take about 10 seconds; an interrupt restores the flag and stops the
                            // loop, leaving the rest for a later run.
                            Thread.sleep(500); // throttle deletions when running in background
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    // A file that cannot be deleted now is scheduled for deletion at JVM exit
                    // instead.
                    if (!f.delete()) {
                        f.deleteOnExit();
                    }
                }
            }
        } catch (Exception e) {
            // Every failure is logged here, so a cleanup problem never propagates into compact or
            // onStart.
            LOG.log(Level.SEVERE, "Problems during database old files cleanup.", e);
        }
    }

    @Override
    protected void onStart() throws Exception {

        // directory is inherited; the store lives in a fixed subfolder of the data directory, and
        // compact writes its backup beside it as db-2.2.bin.backup.
        directory = DataDirectory.getPath() + "/db-2.2.bin";

        // Stays null unless a migration succeeds, in which case it carries the migrated state as
        // the new store's initial root.
        PrevaylerFactory<Root> f = null;

        // At most one legacy layout is migrated per start: 2.1 is looked for only when no 2.0
        // folder exists.
        File old = new File(DataDirectory.getPath() + "/db-2.0.bin");
        if (old.exists()) {
            LOG.info("Detected old Database to migrate (2.0)...");
            try {
                // The old store is opened with its own settings (no ID references, legacy
                // serializer) and recovered by create(); its prevalent system then becomes the
                // initial root of the new factory, whose Prevayler is created further down.
                PrevaylerFactory<Root> oldFactory = createFactory(old.getAbsolutePath(), new Root(), false, false);
                f = createFactory(directory, oldFactory.create().prevalentSystem(), true, true);
                LOG.info("Old Database migrated.");
            } catch (Throwable ex) {
                // Throwable is caught, so any migration failure falls through to a fresh Root.
                LOG.log(Level.SEVERE, "Problems during database migration, creating a new Database.", ex);
            } finally {
                // The old folder and its backup are removed whether or not migration worked, so a
                // failed migration is not retried on the next start.
                if (!FileUtils.deleteRecursively(old, true)) {
                    old.deleteOnExit();
                }
                new File(DataDirectory.getPath() + "/db-2.0.bin.backup").delete();
            }
        } else {
            old = new File(DataDirectory.getPath() + "/db-2.1.bin");
            if (old.exists()) {
                LOG.info("Detected old Database to migrate (2.1)...");
                try {
                    // Opening 2.1 differs from 2.0 only in turning on ID references for the legacy
                    // serializer.
                    PrevaylerFactory<Root> oldFactory = createFactory(old.getAbsolutePath(), new Root(), true, false);
                    f = createFactory(directory, oldFactory.create().prevalentSystem(), true, true);
                    LOG.info("Old Database migrated.");
                } catch (Throwable ex) {
                    LOG.log(Level.SEVERE, "Problems during database migration, creating a new Database.", ex);
                } finally {
                    if (!FileUtils.deleteRecursively(old, true)) {
                        old.deleteOnExit();
                    }
                    new File(DataDirectory.getPath() + "/db-2.1.bin.backup").delete();
                }
            }
        }
        // When there is no legacy store or migration failed, the store starts from an empty Root,
        // which Prevayler uses only when the directory holds nothing to recover.
        if (f == null) {
            f = createFactory(directory, new Root(), true, true);
        }

        try {
            // create() replays the snapshot and journals in directory; if it throws, the recovery
            // steps below run.
            prevayler = f.create();
        } catch (Throwable ex) {
            //Fall back to the backup snapshot, then to an empty database
            LOG.log(Level.SEVERE, "Problems during database creation, trying to use backup.", ex);

            File backup = new File(directory + ".backup");
            File dbFolder = new File(directory);
            if (backup.exists()) {
                //Go back to backup
                LOG.log(Level.WARNING, "Backup found, restoring...");
                try {
                    FileUtils.deleteRecursively(dbFolder, true);
                    dbFolder.mkdir();
                    // The folder is wiped and the backup moved in under a snapshot file name, so
                    // the next create() loads it as the state.
                    java.nio.file.Files.move(backup.toPath(), new File(dbFolder, "0000000000000000001.snapshot").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    prevayler = f.create();
                } catch (Throwable ex2) {
                    LOG.log(Level.SEVERE, "Problems during database creation from backup.", ex2);
                    try {
                        new File(dbFolder, "0000000000000000001.snapshot").delete();
                        backup.renameTo(new File(dbFolder, "0000000000000000001.snapshot"));
                    } catch (Throwable ex3) {
                        LOG.log(Level.SEVERE, "Problems during database creation from backup (legacy).", ex3);
                    }
                }
            } else {
                LOG.log(Level.WARNING, "No backup found, creating new database.");
            }

            // prevayler is still null here when there was no backup or restoring it failed: the
            // folder is wiped and the factory's initial root is used, so stored data is lost.
            if (prevayler == null) {
                //Trash old db and create a new one
                FileUtils.deleteRecursively(dbFolder, true);
                dbFolder.mkdir();
                try {
                    prevayler = f.create();
                } catch (Throwable ex2) {
                    LOG.log(Level.SEVERE, "Problems during database creation, creating a temporary database.", ex2);
                    // Last resort: a new directory suffixed with the current time in millis; an
                    // exception from this create() is not caught and leaves onStart.
                    f.configurePrevalenceDirectory(directory + "_" + System.currentTimeMillis());
                    prevayler = f.create();
                }
            }
        }

        // Runs on every path, including migrated and restored state, before anything else uses the
        // collections.
        prevayler.prevalentSystem().initCollections();

        DebugLog.startTimer();
        // Startup compaction runs with cleanNow set, so old files are gone before onStart returns;
        // writePending(true) flushes only if pendingCount is already above zero.
        compact(true);
        writePending(true);
        DebugLog.debug(() -> "Time compact:" + DebugLog.elapsedMillis());
    }

    private PrevaylerFactory<Root> createFactory(final String path, Root root, final boolean allowLambda, final boolean binaryMode) {
        PrevaylerFactory<Root> f = new PrevaylerFactory<>();
        f.configurePrevalentSystem(root);
        // Journal writes are not synced to disk per transaction, a new journal file is started
        // after about 1 MB, and transactions are applied as given rather than deep-copied, so
        // objects passed into Transactions should not be changed afterwards.
        f.configureJournalDiskSync(false);
        f.configureJournalFileSizeThreshold(1024 * 1024); //1MB
        f.configurePrevalenceDirectory(path);
        f.configureTransactionDeepCopy(false);
        // binaryMode picks XStreamSerializer for the 2.2 store or LegacyXStreamSerializer for
        // migration sources; both branches set up XStream the same way.
        Serializer serializer = binaryMode ? new XStreamSerializer() {
            @Override
            protected XStream createXStream() {
                XStream x = super.createXStream();
                if (allowLambda) {
                    // ID_REFERENCES, turned on when allowLambda is set, makes XStream refer to
                    // repeated objects by id.
                    x.setMode(XStream.ID_REFERENCES);
                }
                // Only the SerializedLambda hierarchy and types from the two listed packages may
                // be read back; unknown elements are skipped, so stored fields that a class no
                // longer declares do not stop loading.
                x.allowTypeHierarchy(SerializedLambda.class);
                x.allowTypesByWildcard(new String[]{
                        "com.calvelia.activities.service.database.impl.prevayler.**",
                        "com.calvelia.activities.model.**"});
                x.ignoreUnknownElements();
                return x;
            }
        } : new LegacyXStreamSerializer() {
            @Override
            protected XStream createXStream() {
                XStream x = super.createXStream();
                if (allowLambda) {
                    x.setMode(XStream.ID_REFERENCES);
                }
                x.allowTypeHierarchy(SerializedLambda.class);
                x.allowTypesByWildcard(new String[]{
                        "com.calvelia.activities.service.database.impl.prevayler.**",
                        "com.calvelia.activities.model.**"});
                x.ignoreUnknownElements();
                return x;
            }
        };
        // One buffered wrapper with a 4096 buffer serves both journal and snapshot; the "journal"
        // and "snapshot" suffixes set here are what deleteOldFiles filters on.
        BufferedSerializer buffered = new BufferedSerializer(serializer, 4096);
        f.configureJournalSerializer("journal", buffered);
        f.configureSnapshotSerializer("snapshot", buffered);
        return f;
    }


    @Override
    public void writePending(boolean force) {
        // Does nothing before onStart has created prevayler. A flush runs when none is running, at
        // least one write is pending and either force is set or pendingCount has reached 100;
        // without force, a count of 99 is skipped and 100 flushes.
        if (prevayler != null) {
            if (!flushInProgress && pendingCount > 0 && (force || pendingCount >= flushThreshold)) {
                try {
                    // The flag blocks a nested call from starting a second flush and is reset in
                    // finally even if the flush fails; pendingCount is not reset here, and calling
                    // prevayler directly means an IllegalStateException is only logged.
                    flushInProgress = true;
                    prevayler.execute(flushTransaction);
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Problems during database flushing.", e);
                } finally {
                    flushInProgress = false;
                }
            }
        }
    }

    @Override
    public void requestFlush() {
        // Setting pendingCount to 10 makes the next writePending(true) pass its pendingCount > 0
        // check.
        flushInProgress = false; // asked for, not running: writePending runs it
        pendingCount = forcedFlushThreshold;
    }


    @Override
    protected void onStop() throws Exception {
        if (prevayler != null) {
            // requestFlush followed by writePending(true) ensures a final flush before close, even
            // if no writes were counted.
            requestFlush();
            writePending(true);
            prevayler.close();
        }
    }


    // Journal disk-sync condition: true once enough journal writes are pending
    private class BatchFlushCondition implements Supplier<Boolean> {

        /**
         * Each call counts one more pending write and returns true, resetting the count to 0, once
         * 300 are counted or, while a flush is running, once 10 are. With flushInProgress set and
         * pendingCount at 9, the next call makes it 10 and returns true.
         */
        public Boolean shouldFlush() {
            pendingCount++;

            if ((flushInProgress && pendingCount >= forcedFlushThreshold)
                    || pendingCount >= maxBatchSize) {

                DebugLog.debug(() -> "BatchSync: forceFlush=" + flushInProgress + ", count=" + pendingCount);
                pendingCount = 0;
                return true;
            }
            return false;
        }

        @Override
        public Boolean get() {
            // Each get() call changes pendingCount, so it counts as a write and should not be
            // called just to check the state.
            return shouldFlush();
        }
    }
}
