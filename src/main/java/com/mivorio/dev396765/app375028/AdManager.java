package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is shown, the requests are only
 * written to the log (tag "AdManager").
 */
public final class AdManager {
    /**
     * The container is left untouched; only the context's class name reaches the log.
     */
    public static void loadBanner(Context ctx, LinearLayout container) {
        Log.i("AdManager", "banner for " + ctx.getClass().getSimpleName());
    }

    public static void refresh() {
        Log.i("AdManager", "refresh");
    }
}
