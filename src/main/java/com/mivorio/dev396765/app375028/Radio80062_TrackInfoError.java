/*
 * Removes dialog 3 of a Radio80062 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio80062_TrackInfoError
        implements Runnable {
    final Radio80062 outer;

    Radio80062_TrackInfoError(Radio80062 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
