package com.mivorio.dev396765.app375028;

/**
 * Track-info download listener that shows the result or keeps the stream URL from certain errors.
 */
final class Radio87342_StreamInfoListener implements TrackLoader.LoadListener {
	
	Radio87342_StreamInfoListener(Radio87342 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio87342 radio;
	private final AudioItem item;

	@Override public final void onLoaded(TrackInfo info) {
		radio.showTrackInfo(item, info);
	}
	@Override public final void onError(String html, int error) {
		switch (error) {
			// Only these two codes keep the failing stream URL; all other errors are ignored.
			case -3:
			// -3 falls through to -1, so both store html; with no default, other codes do nothing.
			case -1:
				radio.lastBadHtml = html;
		}
	}
}
