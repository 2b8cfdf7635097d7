package com.mivorio.dev396765.app375028;

final class TrackMetadataListener implements MetadataCallback {
	final AudioItem item;
	final Radio87352 radio;
	
	TrackMetadataListener(Radio87352 r, AudioItem i){
		radio = r;
		item = i;
	}
	
	/**
	 * Fills the track info fields from media metadata. A null metadata still shows the dialog,
	 * with the title and description only.
	 */
	@Override
	public void onMetadata(TrackMetadata metadata) {
		// Remove the wait dialog (id 3)
		radio.removeDialog(3);
		// Cleared first so no fields from an earlier track remain visible.
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		
		if(null != metadata){					
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";						
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Show the track info
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		
		// Reset track info state
		radio.resetTrackInfoState();

		// Show the track info window (id 2)
		radio.showDialog(2);

		// Log the track info event
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
