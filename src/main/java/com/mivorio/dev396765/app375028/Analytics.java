package com.mivorio.dev396765.app375028;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt: events are only written to the log
 * (tag "Analytics").
 */
public final class Analytics {
    /**
     * The three parts go into one log line, joined by " / ".
     */
    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
