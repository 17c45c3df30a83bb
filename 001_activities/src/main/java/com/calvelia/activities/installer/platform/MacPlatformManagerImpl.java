/*
 * Implements the installer's macOS hooks by writing launchd property lists that point into the app
 * bundle, registering and unregistering them, and installing, stopping and removing the bundle.
 * Installation runs correctPermissions first. It then rewrites two plists: a launch agent that
 * opens the bundle when loaded, and a system launch daemon that keeps a watcher jar running on the
 * bundle's embedded Java. On a fresh install, older copies of both are removed before they are
 * rewritten. Removal unregisters both with launchctl, deletes their plists and the bundle, and can
 * wipe per-user working directories found through dscacheutil. Shell commands run through /bin/sh
 * -c, and most waits are bounded by PlatformManager.waitProcess.
 */
package com.calvelia.activities.installer.platform;

import com.calvelia.activities.desktop.DirectoriesUtil;
import com.calvelia.activities.desktop.IOUtils;
import com.calvelia.activities.platform2.TextUtils;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

/**
 * Animal Sniffer skips its JRE API signature check for this class, which calls newer APIs such as
 * Process.waitFor with a timeout.
 */
@IgnoreJRERequirement
public class MacPlatformManagerImpl extends PlatformManager {

    /**
     * Logger.throwing records at FINER level, so every failure this class swallows shows up only
     * when that level is enabled for this logger.
     */
    private static final Logger LOGGER = Logger.getLogger("mac-platform");

    /**
     * Sets the dock icon through reflection, so the class still loads where the extension class is
     * absent; any failure, including a missing class or method, is ignored and the icon stays
     * unchanged.
     */
    @Override
    public void updateGUIIcon(Image image) {
        try {
            Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
            Object application = applicationClass.getDeclaredMethod("getApplication").invoke(null);
            applicationClass.getDeclaredMethod("setDockIconImage", Image.class).invoke(application, image);
        } catch (Exception ex) {
        }
    }

    @Override
    public String getDefaultDir() {
        return "/Applications";
    }

    @Override
    public String getExecutableFilename() {
        // The bundle directory name; every path below is built as installationDir, separator, then
        // this name, and stopApp greps for the same name.
        return "CalveLia Activities.app";
    }

