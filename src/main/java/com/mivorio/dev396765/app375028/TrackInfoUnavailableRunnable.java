package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and tells the user no track info could be fetched.
 */
final class TrackInfoUnavailableRunnable implements Runnable {

        /**
         * {@link Radio87354} instance which is current when this callback is created.
         */
        final Radio87354 radio;

        /**
         * Constructor.
         *
         * @param radio The radio instance which is active when this callback is created.
         */
        TrackInfoUnavailableRunnable(final Radio87354 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
