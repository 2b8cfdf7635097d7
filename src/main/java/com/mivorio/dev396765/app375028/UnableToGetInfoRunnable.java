/*
 * Ends a track info request that produced nothing by removing dialog 3 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Radio68130 radio;

	UnableToGetInfoRunnable(Radio68130 activity) {
		this.radio = activity;
	}
	
	@Override
	final public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
	
}
