/*
 * Defines the platform-specific operations, with default implementations, and holds the one
 * instance chosen by operating system. The static initializer loads the Mac, Windows or Linux
 * subclass by name and creates it reflectively; callers reach it through getInstance(). The
 * defaults treat the desktop as locked, the parent process as alive and every window as in the
 * active space. The process helpers run netstat and ps and parse their first output line.
 */
package com.calvelia.activities.platform;

import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.support.DebugLog;
import com.calvelia.activities.support.NumberUtils;
import com.sun.jna.Native;
import com.sun.jna.platform.unix.LibC;

import java.awt.TrayIcon;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public abstract class PlatformManager {

    private static final PlatformManager INSTANCE;

    static {
        // An unknown OS, or a subclass that cannot be loaded, throws from the static initializer,
        // so the class fails to initialize and is unusable.
        try {
            String cls;
            if (OsDetector.isMac()) {
                cls = "com.calvelia.activities.platform.MacPlatformManagerImpl";
            } else if (OsDetector.isWindows()) {
                cls = "com.calvelia.activities.platform.WinPlatformManagerImpl";
            } else if (OsDetector.isLinux()) {
                cls = "com.calvelia.activities.platform.LinuxPlatformManagerImpl";
            } else {
                throw new RuntimeException("Unknow OS:" + OsDetector.getOsInfo());
            }
            INSTANCE = (PlatformManager) Class.forName(cls).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract boolean isConfigured(boolean keepAlive);

    public abstract void configure(boolean firstLogon);

    public void toFront(Window window) {
        SwingUtilities.invokeLater(window::toFront);
    }

    public boolean isDarkTheme() {
        return false;
    }

    public void fixTrayIcon(final TrayIcon trayIcon) {
    }

    public String getHostName() {
        String hostname = null;
        try {
            // 255-byte buffer; Native.toString reads up to the first NUL byte. Errors are
            // swallowed and lead to the environment fallback.
            byte[] name = new byte[255];
            if (LibC.INSTANCE.gethostname(name, name.length) == 0) {
                hostname = Native.toString(name);
            }
        } catch (Throwable e) {
        }
        // Falls back to the HOSTNAME variable, so the result may still be null.
        if (TextUtils.isBlank(hostname))
            hostname = System.getenv("HOSTNAME");
        return hostname;
    }

    public abstract boolean lockDesktop();

    public boolean checkIsLocked() {
        return true;
    }

    public void startLockHelper() {
    }

    public void stopLockHelper() {
    }

    public String getPortPid(int localPort, int remotePort) {
        try {
            // Picks established TCP lines that match both ports and prints their ninth column;
            // only the first output line is read, and it must be numeric.
            Process process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c",
                    "netstat -nv -p tcp | grep '" + localPort + ".*" + remotePort + ".*ESTABLISHED' | awk '{print $9}'" });
            // A command that runs past 15 seconds gives null rather than a partial result.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                return null;
            }

            String pid = new BufferedReader(
                    new InputStreamReader(process.getInputStream())).readLine();
            if (pid == null || !NumberUtils.isNumeric(pid)) {
                return null;
            }
            return pid;
        } catch (IOException e) {
            DebugLog.traceThrowable(() -> e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    public Set<String> getParentProcessTree(String pid, int level) {
        // Insertion-ordered, so the set lists the given pid first and then each ancestor in turn.
        Set<String> parentPidTree = new LinkedHashSet<>();
        parentPidTree.add(pid);

        try {
            for (int i = 0; i < level; i++) {
                Process process = Runtime.getRuntime().exec("ps -o ppid= " + pid);
                if (!process.waitFor(15, TimeUnit.SECONDS)) {
                    break;
                }
                String parentPid = new BufferedReader(
                        new InputStreamReader(process.getInputStream())).readLine();
                // Stops on an empty or non-numeric answer, keeping what was collected so far.
                if (parentPid == null || !TextUtils.hasText(parentPid = parentPid.trim()) || !NumberUtils.isNumeric(parentPid)) {
                    break;
                } else if (Long.parseLong(parentPid) <= 100 || parentPidTree.contains(parentPid)) {
                    break;
                }
                pid = parentPid;
                parentPidTree.add(parentPid);
            }
        } catch (IOException e) {
            DebugLog.traceThrowable(() -> e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return parentPidTree;
    }

    public boolean isParentProcessAlive() {
        return true;
    }

    public boolean isInActiveSpace(Collection<? extends Window> windows) {
        return true;
    }

    public static PlatformManager getInstance() {
        return INSTANCE;
    }
}
