package com.calvelia.activities.installer;

/**
 * Build constants of the installer and the updater.
 */
public final class Version {

    /** The key of config.bin: the same one the agent reads it with */
    public static final byte[] SECRET = InstallerConstants.agentKey;
    /** Built for a private server (VPS) */
    public static final boolean VPS = false;
    /** On a private server, use the system's proxy settings */
    public static final boolean VPS_PROXY_USE_SYSTEM_SETTINGS = true;

    private Version() {
    }
}
