package com.mivorio.dev396765.app375028;

final class Radio68133_TrackInfoFallback implements Runnable {
    final /* synthetic */ Radio68133 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio68133_TrackInfoFallback(final Radio68133 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This error path shows the same dialog as the metadata path, with only the title and
        // description filled in.
        this.this$0.removeDialog(3);
        this.this$0.cancelGetShoutCastTrackInfo();
        this.this$0.updateMenu();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.buildTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
