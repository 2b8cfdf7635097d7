package com.mivorio.dev396765.app375028;

/**
 * Listener for a track info download on behalf of one item.
 */
final class Radio68138_StreamInfoListener implements TrackLoader.LoadListener {
    final Radio68138 owner;
    final AudioItem item;

    Radio68138_StreamInfoListener(final Radio68138 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        // Success passes the bound item with the result, so the dialog describes the item this
        // listener was made for.
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int reason) {
        // Only the failure reasons -3 and -1 keep the failing stream URL in lastBadHtml; any other
        // reason is ignored.
        if (reason == -3 || reason == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
