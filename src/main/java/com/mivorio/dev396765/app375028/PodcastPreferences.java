package com.mivorio.dev396765.app375028;

import android.content.Context;

/** The player preferences the stations read. */
public class PodcastPreferences {

    /** The player type to use; streaming is the only one the app has. */
    public static PlayerType getPlayerType(Context context) {
        // Always STREAM; the context is not read.
        return PlayerType.STREAM;
    }
}
