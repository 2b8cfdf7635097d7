package com.mivorio.dev396765.app375028;

/**
 * Shows dialog 2 with only the item's type and location when track info could not be read, so the
 * dialog still opens.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Shoutcastradio_1608754163_d8c19032ec activity;

	TrackInfoErrorRunnable(Shoutcastradio_1608754163_d8c19032ec activity, AudioItem i) {
		this.activity = activity;
		item = i;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.unregisterReceivers();
		activity.hideLoading();
		activity.trackType = item.type;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackCopyright = "";
		activity.trackLoc = item.location;
		activity.updateTrackInfo();
		activity.trackLoaded = true;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	private final AudioItem item;
}
