/*
 * Relays a track info download for one audio item to the radio screen: results are shown, and
 * error codes -3 and -1 store the response HTML.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoLoadListener implements StreamInfoTask.DownloadListener {
	final AudioItem item;
	final Radio87352 radio;
	
	TrackInfoLoadListener(Radio87352 r, AudioItem i){
		radio = r;
		item = i;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	/**
	 * Any other error code leaves the radio's lastBadHtml unchanged.
	 */
	@Override
	public void onError(String responseHtml, int errorCode) {
		// Keep the response for these error codes
		if(errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = responseHtml;		
	}
}
