package com.mivorio.dev396765.app375028;

/**
 * Load callback for track info on one audio item; it shows the result or keeps the failing stream URL.
 */
final class Radio87339_StreamInfoListener implements TrackLoader.LoadListener {
    Radio87339_StreamInfoListener(Radio87339 radio, AudioItem curItem) {
    this.owner = radio;


    this.item = curItem;
}

    final Radio87339 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo info) {
        // The item this listener was built with is passed along, so the result is shown for that
        // item only.
        owner.showTrackInfoResult(item, info);
	}
	@Override
	public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the failing stream URL for later use; other errors are ignored.
        if (errorCode == -3 ||
        	errorCode == -1) {
        	owner.lastBadHtml = html;
        }
	}
}
