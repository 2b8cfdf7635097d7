/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be got.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio169582_TrackInfoError implements Runnable {
	final Radio169582 radio;

	Radio169582_TrackInfoError(Radio169582 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
