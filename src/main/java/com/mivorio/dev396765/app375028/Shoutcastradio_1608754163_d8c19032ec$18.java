package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast; no track fields or receivers are changed.
 */
final class TrackInfoFailedRunnable implements Runnable {
	private final Shoutcastradio_1608754163_d8c19032ec activity;

	TrackInfoFailedRunnable(Shoutcastradio_1608754163_d8c19032ec activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
