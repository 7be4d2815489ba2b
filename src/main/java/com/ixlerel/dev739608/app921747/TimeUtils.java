/*
 * Negative times show as zero, and partial seconds are dropped.
 */
package com.ixlerel.dev739608.app921747;

/**
 * Playback times as the player shows them.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 61000 gives "1:01". */
    public static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 only when hours are shown: 3725000 ms is 3725 s, which gives
        // "1:02:05".
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
