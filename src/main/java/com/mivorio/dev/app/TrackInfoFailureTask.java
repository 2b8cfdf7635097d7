package com.mivorio.dev.app;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final RadioActivity owner;
    
	TrackInfoFailureTask(RadioActivity activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Dismiss the progress thignybob
		owner.removeDialog(3);

		// Unlike the error task, this shows only a toast and no track info dialog.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
