/*
 * Closes dialog 3 and shows the unable-to-get-track-info toast; the duration 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio169586_TrackInfoError implements Runnable {
    final Radio169586 owner;

    Radio169586_TrackInfoError(Radio169586 radio169586) {
        owner = radio169586;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
