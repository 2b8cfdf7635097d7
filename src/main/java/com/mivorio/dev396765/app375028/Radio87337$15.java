package com.mivorio.dev396765.app375028;

final class Radio87337$15 implements StreamInfoTask.DownloadListener {
    final Radio87337 outer;
    final AudioItem item;

    Radio87337$15(Radio87337 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onDownloadResult(String shoutcastText, int responseCode) {
        // Only result codes -3 and -1 keep the response text in lastBadHtml; every other code
        // leaves it unchanged.
        if(responseCode == -3  ||  responseCode == -1) {
            outer.lastBadHtml = shoutcastText;
        }
    }
}
