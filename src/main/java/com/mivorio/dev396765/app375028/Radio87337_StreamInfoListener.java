package com.mivorio.dev396765.app375028;

/**
 * Load listener tied to one item; loaded results are shown for that item, and errors only update
 * lastBadHtml.
 */
final class Radio87337_StreamInfoListener implements TrackLoader.LoadListener {
    final Radio87337 outer;
    final AudioItem item;

    Radio87337_StreamInfoListener(Radio87337 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String shoutcastText, int responseCode) {
        // Only result codes -3 and -1 keep the failing stream URL in lastBadHtml; every other code
        // leaves it unchanged.
        if(responseCode == -3  ||  responseCode == -1) {
            outer.lastBadHtml = shoutcastText;
        }
    }
}
