package com.calvelia.activities.installer;

public final class InstallerConstants {
    
    public static final boolean verboseLogging = Boolean.valueOf("false");
    public static final byte[] agentKey = "SECRET_KEY".getBytes();
    public static final boolean skipUpdateCheck = Boolean.valueOf("false");
    public static final boolean autoStart = Boolean.valueOf("true");
    
}
