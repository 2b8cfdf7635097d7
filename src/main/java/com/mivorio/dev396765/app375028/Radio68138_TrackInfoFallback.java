package com.mivorio.dev396765.app375028;

/**
 * Fallback that shows only the item's own title and description when the media could not be
 * opened.
 */
final class Radio68138_TrackInfoFallback implements Runnable {
    final /* synthetic */ Radio68138 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio68138_TrackInfoFallback(final Radio68138 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // The view is refreshed before the fields are set, unlike the metadata path, so it shows
        // the cleared state until applyTrackInfo runs.
        this.this$0.refreshTrackInfoView();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