    @Override
    public void stopApp(File installationDir) {
        try {
            // Lists all processes, keeps lines containing the bundle's launcher path, drops the
            // grep line itself, takes the PID column and force-kills each PID; waitProcess gives
            // the pipeline about 15 seconds.
            waitProcess(Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "ps aux | grep \"/CalveLia Activities.app/Contents/MacOS/JavaAppLauncher\" | grep -v \" grep \" | awk '{print $2}' | xargs kill -9"}), 15);
        } catch (Exception ex) {
            LOGGER.throwing("MacPlatformManagerImpl", "stopApp (kill java)", ex);
        }

        try {
            // Sends SIGHUP to process 1 without waiting for it; a failure is only logged.
            Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "kill -s HUP 1"});
        } catch (Exception ex) {
            LOGGER.throwing("MacPlatformManagerImpl", "stopApp (HUP launchp)", ex);
        }
    }

    @Override
    public boolean installApp(final File installationDir, boolean clearData, boolean buildDebPkg, boolean update, Runnable afterInstallWatcher) throws Exception {
        try {
            if (clearData) {
                // Selects dscacheutil user records whose uid is 5 followed by two digits, 501 for
                // instance; the context lines around each match bring in its dir: line, whose
                // second field is the home path.
                List<String> usersDirs = execCmd("dscacheutil -q user | grep -A 3 -B 2 -e uid:\\ 5'[0-9][0-9]' | grep -e dir:\\  | awk '{print $2}'");
                for (int i = 0; i < usersDirs.size(); i++) {
                    String userDir = usersDirs.get(i);
                    IOUtils.deleteRecursively(new File(DirectoriesUtil.getWorkingDirectoryByUser(userDir)));
                }
            }
        } catch (Exception ex) {
            // Any failure while clearing user data is only logged, so installation goes on.
            LOGGER.throwing("MacPlatformManagerImpl", "clearUserData", ex);
        }

        // Runs before the agent and daemon are written so the launcher, java and jspawnhelper
        // binaries are executable when launchd starts them.
        correctPermissions(installationDir);
        // On a fresh install, earlier registrations are unregistered and their plists deleted
        // first, with errors ignored; on update the plist files are just overwritten.
        if (!update) {
            uninstallAgentDaemon(true); //Remove old daemon
        }
        installAgentDaemon(installationDir);
        if (!update) {
            uninstallWatcherDaemon(true); //Remove old daemon
        }
        installWatcherDaemon(installationDir);

        // Every path that completes returns false.
        return false;
    }

    @Override
    public boolean isInstalled(File installationDir) {
        // Installed means the bundle's Contents/MacOS/JavaAppLauncher file exists; the bundle
        // directory alone is not enough.
        return new File(installationDir.getAbsolutePath() + File.separator + getExecutableFilename() + "/Contents/MacOS", "JavaAppLauncher").exists();
    }

    @Override
    public void uninstallApp(File installationDir, boolean clearData, Observer observer) throws Exception {
        if (observer != null) {
            observer.update(null, new String[]{TextUtils.getMessage("installer.uninstalling-services")});
            // The observer receives a one-element String[] as a status message and an Integer as
            // progress: 10, then 20, then 95.
            observer.update(null, 10);
        }
        // Without an observer, errors are swallowed. With one, a failed unregister or delete
        // aborts the uninstall with a RuntimeException before the bundle is removed.
        uninstallAgentDaemon(observer == null);
        uninstallWatcherDaemon(observer == null);

        if (observer != null) {
            observer.update(null, new String[]{TextUtils.getMessage("installer.uninstalling-application")});
            observer.update(null, 20);
        }
        // Deletes the whole .app bundle directory.
        IOUtils.deleteRecursively(new File(installationDir.getAbsolutePath(), getExecutableFilename()));

        if (clearData) {
            List<String> usersDirs = execCmd("dscacheutil -q user | grep -A 3 -B 2 -e uid:\\ 5'[0-9][0-9]' | grep -e dir:\\  | awk '{print $2}'");
            // execCmd yields null rather than an empty list when no matching users exist, hence
            // the null check in the loop condition.
            for (int i = 0; usersDirs != null && i < usersDirs.size(); i++) {
                String userDir = usersDirs.get(i);
                IOUtils.deleteRecursively(new File(DirectoriesUtil.getWorkingDirectoryByUser(userDir)));
            }
        }

        if (observer != null) {
            observer.update(null, new String[]{TextUtils.getMessage("installer.uninstall-application")});
            observer.update(null, 95);
        }
    }

    /**
     * Runs cmd through /bin/sh -c and collects each line of its standard output; stderr is never
     * read, and both it and stdin are closed together with the reader. Returns null, not an empty
     * list, when the command printed nothing.
     */
    private static List<String> execCmd(String cmd) throws IOException {
        Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", cmd});
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                InputStream errors = process.getErrorStream(); OutputStream input = process.getOutputStream()) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }

        return lines.isEmpty() ? null : lines;
    }

    private void installAgentDaemon(File installationDir) throws IOException {
        // Overwrites the agent plist. ProgramArguments runs open -g -a on the bundle, which
        // launches it without bringing it to the foreground, and RunAtLoad starts it as soon as
        // launchd loads the agent. Only the installation directory part is escaped; the appended
        // bundle name is a constant.
        OutputStream output = new FileOutputStream("/Library/LaunchAgents/com.calvelia.activities.LaunchAgent.plist");
        output.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n"
                + "<dict>\n"
                + "	<key>Label</key>\n"
                + "	<string>com.calvelia.activities.LaunchAgent</string>\n"
                + "	<key>ProgramArguments</key>\n"
                + "	<array>\n"
                + "		<string>open</string>\n"
                + "		<string>-g</string>\n"
                + "		<string>-a</string>\n"
                + "		<string>" + escapeXml(installationDir.getAbsolutePath()) + File.separator + getExecutableFilename() + "</string>\n"
                + "	</array>\n"
                + "	<key>RunAtLoad</key>\n"
                + "	<true/>\n"
                + "</dict>\n"
                + "</plist>").getBytes());
        output.flush();
        output.close();
    }

    /**
     * Unregisters the launch agent by label and deletes its plist, and does nothing if the file is
     * absent. When silent, every failure is only logged. Otherwise a launchctl error or delete
     * failure surfaces as a RuntimeException; a delete failure arrives wrapped twice, because it
     * is thrown inside the try.
     */
    private void uninstallAgentDaemon(boolean silent) {
        try {
            File agentDaemonFile = new File("/Library/LaunchAgents/com.calvelia.activities.LaunchAgent.plist");
            if (agentDaemonFile.exists()) {
                // sudo launchctl remove gets about 15 seconds before waitProcess destroys it.
                waitProcess(Runtime.getRuntime().exec(new String[]{"sudo", "launchctl", "remove", "com.calvelia.activities.LaunchAgent"}), 15);
                if (!agentDaemonFile.delete() && !silent) {
                    throw new RuntimeException("Cannot delete file: \"/Library/LaunchAgents/com.calvelia.activities.LaunchAgent.plist\"");
                }
            }
        } catch (Exception ex) {
            LOGGER.throwing("MacPlatformManagerImpl", "uninstallAgentDaemon", ex);
            
            if (!silent) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void installWatcherDaemon(File installationDir) throws IOException {
        // The daemon starts the bundle's embedded java headless with a 32 to 64 MB heap and runs
        // watcher.jar with the bundle path as its only argument. KeepAlive restarts it whenever it
        // exits, and ThrottleInterval spaces restarts at least 5 seconds apart.
        OutputStream output = new FileOutputStream("/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist");
        output.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n"
                + "<dict>\n"
                + "	<key>Label</key>\n"
                + "	<string>com.calvelia.activities.LaunchWatcher</string>\n"
                + "	<key>ProgramArguments</key>\n"
                + "	<array>\n"
                + "		<string>" + escapeXml(installationDir.getAbsolutePath()) + File.separator + getExecutableFilename() + "/Contents/PlugIns/JRE/Contents/Home/jre/bin/java</string>\n"
                + "		<string>-Djava.awt.headless=true</string>\n"
                + "		<string>-Dsun.java2d.fontpath=</string>\n"
                + "		<string>-XX:+DisableAttachMechanism</string>\n"
                + "		<string>-Xms32m</string>\n"
                + "		<string>-Xmx64m</string>\n"
                + "		<string>-jar</string>\n"
                + "		<string>" + escapeXml(installationDir.getAbsolutePath()) + File.separator + getExecutableFilename() + "/Contents/Java/lib/watcher.jar</string>\n"
                + "		<string>" + escapeXml(installationDir.getAbsolutePath()) + File.separator + getExecutableFilename() + "</string>\n"
                + "	</array>\n"
                + "	<key>KeepAlive</key>\n"
                + "	<true/>\n"
                + "	<key>ThrottleInterval</key>\n"
                + "	<integer>5</integer>\n"
                + "</dict>\n"
                + "</plist>").getBytes());
        output.flush();
        output.close();

        //Stop current daemon
        try {
            // Unloads any running copy first so the following load picks up the new plist; -F
            // ignores the Disabled key, and the wait is capped at 60 seconds with its result
            // ignored.
            Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "launchctl unload -F \"/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist\""}).waitFor(60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOGGER.throwing("MacPlatformManagerImpl", "installWatcherDaemon (unload)", ex);
        }

        //Start new daemon
        try {
            // The load is not waited on; -w also clears the Disabled override. Only a failure to
            // start the shell is rethrown, as a RuntimeException.
            Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "launchctl load -w -F \"/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist\""});
        } catch (IOException ex) {
            LOGGER.throwing("MacPlatformManagerImpl", "installWatcherDaemon (load)", ex);
            
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same contract as uninstallAgentDaemon, but launchctl remove runs through sudo /bin/sh -c for
     * the daemon's label.
     */
    private void uninstallWatcherDaemon(boolean silent) {
        try {
            File watcherDaemonFile = new File("/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist");
            if (watcherDaemonFile.exists()) {
                waitProcess(Runtime.getRuntime().exec(new String[]{"sudo", "/bin/sh", "-c", "launchctl remove com.calvelia.activities.LaunchWatcher"}), 15);
                if (!watcherDaemonFile.delete() && !silent) {
                    throw new RuntimeException("Cannot delete file: \"/Library/LaunchDaemons/com.calvelia.activities.LaunchWatcher.plist\"");
                }
            }
        } catch (Exception ex) {
            LOGGER.throwing("MacPlatformManagerImpl", "uninstallWatcherDaemon", ex);
            
            if (!silent) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * All three chmod calls share one try, so an exception on one skips the ones after it; each
     * gets about 5 seconds, and exit codes are ignored.
     */
    private void correctPermissions(File installationDir) {
        try {
            waitProcess(Runtime.getRuntime().exec(new String[]{"sudo", "chmod", "+x", installationDir.getAbsolutePath() + File.separator + getExecutableFilename() + "/Contents/MacOS/JavaAppLauncher"}), 5);
            waitProcess(Runtime.getRuntime().exec(new String[]{"sudo", "chmod", "+x", installationDir.getAbsolutePath() + File.separator + getExecutableFilename() + "/Contents/PlugIns/JRE/Contents/Home/jre/bin/java"}), 5);
            waitProcess(Runtime.getRuntime().exec(new String[]{"sudo", "chmod", "+x", installationDir.getAbsolutePath() + File.separator + getExecutableFilename() + "/Contents/PlugIns/JRE/Contents/Home/jre/lib/jspawnhelper"}), 5);
        } catch (Exception ex) {
            LOGGER.throwing("MacPlatformManagerImpl", "correctPermissions", ex);
        }
    }

    @Override
    public String[] getLoggedUsers() throws Exception {
        // Each loginwindow process yields one line of the form user,pid, for example admin,312;
        // getUserHome and markToWatcherStartAppForAllUsers take the name before the comma.
        Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "ps auxww | grep \"/System/Library/CoreServices/loginwindow.app/Contents/MacOS/loginwindow\" | grep -v \"grep\" | awk '{print $1\",\"$2}'"});
        String user;
        List<String> users = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            while ((user = reader.readLine()) != null) {
                users.add(user);
            }
        }
        return users.toArray(new String[users.size()]);
    }

    @Override
    public File getUserHome(String user) throws Exception {
        // The user name is passed as a positional shell argument ($1) so it is never parsed as shell code
        Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "dscacheutil -q user | grep -A 10 -B 0 -e \"name: $1\" | grep -e 'dir: ' | awk '{print $2}'", "sh", user.split(",")[0]});
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Only the first output line is used, and the app data folder under that home is
            // returned without being created.
            return new File(reader.readLine() + "/Library/Application Support/calvelia/Activities");
        }
    }

    /** Escapes a value for use as text inside the plist XML */
    private static String escapeXml(final String text) {
        // & must be replaced first: for a<b the result is a&lt;b, whereas replacing & last would
        // turn it into a&amp;lt;b. Quotes are left alone.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
