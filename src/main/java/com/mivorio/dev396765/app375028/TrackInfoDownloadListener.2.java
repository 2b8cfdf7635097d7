package com.mivorio.dev396765.app375028;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio87350 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Radio87350 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only these two error codes keep the rejected HTML; every other error is ignored.
        if (errorCode == -3 || errorCode == -1) owner.lastBadHtml = badHtml;
    }
}
