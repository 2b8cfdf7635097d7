/*
 * Passes a loaded TrackInfo and the stored AudioItem to Radio80074.showTrackInfo. The error
 * handler keeps its string in lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev396765.app375028;

final class Radio80074_StreamInfoListener implements TrackLoader.LoadListener {
    final Radio80074 radio;
    final AudioItem item;

    Radio80074_StreamInfoListener(final Radio80074 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            radio.lastBadHtml = s;
        }
    }
}
