/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
	
	private final Radio68137 activity;
	
	UnableToGetInfoTask(Radio68137 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
