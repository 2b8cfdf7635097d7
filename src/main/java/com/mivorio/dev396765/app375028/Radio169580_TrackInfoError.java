/*
 * Runnable for a failed track-info lookup: it closes dialog 3 and shows a long toast saying track
 * info is unavailable.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio169580_TrackInfoError implements Runnable {
    final Radio169580 radio;

    Radio169580_TrackInfoError(Radio169580 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
