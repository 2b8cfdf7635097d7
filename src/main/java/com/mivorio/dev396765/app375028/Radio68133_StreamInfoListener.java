/*
 * Passes a loaded track info to the owner for display and keeps the error text in lastBadHtml for
 * two codes.
 */
package com.mivorio.dev396765.app375028;

final class Radio68133_StreamInfoListener implements TrackLoader.LoadListener {
    final Radio68133 owner;
    final AudioItem item;

    Radio68133_StreamInfoListener(final Radio68133 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only -3 and -1 store the text; any other code keeps the last stored value.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
