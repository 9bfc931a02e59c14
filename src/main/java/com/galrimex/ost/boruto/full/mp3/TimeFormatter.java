package com.galrimex.ost.boruto.full.mp3;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from one hour; a negative time gives 0:00. */
    public static String format(int millis) {
        // Division truncates: 999 ms gives 0:00 and 3725000 ms gives 1:02:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;

        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        else {
            return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
        }
    }
}
