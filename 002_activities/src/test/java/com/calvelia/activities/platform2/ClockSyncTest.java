package com.calvelia.activities.platform2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ClockSyncTest {

    private static String systemHour() throws Exception {
        Process date = new ProcessBuilder("date", "+%H").start();
        return new String(date.getInputStream().readAllBytes()).trim();
    }

    @Test
    void aZoneTwoHoursOffIsSetRightInOnePass() throws Exception {
        TimeZone original = TimeZone.getDefault();
        ClockSync.syncTimeZone();
        int hours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", hours + 2)));
        try {
            assertTrue(ClockSync.syncTimeZone());
            assertEquals(systemHour(), new SimpleDateFormat("HH").format(new Date()));
        } finally {
            TimeZone.setDefault(original);
        }
    }
}
