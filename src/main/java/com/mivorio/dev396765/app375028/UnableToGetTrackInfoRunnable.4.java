package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be read.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio80114 radio;

		UnableToGetTrackInfoRunnable(Radio80114 radio) {
			this.radio = radio;
		}

        @Override
        public final void run() {
			// Only dialog 3 is closed here; the metadata loader is not cancelled, unlike the other
			// track info paths.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
