package com.mivorio.dev396765.app375028;

final class TrackInfoMetadataCallback implements MetadataCallback {
	
	private final Radio68137 activity;
	private final AudioItem item;
	
	TrackInfoMetadataCallback(Radio68137 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is closed before the info dialog (2) is filled and shown.
		activity.removeDialog(3);
		Radio68137.showTrackInfo(activity);

		activity.trackInfoTitle = item.title;
		
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// The shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio68137.updateTrackInfoDialog(activity);
		
		activity.showingTrackInfo = true;
		Radio68137.trackShowHeyzap(activity);
		
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
				"MediaMetadata");
	}
}
