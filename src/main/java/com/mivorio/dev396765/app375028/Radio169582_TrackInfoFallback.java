/*
 * Runnable that opens the track-info dialog from the item alone: it keeps the title and
 * description, leaves artist, album, year and shoutcast blank, and logs the AssetFileDescriptor
 * error.
 */
package com.mivorio.dev396765.app375028;

final class Radio169582_TrackInfoFallback implements Runnable {
	final Radio169582 radio;
	final AudioItem item;

	Radio169582_TrackInfoFallback(Radio169582 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The dialog is prepared before the fields are set, unlike in the metadata callback.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
