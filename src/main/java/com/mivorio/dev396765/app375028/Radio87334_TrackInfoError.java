/*
 * Closes dialog 3 on the given Radio87334 and shows the unable_to_get_track_info string as a long
 * toast each time it runs.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio87334_TrackInfoError implements Runnable {
    final Radio87334 radio;

    Radio87334_TrackInfoError(final Radio87334 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration argument 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
