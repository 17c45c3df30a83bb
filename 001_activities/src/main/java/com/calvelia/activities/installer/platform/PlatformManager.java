/*
 * Defines the platform contract the installer works against and picks one implementation per
 * process. The static initializer chooses the macOS, Windows or Linux manager from OsDetector, and
 * getInstance hands out that single instance. Subclasses supply the directory, install, uninstall,
 * stop and user-lookup operations, while the GUI icon, restart and requirement checks default to
 * doing nothing. Two static helpers build on these: markToWatcherStartAppForAllUsers drops a lock
 * file into each logged-in user's data folder via getLoggedUsers and getUserHome, and waitProcess
 * polls a process under a rough time limit.
 */
package com.calvelia.activities.installer.platform;

import com.calvelia.activities.desktop.IOUtils;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.installer.Main;
import com.calvelia.activities.installer.RequerimentException;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Observer;
import java.util.logging.Level;

public abstract class PlatformManager {

    /**
     * Set only by force32Bits(); this class never reads it.
     */
    protected boolean force32Bits = false;

    private static PlatformManager INSTANCE;

    static {
        if (OsDetector.isMac()) {
            INSTANCE = new MacPlatformManagerImpl();
        } else if (OsDetector.isWindows()) {
            INSTANCE = new WinPlatformManagerImpl();
        } else if (OsDetector.isLinux()) {
            INSTANCE = new LinuxPlatformManagerImpl();
        } else {
            // Thrown from the static initializer, this makes loading the class fail with
            // ExceptionInInitializerError, so no PlatformManager exists on an unrecognised OS.
            throw new RuntimeException("Unknow OS:" + OsDetector.getOsInfo());
        }
    }

    /**
     * For MacOS dock
     *
     * @param image
     */
    public void updateGUIIcon(Image image) {
    }

    public abstract String getDefaultDir();

    /**
     * The leading slash resolves name from the classpath root rather than this package. The log
     * shows the resolved URL, which is null when the resource is missing, and the returned stream
     * is then null too.
     */
    public InputStream getOfflineInstallerFile(String name) {
        Main.LOGGER.log(Level.INFO, "Offline installer file {0}: {1}", new Object[]{name, PlatformManager.class.getResource("/" + name)});
        return PlatformManager.class.getResourceAsStream("/" + name);
    }

    public abstract String getExecutableFilename();

    /**
     * Final overload that installs without clearing user data.
     */
    public final boolean installApp(final File installationDir, boolean buildDebPkg, boolean update, Runnable afterInstallWatcher) throws Exception {
        return installApp(installationDir, false, buildDebPkg, update, afterInstallWatcher);
    }

    public abstract boolean installApp(final File installationDir, boolean clearData, boolean buildDebPkg, boolean update, Runnable afterInstallWatcher) throws Exception;

    public abstract boolean isInstalled(File installationPath);

    public abstract void uninstallApp(File installationDir, boolean clearData, Observer observer) throws Exception;

    public abstract void stopApp(File installationPath);

    public abstract String[] getLoggedUsers() throws Exception;

    public abstract File getUserHome(String user) throws Exception;

    public void force32Bits() {
        force32Bits = true;
    }

    public void restart() {
    }

    public void checkRequeriments(boolean install) throws RequerimentException {
    }

    public static PlatformManager getInstance() {
        return INSTANCE;
    }

    /**
     * Writes an "activities.lock" file into the home of every logged-in non-root user.
     *
     * @throws Exception
     */
    public static void markToWatcherStartAppForAllUsers() throws Exception {
        PlatformManager pm = PlatformManager.getInstance();
        String[] users = pm.getLoggedUsers();
        if (users != null) {
            for (String user : users) {
                // Entries may be a bare name or name,pid; root is skipped in either form,
                // case-insensitively.
                if (user != null && !"root".equals(user.toLowerCase()) && !user.toLowerCase().startsWith("root,")) {
                    File userHomeDir = pm.getUserHome(user);
                    if (userHomeDir != null) {
                        if (!userHomeDir.exists()) {
                            // A newly created folder is given to the user named before the comma,
                            // made readable by everyone and writable by its owner only.
                            userHomeDir.mkdirs();
                            Files.setOwner(userHomeDir.toPath(), userHomeDir.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(user.split(",")[0]));
                            userHomeDir.setReadable(true, false);
                            userHomeDir.setWritable(true, true);
                        }
                        File lockFile = new File(userHomeDir, "activities.lock");
                        // Written empty, then opened to reading, writing and execution for every
                        // user.
                        IOUtils.write(lockFile, "");
                        lockFile.setReadable(true, false);
                        lockFile.setWritable(true, false);
                        lockFile.setExecutable(true, false);
                    }
                }
            }
        }
    }

    /**
     * Polls every 50 ms for about secondsAprox seconds. With 15, countMax is 300: if the process
     * still runs, the 301st pass destroys it, and if it is still running on the 302nd pass the
     * method returns -1. Otherwise it returns the exit value once the process has ended.
     */
    public static int waitProcess(Process process, int secondsAprox) throws InterruptedException {
        int count = 0;
        int countMax = secondsAprox * 20;
        while (true) {
            if (++count > countMax) {
                if (count > countMax + 1) {
                    return -1;
                } else {
                    process.destroy();
                }
            }
            Thread.sleep(50);

            if (!isRunning(process)) {
                return process.exitValue();
            }
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process has not ended, which is taken
     * as still running.
     */
    private static boolean isRunning(Process process) {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
}
