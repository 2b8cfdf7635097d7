package com.mivorio.dev396765.app375028;

/**
 * Displays track info if track metadata cannot be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {
	final Radio80075 radio;
	final AudioItem item;

	TrackInfoErrorTask(Radio80075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display path as a metadata result, but with only the item's title and description
		// available.
		radio.removeDialog(3);
		radio.stopTrackInfoLoading();
		radio.resetTrackInfoDialog();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackGenre = "";
		radio.trackComment = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfo();
		radio.trackInfoChanged = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
