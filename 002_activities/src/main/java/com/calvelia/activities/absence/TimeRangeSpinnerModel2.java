package com.calvelia.activities.absence;

import com.calvelia.activities.support.DayUtils;

import java.util.Calendar;
import java.util.Date;

import javax.swing.SpinnerDateModel;

public class TimeRangeSpinnerModel2 extends SpinnerDateModel {

	private final Date min;
	private final Date max;

	/**
	 * Constructs a spinner model that steps in 5 minute increments between the time-of-day parts of min and max.
	 *
	 * @param value
	 *            the current value
	 * @param min
	 *            the lower bound; only its time of day is used
	 * @param max
	 *            the upper bound; only its time of day is used, moved to the following day if it lies before min
	 */
	public TimeRangeSpinnerModel2(Date value, Date min, Date max) {
		super(DayUtils.toTimeOnly(value), null, null, Calendar.MINUTE);
		this.min = DayUtils.toTimeOnly(min);
		Date tmpMax = DayUtils.toTimeOnly(max);
		if (tmpMax.before(this.min)) {
			tmpMax = new Date(tmpMax.getTime() + (1000l * 60 * 60 * 24L));
		}
		this.max = tmpMax;
	}

	/**
	 * Returns the next value in the sequence only if it's <= the maximum.
	 *
	 * @return the value 5 minutes later if it is less than or equal to the maximum, else null.
	 * @see #getPreviousValue
	 */
	@Override
	public Object getNextValue() {
		Date next = new Date(((Date) getValue()).getTime() + (5 * 60L * 1000L));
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
		Date next = new Date(((Date) getValue()).getTime() - (5 * 60L * 1000L));
		return min.compareTo(next) <= 0 ? next : null;
	}

}
