package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be obtained. Because it
 * touches the UI, it needs to run on the main thread.
 */
final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio117330 radio;

    UnableToGetTrackInfoRunnable(Radio117330 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
