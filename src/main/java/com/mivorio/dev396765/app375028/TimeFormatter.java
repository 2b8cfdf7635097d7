/*
 * Formats a millisecond count as minutes and seconds.
 */
package com.mivorio.dev396765.app375028;

import java.util.Locale;

public final class TimeFormatter {
    /** Milliseconds as "m:ss", e.g. 83000 gives "1:23". */
    public static String format(int millis) {
        // Truncates, so 83999 also gives "1:23"; minutes are uncapped, so 3725000 gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
