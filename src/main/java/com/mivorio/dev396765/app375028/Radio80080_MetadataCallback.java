/*
 * Fills a Radio80080's track-info fields from a TrackMetadata and the AudioItem given at
 * construction, then opens dialog 2. Artist, album and year become empty strings when the metadata
 * is null, and Shoutcast is always emptied.
 */
package com.mivorio.dev396765.app375028;

final class Radio80080_MetadataCallback implements MetadataCallback {

	private final AudioItem item;
	private final Radio80080 radio;
	
	Radio80080_MetadataCallback(Radio80080 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.dismissLoadingTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		if(metadata != null) {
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

		// kludgeLastMaxEms runs once all fields are set, and before scrollTrackInfoToTop and
		// showDialog(2).
		radio.kludgeLastMaxEms();
		radio.showingTrackInfo = true;
		radio.scrollTrackInfoToTop();
		radio.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
