/*
 * Closes dialog 3 on the given Radio87337 and shows the unable_to_get_track_info string as a long
 * toast whenever it runs.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio87337_TrackInfoError implements Runnable {
    final Radio87337 outer;

    Radio87337_TrackInfoError(Radio87337 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
