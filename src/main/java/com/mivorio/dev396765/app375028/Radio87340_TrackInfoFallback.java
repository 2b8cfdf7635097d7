/*
 * Shows the track-info dialog for an item when no metadata is available, using only the item's
 * title and description and blanking every other field.
 */
package com.mivorio.dev396765.app375028;

    final class Radio87340_TrackInfoFallback implements Runnable {

        private final Radio87340 activity;
        private final AudioItem item;

        Radio87340_TrackInfoFallback(
            Radio87340 activity,
            AudioItem item
        ) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            // Unlike the metadata path, the dialog is prepared before the fields are filled;
            // setTrackInfoLabels then applies the values.
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.setTrackInfoLabels();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            // The event label tells this fallback apart from the metadata path in analytics.
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

    }
