package com.mivorio.dev396765.app375028;

final class Radio68133_MetadataCallback implements MetadataCallback {
    final /* synthetic */ Radio68133 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio68133_MetadataCallback(final Radio68133 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadata(final TrackMetadata data) {
        // Dialog 3 is removed and the pending stream lookup cancelled, so the metadata result
        // alone fills the track info.
        this.this$0.removeDialog(3);
        this.this$0.cancelGetShoutCastTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (data != null) {
            this.this$0.trackInfoArtist = data.artist;
            this.this$0.trackInfoAlbum = data.album;
            this.this$0.trackInfoYear = data.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.buildTrackInfo();
        // The flag is set before updateMenu() so the menu reflects the track info state.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateMenu();
        this.this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
