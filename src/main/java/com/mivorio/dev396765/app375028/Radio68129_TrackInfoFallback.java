/*
 * Shows dialog 2 for an item with no usable metadata: the title and description come from the
 * item, and artist, album, year and Shoutcast become empty strings.
 */
package com.mivorio.dev396765.app375028;

    final class Radio68129_TrackInfoFallback implements Runnable {
        final Radio68129 owner;

        @Override
        public final void run () {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Called after every field is set and after the prepare call above, so the views show
            // this item's values.
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        Radio68129_TrackInfoFallback (Radio68129 Radio68128_instance, AudioItem audioItem) {
            owner = Radio68128_instance;
            this.item = audioItem;
        }

        /**
         * Set once in the constructor and read by run for the title and description.
         */
        final AudioItem item;

    }
