package com.torneTo.myapp;

import java.util.Locale;

/**
 * Formats a playback time as minutes and seconds, e.g. 61000 ms gives "1:01".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Minutes are not wrapped into hours, so 3725000 ms gives "62:05". Negative times give "0:00".
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
