/*
 * Removes dialog 3 from the given radio and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class UnableToGetInfoToast implements Runnable
{
    final Radio80079 radio;

    UnableToGetInfoToast(Radio80079 newradio)
    {
        radio = newradio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
