/*
 * Closes dialog 3 on the Radio87339 and shows the unable_to_get_track_info string as a long toast
 * when run.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio87339_TrackInfoError implements Runnable {
    final Radio87339 owner;

    Radio87339_TrackInfoError(Radio87339 radio) {
		this.owner = radio;
	}
 	
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
