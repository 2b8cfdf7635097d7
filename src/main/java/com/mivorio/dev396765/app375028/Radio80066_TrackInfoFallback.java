/*
 * Shows dialog 2 for a Radio80066 with just the AudioItem's title and description, blanks the
 * other fields and logs "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app375028;

final class Radio80066_TrackInfoFallback implements Runnable {
	final Radio80066 radio;
	final AudioItem item;
	Radio80066_TrackInfoFallback(final Radio80066 Radio80065, final AudioItem item) {
		radio = Radio80065;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopCurrentInfoThreads();
		// Here dismissPlaylistWindow runs before the fields are set, while the metadata callback
		// calls it after processInfo.
		radio.dismissPlaylistWindow();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.processInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
