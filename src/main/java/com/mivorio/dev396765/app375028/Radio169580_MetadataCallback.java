/*
 * Receives the metadata read for one track, fills the owning Radio169580's track-info fields from
 * it and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev396765.app375028;

final class Radio169580_MetadataCallback implements MetadataCallback {
	final Radio169580 radio;
	final AudioItem item;

	Radio169580_MetadataCallback(Radio169580 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.radio
				.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// Null metadata still opens the dialog: artist, album and year become empty strings rather
		// than null, while title and description always come from the AudioItem.
		if (trackMetadata != null) {
			this.radio.trackInfoArtist = trackMetadata.artist;
			this.radio.trackInfoAlbum = trackMetadata.album;
			this.radio.trackInfoYear = trackMetadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
		Analytics.logEvent("Radio",
				"Show Track Info", "MediaMetadata");
	}
}
