/*
 * Builds track info from metadata. Artist, album and year come from the metadata, or are blank
 * when it is null. The title and description always come from the AudioItem, and the Shoutcast
 * field is always blank. It then clears the request, shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app375028;

final class TrackMetadataCallback implements MetadataCallback {
	final Radio68130 radio;
	final AudioItem item;

	TrackMetadataCallback(Radio68130 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	
	@Override
	final public void onMetadata(final TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.removeCallbacksAndMessages();
		
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.allTrackInfoLoaded();

		radio.showingTrackInfo = true;
		radio.clearTrackInfoRequest();
		radio.showDialog(2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
