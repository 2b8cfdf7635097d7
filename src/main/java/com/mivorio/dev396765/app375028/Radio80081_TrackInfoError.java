/*
 * Removes dialog 3 of a Radio80081 and shows the unable_to_get_track_info string in a toast; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio80081_TrackInfoError
    implements Runnable
{
    final Radio80081 radio;
    
    Radio80081_TrackInfoError(Radio80081 outer)
    {
        radio = outer;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
