package com.mivorio.dev396765.app375028;

import android.content.Context;

public final class AppInfo {
    /** The string resource of the app's name (its manifest label). */
    public static int getAppNameResId(Context ctx) {
        // Zero when the manifest label is plain text rather than a string resource.
        return ctx.getApplicationInfo().labelRes;
    }

    /** The app's name from the resource getAppNameResId gave. */
    public static String getAppName(Context ctx, int id) {
        return ctx.getString(id);
    }
}
