/*
 * Shows track info from the audio item alone on a Radio87342. Dialog 3 is closed and the info is
 * cleared. Title and description are filled, while the other fields are left blank. Dialog 2 then
 * opens and an "Error (AssetFileDescriptor)" event is logged.
 */
package com.mivorio.dev396765.app375028;

final class Radio87342_TrackInfoFallback implements Runnable {

	Radio87342_TrackInfoFallback(Radio87342 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio87342 radio;
	private final AudioItem item;

	@Override public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.resetTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Called only once every field holds its new value.
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
