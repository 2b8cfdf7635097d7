/*
 * Passes loaded track info to radio.showTrackInfo. On error codes -3 or -1 it keeps the error
 * detail in lastBadHtml, and ignores all other codes.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoLoadListener implements TrackLoader.LoadListener {
    final Radio87346 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio87346 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String detail, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = detail;
        }
    }
}
