package com.calvelia.activities.platform;

import com.calvelia.activities.platform2.TextUtils;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.User32;

/**
 * Windows: window titles need no permission; the workstation is locked through user32.
 */
public class WinPlatformManagerImpl extends PlatformManager {

    @Override
    public boolean isConfigured(boolean keepAlive) {
        return true;
    }

    @Override
    public void configure(boolean firstLogon) {
        java.util.logging.Logger.getLogger("WinPlatformManager").info("Windows needs no permission: nothing to configure.");
    }

    @Override
    public boolean lockDesktop() {
        return User32.INSTANCE.LockWorkStation().booleanValue();
    }

    @Override
    public String getHostName() {
        String hostname = Kernel32Util.getComputerName();
        return TextUtils.hasText(hostname) ? hostname : System.getenv("COMPUTERNAME");
    }
}
