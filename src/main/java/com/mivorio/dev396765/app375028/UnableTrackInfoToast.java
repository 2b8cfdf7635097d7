package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class UnableTrackInfoToast implements Runnable {
	final Radio87352 radio;
	
	UnableTrackInfoToast(Radio87352 r){
		radio = r;
	}
	
	/**
	 * Closes the wait dialog before the toast so it is not left open after the failure.
	 */
	@Override
	public void run() {
		// Remove the wait dialog (id 3) and show the toast
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
