/*
 * Forwards the result of a TrackLoader request for one AudioItem to the radio: a loaded TrackInfo
 * is shown, and error codes -3 or -1 keep the returned HTML on the radio.
 */
package com.mivorio.dev396765.app375028;

final class MediaLoadListener implements TrackLoader.LoadListener {
    final Radio80064 radio;
    final AudioItem item;

    MediaLoadListener(Radio80064 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo result) {
        this.radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errCode) {
        if (errCode == -3 || errCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
