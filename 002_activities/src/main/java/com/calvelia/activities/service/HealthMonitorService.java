/*
 * Runs a periodic watchdog on one high-priority daemon thread, first 3 seconds after start and
 * then 3 seconds after each pass ends. Each pass renews the single-instance lock, rewrites a
 * .health properties file once the last write is over 5 seconds old, and answers a changed
 * .shutdown file by calling Main.exitService. Passes that see no shutdown request are counted, and
 * every 20th one checks heap headroom. On that same pass, if ActivityService reports inactive and
 * the app is not incognito, it checks whether the Swing event thread still answers, calling
 * Main.halt if either check fails; while active it re-syncs the time zone instead.
 */
package com.calvelia.activities.service;

import com.calvelia.activities.Main;
import com.calvelia.activities.platform2.ClockSync;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.SingleInstance;
import com.calvelia.activities.support.HostIdentity;
import com.calvelia.activities.support.Json;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Eager singleton that schedules itself, so run is the body of every scheduled pass.
 */
public class HealthMonitorService extends Service implements Runnable {

    private final static Logger logger = Logger.getLogger("HealthMonitorService");
    private final static HealthMonitorService instance = new HealthMonitorService();
    /**
     * Minimum heap headroom in bytes: 4 × 1024 × 1024 = 4,194,304 on a 32-bit JVM, otherwise
     * 8,388,608.
     */
    private final static long memoryThreshold = (OsDetector.is32BitJvm()?4:8) * 1024 * 1024;
    private ScheduledThreadPoolExecutor executor;
    private File shutdownFile;
    /**
     * Timestamp of the shutdown file when it was last acted on or seen at start; any other
     * timestamp counts as a new request.
     */
    private long lastShutdownModified;
    /**
     * Time of the last successful health write; it stays unchanged when writing fails, so the next
     * pass retries.
     */
    private long lastHealthWrite;
    /**
     * Counts passes that got past the shutdown check; reset to 0 on every 20th.
     */
    private int tickCount = 0;

    public HealthMonitorService() {
        super("HealthMonitor");
    }

    @Override
    protected void onStart() throws Exception {
        // Fixed-delay runs never overlap, so one thread is enough; DiscardPolicy silently drops
        // work offered after shutdown instead of throwing.
        executor = new ScheduledThreadPoolExecutor(1, (Runnable r) -> {
            Thread t = new Thread(null, r, "HealthMonitorService", 65536);
            t.setPriority(Thread.MAX_PRIORITY);
            t.setDaemon(true);
            return t;
        }, new ThreadPoolExecutor.DiscardPolicy());
        // With a fixed delay, a slow pass such as a shutdown wait or the memory checks pushes the
        // next pass back by its own length.
        executor.scheduleWithFixedDelay(this, 3, 3, TimeUnit.SECONDS);
        shutdownFile = new File(OsDetector.isMac()?"/Library/Application Support/calvelia/Activities":System.getProperty("currentDir"), ".shutdown");
        if (shutdownFile.exists() && shutdownFile.isFile()) {
            lastShutdownModified = shutdownFile.lastModified();
        } else {
            // With no file at start, any file created later has a different timestamp and is acted
            // on; an existing file is recorded so it alone does not trigger an exit.
            lastShutdownModified = Long.MIN_VALUE;
        }
        // Writes once right away so the health file exists before the first scheduled pass.
        writeHealthFile();
    }

