package com.calvelia.activities.platform;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Linux desktop (X11): window titles need no permission; the desktop is locked through the session manager.
 */
public class LinuxPlatformManagerImpl extends PlatformManager {

    private static final Logger LOGGER = Logger.getLogger("LinuxPlatformManager");
    private static final String[][] LOCK_COMMANDS = {
            {"loginctl", "lock-session"},
            {"xdg-screensaver", "lock"},
    };

    @Override
    public boolean isConfigured(boolean keepAlive) {
        if ("wayland".equalsIgnoreCase(System.getenv("XDG_SESSION_TYPE"))) {
            LOGGER.warning("Wayland session: only windows of X11 (XWayland) programs can be seen.");
        }
        return true;
    }

    @Override
    public void configure(boolean firstLogon) {
        LOGGER.info("X11 gives window titles and idle time without a permission: nothing to configure.");
    }

    @Override
    public boolean lockDesktop() {
        for (String[] command : LOCK_COMMANDS) {
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                if (process.waitFor(15, TimeUnit.SECONDS) && process.exitValue() == 0) {
                    return true;
                }
                process.destroy();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Lock command not available: {0}", command[0]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        LOGGER.warning("No lock command worked (loginctl lock-session, xdg-screensaver lock).");
        return false;
    }
}
