package com.mivorio.dev396765.app375028;

/**
 * Shows track info built from the media metadata; artist, album and year come from metadata when
 * it exists.
 */
final class Radio68138_MetadataCallback implements MetadataCallback {
    final /* synthetic */ Radio68138 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio68138_MetadataCallback(final Radio68138 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoView();
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
