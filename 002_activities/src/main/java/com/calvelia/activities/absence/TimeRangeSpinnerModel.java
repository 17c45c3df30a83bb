package com.calvelia.activities.absence;

import com.calvelia.activities.support.DayUtils;

import java.util.Calendar;
import java.util.Date;

import javax.swing.SpinnerDateModel;

/**
 * Date spinner model with its own bounds. The parent gets null bounds, so min and max are enforced
 * only when stepping, not on setValue.
 */
public class TimeRangeSpinnerModel extends SpinnerDateModel {
    private final Date min;
    private final Date max;

    /**
     * Constructs a spinner model that steps in 5 minute increments between the time-of-day parts of min and max.
     *
     * @param start
     *            the current value
     * @param min
     *            the lower bound; only its time of day is used
     * @param max
     *            the upper bound; only its time of day is used, moved to the following day if it lies before min
     */
    public TimeRangeSpinnerModel(final Date start, final Date min, final Date max) {
        // Calendar.MINUTE is passed to the parent, but the overrides below fix each step at 5
        // minutes.
        super(DayUtils.toTimeOnly(start), null, null, Calendar.MINUTE);
        this.min = DayUtils.toTimeOnly(min);
        Date omax = DayUtils.toTimeOnly(max);
        // 86400000 ms is 24 hours. For example, min 22:00 and max 02:00 puts max at 02:00 on the
        // next day.
        if (omax.before(this.min)) {
            // one day later
            omax = new Date(omax.getTime() + 86400000L);
        }
        this.max = omax;
    }


    /**
     * Returns the next value in the sequence only if it's <= the maximum.
     *
     * @return the value 5 minutes later if it is less than or equal to the maximum, else null.
     * @see #getPreviousValue
     */
    @Override
    public Object getNextValue() {
        // steps of five minutes
        Date next = new Date(((Date) getValue()).getTime() + 300000L);
        // Inclusive upper bound: with max 23:55, 23:50 steps to 23:55, and at 23:55 null keeps the
        // value.
        return max.compareTo(next) >= 0 ? next : null;
    }

    /**
     * Returns the previous value in the sequence only if it's >= the minimum.
     *
     * @return the value 5 minutes earlier if it is greater than or equal to the minimum, else null.
     * @see #getNextValue
     */
    @Override
    public Object getPreviousValue() {
        Date prev = new Date(((Date) getValue()).getTime() - 300000L);
        // Inclusive lower bound, the mirror of getNextValue.
        return min.compareTo(prev) <= 0 ? prev : null;
    }
}
