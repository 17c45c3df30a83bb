package com.calvelia.activities.platform2;

import java.util.Locale;

@SuppressWarnings("all")
public class OsDetector {

    private static boolean initialized = false;

    // Operating system detection
    private static boolean isMac = false;
    private static boolean isWindows = false;
    private static boolean isLinux = false;
    private static char osCode;

    // Operating system architecture detection
    private static boolean is32BitOs = false;
    private static boolean is32BitJvm = false;

    // Operating system version and name
    private static OsName osInfo;

    // Executed when class is first touched
    static {
        // Runs on first use of the class, which also builds OsName.current and runs its OS probes.
        initialize();
    }

    /**
     * Initialize the platform detector
     */
    public static void initialize() {
        // Later calls return without reading the properties again.
        if (initialized) {
            return;
        } else {
            initialized = true;
        }

        // Save the OS name
        String osName = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);

        // Mac must be tested before Windows, because "darwin" contains "win".
        if (osName.contains("mac") || osName.contains("darwin")) {
            isMac = true;
            isWindows = false;
            isLinux = false;
            osCode = 'M';
        } else if (osName.contains("win")) {
            isMac = false;
            isWindows = true;
            isLinux = false;
            osCode = 'W';
        } else if (osName.contains("nux")) {
            isMac = false;
            isWindows = false;
            isLinux = true;
            osCode = 'L';
        } else {
            // Any other name, including SunOS, gets 'U', and isUnix returns false for it.
            isMac = false;
            isWindows = false;
            isLinux = false;
            osCode = 'U';
        }

        if (isWindows) {
            // The OS is only 32-bit if ProgramFiles(x86) is null
            is32BitOs = System.getenv("ProgramFiles(x86)") == null;
        } else {
            // A missing os.arch defaults to "x86" and counts as 32-bit, while "amd64" or "aarch64"
            // count as 64-bit.
            String osArch = System.getProperty("os.arch", "x86");
            is32BitOs = !osArch.contains("64");
        }

        // Find out if the JVM is 32-bit or not
        String jvmArch = System.getProperty("sun.arch.data.model", is32BitOs ? "32" : "64");

        // When sun.arch.data.model is missing, the fallback follows is32BitOs, so that must be set
        // first.
        is32BitJvm = "32".equals(jvmArch);

        osInfo = OsName.current();
    }

    /**
     * True if we're running Mac OS X.
     */
    public final static boolean isMac() {
        return isMac;
    }

    /**
     * Gets whether an OS is Windows family.
     *
     * @return {@code boolean}
     */
    public final static boolean isWindows() {
        return isWindows;
    }

    /**
     * Gets whether an OS is Linux.
     *
     * @return {@code boolean}
     */
    public final static boolean isLinux() {
        return isLinux;
    }

    /**
     * True only for Linux and Mac, never for 'U' systems.
     */
    public final static boolean isUnix() {
        return isLinux || isMac;
    }

    /**
     * Returns OS code
     * 'W'= Windows, 'M'=Mac, 'L'=Linux, 'U'=Unknown (Unix)
     */
    public final static char getOsCode() {
        return osCode;
    }

    /**
     * True if the current operating system is 32 bit.
     */
    public final static boolean is32BitOs() {
        return is32BitOs;
    }

    /**
     * True if the current JVM is running in 32 bit.
     */
    public final static boolean is32BitJvm() {
        return is32BitJvm;
    }

    /**
     * Returns information about the OS i.e. OS name and version
     */
    public final static OsName getOsInfo() {
        return osInfo;
    }

}
