package com.mivorio.dev396765.app375028;

    /**
     * Fills the track info fields from the metadata result and shows dialog 2 in place of dialog
     * 3.
     */
    final class Radio68129_MetadataCallback implements MetadataCallback {
        final Radio68129 this$0;

        @Override
        public final void onMetadata(TrackMetadata trackMetadata) {
            this$0.removeDialog(3);
            this$0.clearTrackInfo();
            this$0.trackInfoTitle = item.title;
            // Null metadata blanks the artist, album and year, so values from a previous track are
            // not shown.
            if (trackMetadata != null) {
                this$0.trackInfoArtist = trackMetadata.artist;
                this$0.trackInfoAlbum = trackMetadata.album;
                this$0.trackInfoYear = trackMetadata.year;
            } else {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = item.description;
            this$0.updateTrackInfoViews();
            // The flag is set before the dialog is shown.
            this$0.showingTrackInfo = true;
            this$0.prepareTrackInfoDialog();
            this$0.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }

        Radio68129_MetadataCallback (Radio68129 Radio68128_instance, AudioItem audioItem) {
            this$0 = Radio68128_instance;
            this.item = audioItem;
        }

        final AudioItem item;

    }
