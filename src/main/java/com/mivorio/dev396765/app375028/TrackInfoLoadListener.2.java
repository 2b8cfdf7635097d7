/*
 * Passes TrackLoader callbacks on to the activity: results go straight to onTrackInfoLoaded, and
 * only a status of -3 or -1 stores the HTML in lastBadHtml.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoLoadListener implements TrackLoader.LoadListener {
	final Radio68130 radio;
	final AudioItem item;

	TrackInfoLoadListener(Radio68130 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	
	@Override
	final public void onResult(final DownloadResult result) {
		radio.onTrackInfoLoaded(item, result);
	}

	@Override
	final public void onStatus(final String html, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}
	
}
