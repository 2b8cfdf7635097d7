/*
 * Shows dialog 2 for a Radio80065 with only the AudioItem's title and description and every other
 * track-info field empty, then logs "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app375028;

final class Radio80065_TrackInfoFallback implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3); // trackinfo loader
		radio.clearTrackInfo();
		// prepareTrackInfoDialog runs before the fields are filled here, whereas the metadata
		// callback calls it after refreshTrackInfo.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2); // track info
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	Radio80065_TrackInfoFallback(Radio80065 paramRadio80065, AudioItem paramAudioItem) {
		radio = paramRadio80065;
		item = paramAudioItem;
	}
	final Radio80065 radio;
	final AudioItem item;
}
