package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Displays a {@link Toast} to indicate that track info cannot be retrieved.
 */
final class UnableToGetTrackInfoTask implements Runnable {
	final Radio80075 radio;

	UnableToGetTrackInfoTask(Radio80075 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure is reported, so it does not stay open behind
		// the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
