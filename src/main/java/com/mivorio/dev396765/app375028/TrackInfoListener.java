package com.mivorio.dev396765.app375028;

/**
 * Passes downloaded stream info to the owner for display.
 */
final class TrackInfoListener implements TrackLoader.LoadListener {
    final Radio68128 owner;
    final AudioItem item;

	TrackInfoListener(Radio68128 owner, AudioItem item) {
		this.owner = owner;
        this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo info) {
        owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int error) {
        // Only for these two codes is the failing stream URL kept on the owner.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
	}
}
