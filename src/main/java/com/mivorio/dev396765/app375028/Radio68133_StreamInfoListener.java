package com.mivorio.dev396765.app375028;

final class Radio68133_StreamInfoListener implements TrackLoader.LoadListener {
    final /* synthetic */ Radio68133 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio68133_StreamInfoListener(final Radio68133 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 store the text for later use; other error codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
