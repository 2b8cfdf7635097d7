package com.mivorio.dev396765.app375028;

/**
 * Displays track metadata once it has been retrieved.
 */
final class TrackMetadataCallback implements MetadataCallback {
	final Radio80075 radio;
	final AudioItem item;

	TrackMetadataCallback(Radio80075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before track details are shown in dialog 2.
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.trackTitle = item.title;
		if (metadata != null) {
			radio.trackArtist = metadata.artist;
			radio.trackAlbum = metadata.album;
			radio.trackGenre = metadata.genre;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackGenre = "";
		}
		radio.trackComment = "";
		radio.trackDescription = item.description;

		radio.updateTrackInfo();

		// The flag is set and the dialog reset before showDialog, so the dialog is rebuilt with
		// the new fields.
		radio.trackInfoChanged = true;
		radio.resetTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
