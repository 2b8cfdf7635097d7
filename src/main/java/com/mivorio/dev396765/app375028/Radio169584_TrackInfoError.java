/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; no other
 * state changes.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio169584_TrackInfoError implements Runnable {
	final Radio169584 owner;

	Radio169584_TrackInfoError(Radio169584 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
