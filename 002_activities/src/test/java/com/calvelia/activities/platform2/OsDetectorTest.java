package com.calvelia.activities.platform2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OsDetectorTest {

    @Test
    void linuxGivesTheOsCodeAndVersionTheApiPathsUse() {
        assertEquals('L', OsDetector.getOsCode());
        assertTrue(OsDetector.isLinux() && OsDetector.isUnix());
        assertFalse(OsDetector.isMac() || OsDetector.isWindows());
        assertEquals(System.getProperty("os.version"), OsDetector.getOsInfo().getVersion());
        // the distribution's name, read from /etc, not the bare kernel name
        assertNotEquals("Linux", OsDetector.getOsInfo().getPlatformName());
    }
}
