/*
 * Resolves and creates the per-user application data directory, then caches its absolute path in a
 * static field so later calls skip the file system. getPath picks an OS-specific relative folder.
 * buildPath joins that folder under an OS-specific base below the home directory. On Mac or Linux,
 * resolvePath then runs a recursive chmod to grant read/write access, optionally through sudo, on
 * a helper thread.
 */
package com.calvelia.activities.platform2;

import java.io.File;

public final class DataDirectory {

    /**
     * Set by the first resolvePath call and never cleared; the chmod thread reads it back through
     * getCachedPath.
     */
    private static String cachedPath;

    /**
     * Returns the application data folder, creating it if needed
     */
    public static String getPath() {
        return getPath(false);
    }

    public static String getPath(boolean useSudo) {
        return resolvePath(getRelativeDir(), useSudo);
    }

    @SuppressWarnings("WeakerAccess")
    public static String resolvePath(String relativeDir, boolean useSudo) {
        // Once a path is cached, relativeDir and useSudo are ignored, so the first caller decides
        // both the directory and whether chmod ran with sudo.
        if (cachedPath != null) {
            return cachedPath;
        }

        String home = System.getProperty("user.home");

        // Assigned before the chmod thread starts so getCachedPath inside the thread sees the new
        // path; mkDirs is true, so folder creation is attempted here.
        cachedPath = buildPath(home, true, relativeDir);

        // Make sure that we are able to access the directory
        if (OsDetector.isUnix()) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Process process;
                            if (useSudo) {
                                process = Runtime.getRuntime().exec(new String[]{
                                        "sudo", "chmod", "-R", "+rw", getCachedPath()});
                            } else {
                                process = Runtime.getRuntime().exec(new String[]{
                                        "chmod", "-R", "+rw", getCachedPath()});
                            }

                            // Make sure it returns
                            process.waitFor();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }, "UnixChmodOnWorkingDirThread");
                thread.start();
                // Waits at most 5000 ms for chmod; the interrupt afterwards breaks the helper
                // thread out of waitFor if chmod is still running, and every failure is swallowed
                // so the path is still returned.
                thread.join(5000);
                thread.interrupt();
            } catch (InterruptedException ignored) {
                // Restore interrupted state
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
                // ignored
            }
        }

        return cachedPath;
    }

    private static String getRelativeDir() {
        final String relativeDir;
        // On Mac and Windows this is appended to an application data base chosen by buildPath;
        // elsewhere it goes straight under home, e.g. home /home/u gives
        // /home/u/.local/share/.calvelia/.activities.
        if (OsDetector.isMac() || OsDetector.isWindows()) {
            relativeDir = "/calvelia/Activities";
        } else {
            relativeDir = "/.local/share/.calvelia/.activities";
        }
        return relativeDir;
    }

    /**
     * Builds the platform specific data folder below the home directory and
     * optionally creates it.
     */
    private static String buildPath(String home, boolean mkDirs, String relativePath) {
        String baseDir;
        if (OsDetector.isWindows()) {
            // The LocalAppData environment variable wins; when it is unset or blank the base
            // becomes home + /AppData/Local.
            String appData = System.getenv("LocalAppData");
            if (TextUtils.isBlank(appData)) {
                appData = home + "/AppData/Local";
            }

            baseDir = appData;
        } else if (OsDetector.isMac()) {
            baseDir = home + "/Library/Application Support";
        } else {
            baseDir = home;
        }

        if (relativePath != null) {
            baseDir += relativePath;
        }

        File file = new File(baseDir);
        if (mkDirs)
            file.mkdirs();

        // The absolute path is returned even if the folders could not be created.
        return file.getAbsolutePath();
    }

    static String getCachedPath() {
        return cachedPath;
    }
}
