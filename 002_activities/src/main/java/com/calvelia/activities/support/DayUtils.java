/*
 * Date helpers that can treat a day as starting a configurable number of minutes after midnight.
 * Instants are shifted back by that offset before calendar fields are read; ServiceManager's
 * start-of-day setting is the default source, and a fixed shift is used when it is null.
 */
package com.calvelia.activities.support;

import com.calvelia.activities.service.ServiceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

public final class DayUtils {


    /**
     * One Calendar per thread, because Calendar is mutable and not thread-safe; each call resets
     * it before use.
     */
    private static final ThreadLocal<Calendar> CALENDAR = ThreadLocal.withInitial(Calendar::getInstance);

    /**
     * Keeps the time of day in the default time zone and moves the date to 1 January 1970, so
     * results compare by clock time alone.
     */
    public static Date toTimeOnly(Date date) {
        Calendar cal = CALENDAR.get();
        cal.setTime(date);
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static boolean isSameDay(long left, long right) {
        return isSameDay(left, right, ServiceManager.getInstance()::getStartOfDayMinutes);
    }

    public static boolean isSameDay(long left, long right, Supplier<Integer> getStartOfDayMinutes) {
        if (left == right) {
            return true;
        }

        Calendar cal = CALENDAR.get();
        cal.setTimeInMillis(left);

        Integer startOfDay = (getStartOfDayMinutes != null) ? getStartOfDayMinutes.get() : null;
        if (startOfDay != null) {
            // Shifts by the offset minus 1 ms. Example with 300 minutes: 17999999 ms is
            // subtracted, so 04:59:59.999 maps to 00:00:00.000 of the same date, while
            // 04:59:59.998 falls on the previous day.
            cal.add(Calendar.MILLISECOND, -(startOfDay * 60 * 1000 - 1));
        } else {
            cal.add(Calendar.MILLISECOND, -14399999);
        }

        int leftValue = cal.get(Calendar.DAY_OF_YEAR);
        int leftYear = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(right);

        if (startOfDay != null) {
            cal.add(Calendar.MILLISECOND, -(startOfDay * 60 * 1000 - 1));
        } else {
            cal.add(Calendar.MILLISECOND, -14399999);
        }

        int rightValue = cal.get(Calendar.DAY_OF_YEAR);
        // The years are compared too, because day-of-year alone would match the same date in
        // different years.
        return leftValue == rightValue && leftYear == cal.get(Calendar.YEAR);
    }

    public static int currentDayOfWeek() {
        return dayOfWeek(ServiceManager.getInstance()::getStartOfDayMinutes);
    }

    public static int dayOfWeek(Supplier<Integer> getStartOfDayMinutes) {
        Calendar cal = Calendar.getInstance();

        Integer startOfDay = (getStartOfDayMinutes != null) ? getStartOfDayMinutes.get() : null;
        if (startOfDay != null) {
            cal.add(Calendar.MILLISECOND, -(startOfDay * 60 * 1000 - 1));
        } else {
            cal.add(Calendar.MILLISECOND, -14399999);
        }

        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Counts from calendar midnight and ignores the start-of-day setting.
     */
    public static int secondsSinceMidnight() {
        Calendar cal = Calendar.getInstance();
        long rightNowMillis = cal.getTimeInMillis();

        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        long midnightMillis = cal.getTimeInMillis();

        return (int) ((rightNowMillis - midnightMillis) / 1000);
    }
}
