/*
 * Parses the java.version system property into a major version number once, at class load, and
 * lazily checks whether the JVM was launched with a jdwp agent. parseVersion tries the dotted
 * format first, then the leading digits. It returns 6 when neither attempt yields a number.
 */
package com.calvelia.activities.platform2;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Retrieves version information related to the JVM in use, and detects whether the debugger is
 * attached.
 */
public final class JavaVersion {

    private static final int javaVersion = detectJavaVersion();

    private static Boolean debuggerAttached = null;

    private JavaVersion() {
    }

    private static int detectJavaVersion() {
        return parseVersion(System.getProperty("java.version"));
    }

    /**
     * Examples: 1.8.0_292 gives 8 through parseMajorVersion, 17.0.2 gives 17, and 21-ea fails the
     * dotted parse but gives 21 from its leading digits.
     */
    static int parseVersion(String version) {
        int ver = parseMajorVersion(version);
        if (ver == -1) {
            ver = parseLeadingDigits(version);
        }
        if (ver == -1) {
            return 6;
        } else {
            return ver;
        }
    }

    /**
     * Handles both the legacy "1.x" and the newer "x.y" version formats.
     */
    private static int parseMajorVersion(String version) {
        try {
            String[] pieces = version.split("[._]");
            int major = Integer.parseInt(pieces[0]);
            if (major == 1 && pieces.length > 1) {
                return Integer.parseInt(pieces[1]);
            } else {
                return major;
            }
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * A version whose first character is not a digit leaves no digits to parse, so the parse
     * throws and -1 is returned.
     */
    private static int parseLeadingDigits(String version) {
        try {
            StringBuilder leadingDigits = new StringBuilder();
            for (int i = 0; i < version.length(); i++) {
                char c = version.charAt(i);
                if (!Character.isDigit(c)) {
                    break;
                }
                leadingDigits.append(c);
            }
            return Integer.parseInt(leadingDigits.toString());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    public static int getJavaVersion() {
        return javaVersion;
    }

    /**
     * True if the JVM was started with the jdwp debugging agent.
     */
    public static boolean isDebugging() {
        // Checked again inside the lock so concurrent first callers compute the flag only once;
        // any failure reading the JVM arguments counts as not debugging.
        if (debuggerAttached == null) {
            // Initialize once only, in a thread-safe fashion
            synchronized (JavaVersion.class) {
                if (debuggerAttached == null) {
                    try {
                        List<String> inputArguments = ManagementFactory.
                                getRuntimeMXBean().getInputArguments();
                        // Matches jdwp anywhere in the joined argument list, e.g. an argument
                        // -agentlib:jdwp=transport=dt_socket yields true.
                        debuggerAttached = inputArguments.toString().contains("jdwp");
                    } catch (Throwable t) {
                        debuggerAttached = false;
                    }
                }
            }
        }
        return debuggerAttached;
    }
}
