package com.calvelia.activities.absence;

import com.calvelia.activities.support.DayUtils;

import java.util.Calendar;
import java.util.Date;

import javax.swing.SpinnerDateModel;

public class TimeRangeSpinnerModel extends SpinnerDateModel {
    private final Date min;
    private final Date max;

    public TimeRangeSpinnerModel(final Date start, final Date min, final Date max) {
        super(DayUtils.toTimeOnly(start), null, null, Calendar.MINUTE);
        this.min = DayUtils.toTimeOnly(min);
        Date omax = DayUtils.toTimeOnly(max);
        if (omax.before(this.min)) {
            // one day later
            omax = new Date(omax.getTime() + 86400000L);
        }
        this.max = omax;
    }


    @Override
    public Object getNextValue() {
        // steps of five minutes
        Date next = new Date(((Date) getValue()).getTime() + 300000L);
        return max.compareTo(next) >= 0 ? next : null;
    }

    @Override
    public Object getPreviousValue() {
        Date prev = new Date(((Date) getValue()).getTime() - 300000L);
        return min.compareTo(prev) <= 0 ? prev : null;
    }
}
