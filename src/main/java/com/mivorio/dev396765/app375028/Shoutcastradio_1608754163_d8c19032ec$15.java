package com.mivorio.dev396765.app375028;

/**
 * A TrackLoader LoadListener which passes the result
 * to the activity and keeps the message of load errors.
 */
final class TrackInfoLoadListener implements TrackLoader.LoadListener {
	/**
	 * Holds the activity strongly for as long as the loader keeps this listener.
	 */
	private final Shoutcastradio_1608754163_d8c19032ec activity;

	TrackInfoLoadListener(Shoutcastradio_1608754163_d8c19032ec activity, AudioItem i) {
		this.activity = activity;
		item = i;
	}
	
	@Override
	public final void onLoaded(DownloadResult result) {
		activity.onTrackLoaded(item, result);
	}

	@Override
	public final void onStatus(String reason, int status) {
		// Only statuses -3 and -1 store the reason as the activity's error message; other statuses
		// are ignored.
		if (status == -3 || status == -1)
			activity.errorMessage = reason;
	}

	private final AudioItem item;
}
