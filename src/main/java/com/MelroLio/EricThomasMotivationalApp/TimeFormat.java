package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times ("m:ss", or "h:mm:ss" from an hour on) and download sizes.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String formatMillis(int millis) {
        // Negative times show as 0:00. Millis are truncated, so 59999 shows 0:59.
        return formatSeconds(Math.max(0, millis) / 1000);
    }

    public static String formatSeconds(int seconds) {
        seconds = Math.max(0, seconds);
        int hours = seconds / 3600;
        // Minutes wrap at the hour: 3725 s gives 1:02:05.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** template takes the two sizes, e.g. "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long doneBytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** template takes the size, e.g. "Downloading %1$s". */
    public static String formatSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** Byte counts in KiB, so a progress bar's int holds files far past 2 GB. */
    public static int toProgressValue(long bytes) {
        // 3 GiB gives 3145728; only from 2 TiB on does it cap at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, bytes >> 10);
    }
}
