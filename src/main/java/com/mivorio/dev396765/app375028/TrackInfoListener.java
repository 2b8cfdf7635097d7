package com.mivorio.dev396765.app375028;

/**
 * Passes downloaded stream info to the owner for display.
 */
final class TrackInfoListener implements StreamInfoTask.DownloadListener {
    final Radio68128 owner;
    final AudioItem item;

	TrackInfoListener(Radio68128 owner, AudioItem item) {
		this.owner = owner;
        this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(final TrackInfo info) {
        owner.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(final String html, final int error) {
        // Only for these two codes is the returned page text kept on the owner.
        if (error == -3 || error == -1) { // keep the returned text for these error codes
            owner.lastBadHtml = html;
        }
	}
}
