/*
 * Fills the owner's track info from an item and a metadata result, then shows dialog 2 and logs a
 * MediaMetadata event. Title and description always come from the item, and Shoutcast is always
 * blanked.
 */
package com.mivorio.dev396765.app375028;

    final class Radio68129_MetadataCallback implements MetadataCallback {
        final Radio68129 owner;

        @Override
        public final void onMetadata(TrackMetadata trackMetadata) {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            // Null metadata is allowed and yields empty artist, album and year rather than an
            // exception.
            if (trackMetadata != null) {
                owner.trackInfoArtist = trackMetadata.artist;
                owner.trackInfoAlbum = trackMetadata.album;
                owner.trackInfoYear = trackMetadata.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }

        Radio68129_MetadataCallback (Radio68129 Radio68128_instance, AudioItem audioItem) {
            owner = Radio68128_instance;
            this.item = audioItem;
        }

        /**
         * Assigned in the constructor above; Java lets a final field be declared after the
         * constructor that sets it.
         */
        final AudioItem item;

    }
