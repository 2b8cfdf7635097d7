package com.mivorio.dev.app;

final class TrackInfoLoadListener implements TrackLoader.LoadListener {
    final RadioActivity owner;
    final AudioItem item;
	
	TrackInfoLoadListener(RadioActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoFailed(String html, int responseCode) {
		// Keep the returned contents only for these codes
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastBadTrackInfoHtml = html;
		}
	}
}
