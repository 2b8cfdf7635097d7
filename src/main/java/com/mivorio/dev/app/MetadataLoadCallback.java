package com.mivorio.dev.app;

final class MetadataLoadCallback implements MetadataCallback {
    final RadioActivity owner;
    final AudioItem item;
	MetadataLoadCallback(RadioActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dismiss the progress thignybob
		owner.removeDialog(3);
		owner.cancelTimeoutTimer();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// Didn't find that metadata
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Scroll the track info items in
		owner.animateTrackInfoScrollers();
		
		// There is valid track info available
		owner.showingTrackInfo = true;
		// Any open track info dialog is dismissed before dialog 2 is shown.
		owner.dismissTrackInfoDialog();
		owner.showDialog(2);
		
		// Log for analysis
		AnalyticsTracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");					
	}
}
