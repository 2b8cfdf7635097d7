/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

    final class Radio87340_TrackInfoError implements Runnable {

        private final Radio87340 activity;

        Radio87340_TrackInfoError(
            Radio87340 activity
        ) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The dialog is removed before the toast, so it does not stay open after the failure.
            activity.removeDialog(3);
            Toast toast = Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
            toast.show();
        }

    }
