/*
 * Removes dialog 3 of a Radio80065 and shows the unable_to_get_track_info string as a long toast,
 * with the activity as its context.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio80065_TrackInfoError implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3); // trackinfo loader
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Radio80065_TrackInfoError(Radio80065 paramRadio80065) {
		radio = paramRadio80065;
	}
	final Radio80065 radio;
}
