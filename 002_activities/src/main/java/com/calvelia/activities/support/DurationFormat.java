/*
 * Turns a count of seconds into clock-style text, either fixed "HH:mm:ss" or a shorter form that
 * drops leading zero fields and adds a localized seconds label when only seconds remain.
 */
package com.calvelia.activities.support;

import com.calvelia.activities.platform2.TextUtils;

public final class DurationFormat {

    /**
     * Formatea el tiempo contenido en {@code time} en formato {@code "HH:mm:ss"}
     *
     */
    public static String formatClock(double time) {

        StringBuilder sb = new StringBuilder(8);
        // Whole hours are the input divided by 3600 and truncated. The remainder is then split
        // into minutes and seconds, and any fraction of a second is dropped. Example: 3725 gives 1
        // hour and 125 seconds left, so 2 minutes and 5 seconds, and the result is "01:02:05".
        // More than 99 hours just prints more digits.
        long currTime = (long) (time / 3600);

        if (currTime < 10) {

            sb.append('0');
        }

        sb
                .append(currTime).append(":");

        currTime = (long) time - currTime * 3600;

        long minutes = currTime / 60;
        if (minutes < 10) {
            sb.append('0');
        }

        sb.append(minutes).append(":");

        currTime = currTime - minutes * 60;

        if (currTime < 10) {
            sb.append('0');
        }
        sb.append(currTime);
        return sb.toString().trim();
    }

    /**
     * Formatea el tiempo contenido en {@code time} en formato mas amigable al
     * usuario. Omite horas minutos o segundos si no existen.
     *
     */
    public static String formatDuration(double time) {

        StringBuilder sb = new StringBuilder(8);
        long currTime = (long) time;

        long currHours = (long) (time / 3600);

        if (currHours > 0) {
            if (currHours < 10) {
                sb.append('0');
            }
            sb.append(currHours).append(":");
        }

        currTime = currTime - currHours * 3600;

        long currMinutes = currTime / 60;
        // Minutes are still printed when hours exist, so 3605 gives "01:00:05".
        if (currMinutes > 0 || currHours > 0) {
            if (currMinutes < 10) {
                sb.append('0');
            }

            sb.append(currMinutes).append(":");
        }

        currTime = currTime - currMinutes * 60;

        // The seconds are zero-padded only when a higher field was printed: 125 gives "02:05".
        if (currTime < 10 && (currMinutes != 0 || currHours != 0)) {
            sb.append('0');
        }

        sb.append(currTime);
        // With neither hours nor minutes, the seconds stand alone with a label, so 45 gives "45"
        // plus a space and the "global.seconds" message.
        if (currMinutes == 0 && currHours == 0) {
            sb.append(" ").append(TextUtils.getMessage("global.seconds"));
        }

        return sb.toString().trim();
    }

}
