/*
 * Passes a loaded TrackInfo and the stored AudioItem to Radio80080.displayTrackInfo. On error the
 * html text goes to lastBad7Html only for codes -3 and -1.
 */
package com.mivorio.dev396765.app375028;

final class Radio80080_StreamInfoListener implements TrackLoader.LoadListener {

	private final AudioItem item;
	private final Radio80080 radio;
	
	Radio80080_StreamInfoListener(Radio80080 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		radio.displayTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String bad7Html, int error) {
		if(error == -3 || error == -1) {
			radio.lastBad7Html = bad7Html;
		}
	}
}
