/*
 * Named elapsed-time clocks held in a process-wide registry and persisted as "start|accumulated"
 * text in a clocks folder of the data directory. getOrCreate returns the single instance for each
 * name, load restores a saved clock and save writes it back. Elapsed time is the accumulated
 * millis plus the time since start.
 */
package com.calvelia.activities.support;

import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Provides the ability to store current state and restore it, or continue it later.
 */
public final class PersistentClock {

    /**
     * Guarded by synchronizing on the map itself in getOrCreate and find.
     */
    private static final HashMap<String, PersistentClock> clocks = new HashMap<>();
    private final String name;
    private final Logger logger;
    private volatile long accumulatedMillis = 0;
    private volatile long startMillis;

    private PersistentClock(String name) {
        this.name = name;
        logger = Logger.getLogger(PersistentClock.class.getName() + "." + name);
        // A new clock starts counting at creation time.
        reset();
    }

    public boolean load() throws IOException {
        File clockFile = new File(DataDirectory.getPath() + "/clocks", this.name);

        if (clockFile.exists()) {
            try (FileInputStream fis = new FileInputStream(clockFile)) {
                String data = FileUtils.readString(fis).toString();
                String[] parts = data.split("\\|");

                // Any failure here, including a missing "|" or a non-numeric part, is caught and
                // logged; the clock is then reset and false is returned, so both fields are
                // restarted rather than left half-loaded.
                startMillis = Long.parseLong(parts[0].trim());
                accumulatedMillis = Long.parseLong(parts[1].trim());

                return true;

            } catch (Exception ex) {
                logger.throwing(PersistentClock.class.getName(), "load", ex);
            }
        }

        reset();
        return false;
    }

    public void save() throws Exception {
        File clockDir = new File(DataDirectory.getPath() + "/clocks");
        // The folder is created on demand before the clock is written.
        clockDir.mkdirs();

        File clockFile = new File(clockDir, this.name);
        FileUtils.writeString(clockFile, startMillis + "|" + accumulatedMillis);
    }

    public void delete() {
        // Memory is reset even when the file cannot be removed; that case is only logged.
        this.reset();

        File clockFile = new File(DataDirectory.getPath() + "/clocks", this.name);
        if (clockFile.exists()) {
            if (!clockFile.delete()) {
                logger.warning(() -> "Could not delete clock file '" + clockFile.getAbsolutePath() + "'.");
            }
        }
    }

    public void reset() {
        start(System.currentTimeMillis());
    }

    public void start(long millis) {
        accumulatedMillis = 0;
        startMillis = millis;
    }

    public long getElapsedSeconds() {
        long millis = System.currentTimeMillis();
        // Example: a clock started 1500 ms ago with 500 ms accumulated gives 2 here and 2.0 from
        // the precise version; integer division truncates, so 1999 ms gives 1.
        return (accumulatedMillis + (millis - startMillis)) / 1000L;
    }

    public double getElapsedSecondsPrecise() {
        long millis = System.currentTimeMillis();
        return (accumulatedMillis + (millis - startMillis)) / 1000.0;
    }

    @Override
    public String toString() {
        return "Clock '" + name + "' on " + getElapsedSecondsPrecise() + " seconds.";
    }

    public static PersistentClock getOrCreate(String name) {

        synchronized (clocks) {

            // find takes the same lock again, which Java monitors allow for the thread that
            // already holds it.
            PersistentClock perClock = find(name);

            if (perClock == null) {
                clocks.put(name, perClock = new PersistentClock(name));
            }

            return perClock;
        }
    }

    public static PersistentClock find(String name) {
        synchronized (clocks) {
            return clocks.get(name);
        }
    }

    public long getStartMillis() {
        return startMillis;
    }
}
