/*
 * Closes dialog 3 and shows the unable-to-get-track-info toast; duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio68133_TrackInfoError implements Runnable {
    final Radio68133 owner;

    Radio68133_TrackInfoError(final Radio68133 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
