package com.mivorio.dev396765.app375028;

final class Radio169586_StreamInfoListener implements TrackLoader.LoadListener {
    final Radio169586 this$0;
    final AudioItem val$item;

    Radio169586_StreamInfoListener(Radio169586 radio169586, AudioItem audioitem) {
        this$0 = radio169586;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the failing stream URL as the last bad HTML. Other codes are
        // ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onLoaded(TrackInfo downloadresult) {
        this$0.showTrackInfo(val$item, downloadresult);
    }
}
