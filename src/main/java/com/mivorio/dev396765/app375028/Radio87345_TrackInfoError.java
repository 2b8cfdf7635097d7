/*
 * Closes dialog 3 on the Radio87345 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio87345_TrackInfoError implements Runnable {
	final Radio87345 owner;
	Radio87345_TrackInfoError(Radio87345 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
