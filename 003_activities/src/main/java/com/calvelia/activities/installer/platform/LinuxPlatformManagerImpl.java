package com.calvelia.activities.installer.platform;

import com.calvelia.activities.desktop.DirectoriesUtil;
import com.calvelia.activities.desktop.IOUtils;
import com.calvelia.activities.installer.Main;
import com.calvelia.activities.platform2.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Linux: the agent is the folder "activities" in the install dir (its jar, libraries, configuration and its launcher
 * "activities"); it starts at every user's login through an XDG autostart entry that runs the launcher.
 */
public class LinuxPlatformManagerImpl extends PlatformManager {

    static final String APP = "activities";
    static final String AUTOSTART_ENTRY = "calvelia-activities.desktop";

    @Override
    public String getDefaultDir() {
        return "/opt/calvelia";
    }

    /** The agent's folder in the install dir, and its launcher's name in it */
    @Override
    public String getExecutableFilename() {
        return APP;
    }

    private static File launcher(File installationDir) {
        return new File(new File(installationDir, APP), APP);
    }

    /** The system-wide autostart folder: the first of $XDG_CONFIG_DIRS (default /etc/xdg) */
    static File autostartDir() {
        String dirs = System.getenv("XDG_CONFIG_DIRS");
        return new File(TextUtils.hasText(dirs) ? dirs.split(":")[0] : "/etc/xdg", "autostart");
    }

    @Override
    public boolean installApp(File installationDir, boolean clearData, boolean buildDebPkg, boolean update, Runnable afterInstallWatcher) throws Exception {
        launcher(installationDir).setExecutable(true, false);
        if (clearData) {
            clearUserData();
        }
        File entry = new File(autostartDir(), AUTOSTART_ENTRY);
        if (!update) {
            entry.delete();
        }
        entry.getParentFile().mkdirs();
        IOUtils.write(entry, "[Desktop Entry]\nType=Application\nName=Activities\nComment=Records what you work on\n"
                + "Exec=\"" + launcher(installationDir).getAbsolutePath() + "\"\n"
                + "Path=" + launcher(installationDir).getParent() + "\nTerminal=false\nX-GNOME-Autostart-enabled=true\n");
        if (afterInstallWatcher != null) {
            afterInstallWatcher.run();
        }
        return false;
    }

    @Override
    public boolean isInstalled(File installationPath) {
        return launcher(installationPath).exists();
    }

    @Override
    public void uninstallApp(File installationDir, boolean clearData, Observer observer) throws Exception {
        if (observer != null) {
            observer.update(null, new String[]{TextUtils.getMessage("installer.uninstalling-services")});
            observer.update(null, 10);
        }
        new File(autostartDir(), AUTOSTART_ENTRY).delete();
        if (observer != null) {
            observer.update(null, new String[]{TextUtils.getMessage("installer.uninstalling-application")});
            observer.update(null, 20);
        }
        IOUtils.deleteRecursively(new File(installationDir, APP));
        if (clearData) {
            clearUserData();
        }
        if (observer != null) {
            observer.update(null, new String[]{TextUtils.getMessage("installer.uninstall-application")});
            observer.update(null, 95);
        }
    }

    /** Deletes every user's agent data (journal, settings, logs) */
    private void clearUserData() throws Exception {
        for (String home : lines("getent", "passwd")) {
            String[] fields = home.split(":");
            if (fields.length > 5 && fields[5].startsWith("/")) {
                File data = new File(DirectoriesUtil.getWorkingDirectoryByUser(fields[5]));
                if (data.exists()) {
                    IOUtils.deleteRecursively(data);
                }
            }
        }
    }

    /**
     * Asks the agents started from the agent's folder (the install dir, or the folder itself) to stop through the
     * .shutdown file they watch, then ends the ones left
     */
    @Override
    public void stopApp(File installationPath) {
        File app = isInstalled(installationPath) ? new File(installationPath, APP) : installationPath;
        if (!new File(app, APP).exists()) {
            return;
        }
        try {
            IOUtils.write(new File(app, ".shutdown"), "installer\n");
            String pattern = "-DcurrentDir=" + app.getAbsolutePath();
            for (int i = 0; i < 20 && !lines("pgrep", "-f", "--", pattern).isEmpty(); i++) {
                Thread.sleep(1000);
            }
            waitProcess(new ProcessBuilder("pkill", "-f", "--", pattern).start(), 10);
            new File(app, ".shutdown").delete();
        } catch (Exception e) {
            Main.LOGGER.log(Level.WARNING, "Stopping the agent", e);
        }
    }

    @Override
    public String[] getLoggedUsers() throws Exception {
        Set<String> users = new LinkedHashSet<>();
        for (String line : lines("who")) {
            if (!line.isBlank()) {
                users.add(line.split("\\s+")[0]);
            }
        }
        return users.toArray(new String[0]);
    }

    /** The user's agent data dir, as on the other platforms */
    @Override
    public File getUserHome(String user) throws Exception {
        Set<String> entry = lines("getent", "passwd", user.split(",")[0]);
        if (entry.isEmpty()) {
            return null;
        }
        return new File(DirectoriesUtil.getWorkingDirectoryByUser(entry.iterator().next().split(":")[5]));
    }

    private static Set<String> lines(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        Set<String> lines = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        process.waitFor(10, TimeUnit.SECONDS);
        return lines;
    }
}
