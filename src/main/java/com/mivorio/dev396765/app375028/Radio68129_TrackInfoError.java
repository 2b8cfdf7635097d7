/*
 * Closes dialog 3 and shows the unable-to-get-track-info toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

    final class Radio68129_TrackInfoError implements Runnable {
        final Radio68129 owner;

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }

        Radio68129_TrackInfoError(Radio68129 Radio68128_instance) {
            owner=Radio68128_instance;
        }
    }
