/*
 * Removes dialog 3 of a Radio80074 and shows the unable_to_get_track_info string in a toast; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio80074_TrackInfoError implements Runnable {
    final Radio80074 radio;

    Radio80074_TrackInfoError(final Radio80074 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