    @Override
    public void run() {
        try {
            keepInstanceLock();

            // At a 3 s delay this rewrites about every second pass: after a write at 0 s, the pass
            // at 3 s skips (3000 ≤ 5000) and the one at 6 s writes.
            if (System.currentTimeMillis() > lastHealthWrite + 5000) {
                writeHealthFile();
            }

            // A handled or interrupted shutdown check ends the pass before the tick count
            // advances.
            if (!checkShutdownFile()) {
                return;
            }

            tickCount++;
            // The heavy checks run on every 20th counted pass, roughly once a minute at the 3 s
            // delay.
            if (tickCount % 20 != 0) {
                return;
            }

            tickCount = 0;

            if (!checkMemory()) {
                return;
            }

            if (!ActivityService.getInstance().isInactive()) {
                // TimeZone changed?:
                if (ClockSync.syncTimeZone()) {
                    // Rebuilds the Json setup once the default time zone has changed.
                    Json.initGson();
                    String timeZone = TimeZone.getDefault().getDisplayName();
                    logger.log(Level.INFO, "TimeZone changed: {0}.", timeZone);
                }
                return;
            }

            if (!ServiceManager.getInstance().isIncognito()) {
                checkUiResponsive();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Takes the single-instance lock again if its file went away */
    private void keepInstanceLock() {
        if (SingleInstance.isHeld()) {
            try {
                // Any failure is swallowed so the pass still goes on to the health and shutdown
                // checks.
                SingleInstance.tryAcquire("activities", HostIdentity.getProcessId());
            } catch (Exception ex) {
            }
        }
    }

    private boolean checkShutdownFile() {
        // Acts only when the timestamp differs from the recorded one, so each change to the file
        // is handled once.
        if (shutdownFile != null && shutdownFile.exists() && shutdownFile.isFile() && shutdownFile.lastModified() != lastShutdownModified) {
            String serviceName = "unknow", lastSvcName = "None";
            int count = 0;
            // Rereads the file every 250 ms until its first line repeats 10 times in a row, capped
            // at 1000 reads. Example: the first read sets count to 0, reads 2 to 11 raise it to
            // 10, and the loop breaks after ten sleeps, about 2.5 s.
            for (int i = 0; i < 1000; i++) {
                try {
                    // When reading fails, serviceName keeps its previous value, which starts as
                    // "unknow".
                    serviceName = FileUtils.readString(new FileInputStream(shutdownFile)).toString().split("\n")[0];
                } catch (Exception ex) {
                }
                if (lastSvcName.equals(serviceName)) {
                    // Only every fifth repeat is logged, to keep the log short.
                    if (++count % 5 == 0) {
                        logger.log(Level.INFO, "Service \"{0}\" shutdown file detected ({1}).", new Object[]{serviceName, count});
                    }
                } else {
                    count = 0;
                    lastSvcName = serviceName;
                    logger.log(Level.INFO, "Service \"{0}\" shutdown file detected (0).", serviceName);
                }
                if (count >= 10) {
                    break;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // The recorded timestamp is left as is, so the file is checked again on a
                    // later pass.
                    return false;
                }
            }
            // Records the timestamp before exiting so the same file is not handled twice.
            lastShutdownModified = shutdownFile.lastModified();
            logger.log(Level.INFO, "Service \"{0}\" shutdown file (\"{1}\") detected.",
                    new Object[]{serviceName, shutdownFile.getAbsolutePath()});
            Main.exitService(serviceName);
            return false;
        }
        return true;
    }

    /**
     * After calling Main.halt it returns false, which ends the pass.
     */
    private boolean checkMemory() throws InterruptedException {
        int count = 0;
        System.gc();
        Thread.sleep(1000);
        Runtime runtime = Runtime.getRuntime();
        // Headroom is free space in the current heap plus heap the JVM may still grow into.
        // Example: max 256 MiB, total 200 MiB and free 3 MiB give 3 + 56 = 59 MiB.
        long freeMemory = runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory());

        // The count++ inside the log call advances the retry counter; the loop ends after five
        // extra collections or once enough is free.
        while (count < 5 && freeMemory < memoryThreshold) {
            logger.log(Level.WARNING, "Low memory detected ({1}) ({0} bytes) cleaning...",
                    new Object[]{freeMemory, count++});
            System.gc();
            Thread.sleep(1000);
            freeMemory = runtime.freeMemory() + (runtime.maxMemory() - runtime.totalMemory());
        }
        if (freeMemory < memoryThreshold) {
            logger.log(Level.WARNING, "Low memory detected during 5 seconds ({0} bytes), calling halt.", freeMemory);
            Main.halt("low memory:" + freeMemory);
            return false;
        }
        return true;
    }

    private void checkUiResponsive() throws InterruptedException {
        // Set before each posted task and cleared by that task on the event thread; a late task
        // from an earlier round also clears it.
        AtomicBoolean uiUpdate = new AtomicBoolean(false);
        for (int i = 1; i <= 4; i++) {
            uiUpdate.set(true);
            SwingUtilities.invokeLater(() -> {
                uiUpdate.set(false);
            });
            // Waits 1, 2, 3 and then 4 s, giving the event thread 10 s in all before the halt.
            Thread.sleep(1000 * i);
            if (!uiUpdate.get()) {
                break;
            }
            if (i == 4) {
                Main.halt("AWT not responding");
            }
        }
    }

    private void writeHealthFile() {
        try {
            Properties p = new Properties();
            p.setProperty("pid", HostIdentity.getProcessId());
            p.setProperty("last_sync", String.valueOf(SyncService.getInstance().getLastSyncTime()));
            p.setProperty("last_clock", String.valueOf(ActivityService.getInstance().getLastLoopTime()));
            // Properties.store with a null comment writes only a date comment line above the three
            // keys.
            try (FileOutputStream fos = new FileOutputStream(new File(DataDirectory.getPath(false), ".health"))) {
                p.store(fos, null);
            }
            lastHealthWrite = System.currentTimeMillis();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Problems while trying to update health state.", ex);
        }
    }

    @Override
    protected void onStop() throws Exception {
        // Lets a running pass finish for up to 3 s, then interrupts it through shutdownNow.
        executor.shutdown();
        executor.awaitTermination(3, TimeUnit.SECONDS);
        executor.shutdownNow();
    }

    public static HealthMonitorService getInstance() {
        return instance;
    }

}
