/*
 * Fills Radio169582's track-info fields from one track's metadata, refreshes them through
 * updateTrackInfoText and replaces dialog 3 with dialog 2, logging the event as MediaMetadata.
 */
package com.mivorio.dev396765.app375028;

final class Radio169582_MetadataCallback implements MetadataCallback {
	final Radio169582 radio;
	final AudioItem item;

	Radio169582_MetadataCallback(Radio169582 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are set to empty strings, so the dialog still
		// opens with just the title and description.
		if (trackmetadata != null) {
			radio.trackInfoArtist = trackmetadata.artist;
			radio.trackInfoAlbum = trackmetadata.album;
			radio.trackInfoYear = trackmetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
