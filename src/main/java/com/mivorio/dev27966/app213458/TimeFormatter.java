/*
 * Turns a millisecond play position into a clock-style label and drops any leftover milliseconds.
 */
package com.mivorio.dev27966.app213458;

import java.util.Locale;

/** Formats a play position for the screens' time label. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; a negative position gives "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes within the hour. For example, 3725000 ms is 3725 s, which gives 1 h, 2 min and 5
        // s, so "1:02:05"; under an hour, 65000 ms gives "1:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
