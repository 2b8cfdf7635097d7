/*
 * Fills the activity's track-info fields once metadata arrives and shows the track-info dialog.
 * The title and description always come from the audio item; artist, album and year come from the
 * metadata and are blank when it is null.
 */
package com.mivorio.dev396765.app375028;

    final class Radio87340_MetadataCallback implements MetadataCallback {

        private final Radio87340 activity;
        private final AudioItem item;

        Radio87340_MetadataCallback(
            Radio87340 activity,
            AudioItem item
        ) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
            activity.removeDialog(3);
            activity.clearTrackInfo();
                activity.trackInfoTitle = item.title;
                if (metadata != null) {
                    activity.trackInfoArtist = metadata.artist;
                    activity.trackInfoAlbum = metadata.album;
                    activity.trackInfoYear = metadata.year;
                } else {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                // The labels are set only after every field is filled, so the dialog shows this
                // item's values.
                activity.setTrackInfoLabels();
                activity.showingTrackInfo = true;
                activity.prepareTrackInfoDialog();
                activity.showDialog(2);
                Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }

    }
