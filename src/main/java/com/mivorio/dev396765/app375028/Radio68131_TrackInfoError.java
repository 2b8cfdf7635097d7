/*
 * Closes dialog 3 and shows a long toast reporting that the track info could not be fetched.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio68131_TrackInfoError implements Runnable {


	final Radio68131 owner;

	Radio68131_TrackInfoError(Radio68131 paramRadio) {
		owner = paramRadio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
