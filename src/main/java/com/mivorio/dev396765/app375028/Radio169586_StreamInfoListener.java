package com.mivorio.dev396765.app375028;

/**
 * Passes a loaded stream-info result on together with the item captured at construction.
 */
final class Radio169586_StreamInfoListener implements TrackLoader.LoadListener {
    final Radio169586 owner;
    final AudioItem item;

    Radio169586_StreamInfoListener(Radio169586 radio169586, AudioItem audioitem) {
        owner = radio169586;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the failing stream URL as the last bad HTML. Other codes are
        // ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onLoaded(TrackInfo downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }
}
