/*
 * Turns a tag lookup result into the Radio87342's track-info fields. Title and description come
 * from the item, and artist, album and year come from the metadata. It then updates the text, sets
 * showingTrackInfo, resets the dialog, opens dialog 2 and logs a "MediaMetadata" event.
 */
package com.mivorio.dev396765.app375028;

final class Radio87342_MetadataCallback implements MetadataCallback {
	
	Radio87342_MetadataCallback(Radio87342 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio87342 radio;
	private final AudioItem item;

	@Override public final void onMetadata(TrackMetadata trackData) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result means no tags, so artist, album and year are set to empty strings.
		if (trackData != null) {
			radio.trackInfoArtist = trackData.artist;
			radio.trackInfoAlbum = trackData.album;
			radio.trackInfoYear = trackData.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.resetTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
