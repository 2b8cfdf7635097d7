/*
 * Hands a loaded TrackInfo for the item to Radio169582.showTrackInfo.
 */
package com.mivorio.dev396765.app375028;

final class Radio169582_StreamInfoListener implements TrackLoader.LoadListener {
	final Radio169582 radio;
	final AudioItem item;

	Radio169582_StreamInfoListener(Radio169582 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo) {
		radio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Error codes -3 and -1 store the status text in lastBadHtml; any other code is ignored.
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}
}
