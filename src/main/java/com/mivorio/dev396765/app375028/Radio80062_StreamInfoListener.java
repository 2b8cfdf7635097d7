package com.mivorio.dev396765.app375028;

/**
 * Download listener that shows track info on success and keeps the failure content for two codes.
 */
final class Radio80062_StreamInfoListener
        implements TrackLoader.LoadListener {
    final Radio80062 outer;
    final AudioItem item;

    Radio80062_StreamInfoListener(Radio80062 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo result) {
        // Success hands over the item bound at construction together with the loaded result.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String content, int code) {
        // Only codes -3 and -1 keep the failing stream URL; other failures are dropped silently.
        if ((code == -3) || (code == -1)) {
            outer.lastBadHtml = content;
        }
    }
}
