/*
 * Closes dialog 3 on the Radio87342 and shows the unable_to_get_track_info string as a long toast
 * when run.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio87342_TrackInfoError implements Runnable {
	
	Radio87342_TrackInfoError(Radio87342 radio) {
		this.radio = radio;
	}
	
	private final Radio87342 radio;

	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
