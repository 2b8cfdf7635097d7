package com.mivorio.dev396765.app375028;

final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Radio87352 radio;
	
	TrackInfoFallbackTask(Radio87352 r, AudioItem i){
		radio = r;
		item = i;
	}
	
	/**
	 * Used when the track info cannot be read, showing only the configured title and description.
	 */
	@Override
	public void run() {
		// Remove the wait dialog (id 3) and show the track info view
		radio.removeDialog(3);
		radio.clearTrackInfo();

		// Reset the track info state
		radio.resetTrackInfoState();
		
		// We're using the configuration fallback
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
	
		// Show the track info
		radio.refreshTrackInfoViews();
		// Set after the views are refreshed so the visible state matches the flag.
		radio.showingTrackInfo = true;
	
		// Show the track info window (id 2)
		radio.showDialog(2);

		// Log the track info event
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
