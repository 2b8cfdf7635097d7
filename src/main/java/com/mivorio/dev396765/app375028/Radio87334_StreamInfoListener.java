/*
 * Passes a loaded TrackInfo and the stored AudioItem to Radio87334.showTrackInfo. On error the
 * message is stored in lastBad7Html only when the code is -3 or -1; other codes are ignored.
 */
package com.mivorio.dev396765.app375028;

final class Radio87334_StreamInfoListener implements TrackLoader.LoadListener {
    final Radio87334 radio;
    final AudioItem item;

    Radio87334_StreamInfoListener(final Radio87334 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String message, final int code) {
        if(code == -3 || code == -1) {
            radio.lastBad7Html = message;
        }
    }
}
