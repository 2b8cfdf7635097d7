package com.mivorio.dev396765.app375028;

/**
 * Fills the activity's track fields from the metadata, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
	private final Shoutcastradio_1608754163_d8c19032ec activity;

	TrackInfoMetadataCallback(Shoutcastradio_1608754163_d8c19032ec activity, AudioItem i) {
		this.activity = activity;
		item = i;
	}
	
	@Override
	public final void onMetadata(TrackMetadata m) {
		activity.removeDialog(3);
		activity.unregisterReceivers();
		activity.trackType = item.type;
		if (m != null) {
			activity.trackTitle = m.title;
			activity.trackArtist = m.artist;
			activity.trackAlbum = m.album;
		}
		else {
			// Null metadata still shows the dialog, with empty title, artist and album instead of
			// stale values.
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackCopyright = "";
		activity.trackLoc = item.location;
		activity.updateTrackInfo();
		// trackLoaded is set only after updateTrackInfo has applied the new fields.
		activity.trackLoaded = true;
		activity.hideLoading();
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
	private final AudioItem item;
}
