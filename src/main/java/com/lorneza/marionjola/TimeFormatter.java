package com.lorneza.marionjola;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {
    static String format(int millis) {
        // Truncates to whole seconds. For example, 59999 ms shows 0:59 and 3600000 ms shows
        // 1:00:00.
        int seconds = millis / 1000;

        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
