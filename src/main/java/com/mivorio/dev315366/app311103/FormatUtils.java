/*
 * Formats a millisecond duration as a clock string, showing hours only once it reaches an hour.
 */
package com.mivorio.dev315366.app311103;

public final class FormatUtils {

    static final long[] UNIT_SIZES = {1024L * 1024L * 1024L * 1024L, 1024L * 1024L * 1024L, 1024L * 1024L, 1024L, 1L};
    static final String[] UNIT_NAMES = { "TB", "GB", "MB", "KB", "bytes" };

    public static String formatDuration(int durationMillis) {
        String res;

        // Integer division drops the milliseconds, so 999 ms or less falls to "0:00"; 3725000 ms
        // becomes 3725 s, giving "1:02:05".
        durationMillis /= 1000;

        if (durationMillis >= 3600) {
            res = String.format("%d:%02d:%02d", durationMillis / 3600, (durationMillis % 3600) / 60, (durationMillis % 60));
        } else if (durationMillis > 0) {
            res = String.format("%d:%02d", durationMillis / 60, (durationMillis % 60));
        } else {
            res = "0:00";
        }

        return res;
    }
}
