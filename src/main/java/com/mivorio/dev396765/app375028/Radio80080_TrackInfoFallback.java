/*
 * Shows dialog 2 for a Radio80080 with only the AudioItem's title and description, leaves the
 * other fields empty and logs "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app375028;

final class Radio80080_TrackInfoFallback implements Runnable {

	private final AudioItem item;
	private final Radio80080 radio;
	
	Radio80080_TrackInfoFallback(Radio80080 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.dismissLoadingTrackInfoDialog();
		// scrollTrackInfoToTop runs here before the fields are set, but in the metadata callback
		// it runs after kludgeLastMaxEms.
		radio.scrollTrackInfoToTop();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.kludgeLastMaxEms();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
