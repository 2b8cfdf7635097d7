package com.mivorio.dev396765.app375028;

final class Radio169586_MetadataCallback implements MetadataCallback {
    final Radio169586 this$0;
    final AudioItem val$item;

    Radio169586_MetadataCallback(Radio169586 radio169586, AudioItem audioitem) {
        this$0 = radio169586;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is closed before dialog 2, the track info dialog, is shown.
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // Without metadata, the artist, album and year fields are blanked so values from an
        // earlier track are not shown.
        if(trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this information comes from media
        // metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDisplay();
        this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
