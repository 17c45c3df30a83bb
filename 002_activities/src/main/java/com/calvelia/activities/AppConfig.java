package com.calvelia.activities;

import com.calvelia.activities.installer.InstallerConstants;

/**
 * Start-up settings of the agent.
 */
public final class AppConfig {

    /** Development mode (-DdevMode=true): ./config.properties wins, sign-in and exit in the tray menu */
    public static boolean devMode;

    /** Key of config.bin and the focus cache; the installer and the updater write with the same one */
    public static final byte[] keyBytes = InstallerConstants.agentKey;

    public static void load() {
        devMode = Boolean.getBoolean("devMode");
    }
}
