package com.mivorio.dev396765.app375028;

/**
 * Shows track info once the load completes and keeps the failing stream URL for results -1 and -3.
 */
final class Radio169584_StreamInfoListener implements TrackLoader.LoadListener {
	final Radio169584 owner;
	final AudioItem item;

	Radio169584_StreamInfoListener(Radio169584 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo downloadResult) {
		// Uses the item captured at construction, not whichever item is current when the load
		// finishes.
		owner.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String reply, int result) {
		// Only results -1 and -3 store the URL; other results leave the last stored URL in
		// place.
		if ((result == -3) || (result == -1))
			owner.lastBadHtml = reply;
	}
}
