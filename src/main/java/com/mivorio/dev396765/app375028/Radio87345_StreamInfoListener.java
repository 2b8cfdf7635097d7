package com.mivorio.dev396765.app375028;

/**
 * Load listener for one item; loaded results go to showTrackInfo with that item.
 */
final class Radio87345_StreamInfoListener implements TrackLoader.LoadListener {
	final Radio87345 owner;
	final AudioItem item;
	Radio87345_StreamInfoListener(Radio87345 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the failing stream URL; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
        	owner.lastBadHtml = html;
        }
	}
}
