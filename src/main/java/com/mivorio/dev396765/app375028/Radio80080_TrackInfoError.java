/*
 * Removes dialog 3 of a Radio80080 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio80080_TrackInfoError implements Runnable {

	private final Radio80080 radio;
	
	Radio80080_TrackInfoError(Radio80080 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
