package com.mivorio.dev396765.app375028;

    /**
     * Fallback when reading the file descriptor fails: it shows the item's own title and
     * description with the other fields blank.
     */
    final class Radio68129_TrackInfoFallback implements Runnable {
        final Radio68129 this$0;

        @Override
        public final void run () {
            this$0.removeDialog(3);
            this$0.clearTrackInfo();
            this$0.prepareTrackInfoDialog();
            this$0.trackInfoTitle = item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = item.description;
            this$0.updateTrackInfoViews();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
            // The analytics label records which failure path produced the dialog.
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        Radio68129_TrackInfoFallback (Radio68129 Radio68128_instance, AudioItem audioItem) {
            this$0 = Radio68128_instance;
            this.item = audioItem;
        }

        final AudioItem item;

    }
