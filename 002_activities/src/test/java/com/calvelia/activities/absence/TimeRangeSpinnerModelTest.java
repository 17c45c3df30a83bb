package com.calvelia.activities.absence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TimeRangeSpinnerModelTest {

    private static Date today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static String time(Object date) {
        return new SimpleDateFormat("HH:mm").format((Date) date);
    }

    @Test
    void unlockRequestTimeStepsWithinItsRangeBothWays() {
        TimeRangeSpinnerModel model = new TimeRangeSpinnerModel(today(10, 5), today(10, 0), today(10, 10));

        assertEquals("10:10", time(model.getNextValue()));
        model.setValue(model.getNextValue());
        assertNull(model.getNextValue());

        model.setValue(model.getPreviousValue());
        assertEquals("10:00", time(model.getPreviousValue()));
        model.setValue(model.getPreviousValue());
        assertNull(model.getPreviousValue());
    }
}
