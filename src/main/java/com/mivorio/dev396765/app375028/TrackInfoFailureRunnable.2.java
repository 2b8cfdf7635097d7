package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoFailureRunnable
    implements Runnable
{

    final Radio80063 activity;

    TrackInfoFailureRunnable(Radio80063 radio80063)
    {
        activity = radio80063;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
