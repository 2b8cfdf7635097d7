package com.mivorio.dev396765.app375028;

/**
 * Shows the track info dialog with only the item's own title and description when reading the
 * track failed.
 */
final class TrackInfoErrorRunnable implements Runnable {

        /**
         * {@link Radio87354} instance which is active when this callback is created.
         */
        final Radio87354 radio;

        /**
         * {@link AudioItem} instance which is active when this callback is created.
         */
        final AudioItem item;

        /**
         * Constructor.
         *
         * @param radio The radio instance which is active when this callback is created.
         * @param item  The item instance which is active when this callback is created.
         */
        TrackInfoErrorRunnable(final Radio87354 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.finishTrackInfoLookup();
            // Refresh runs before the fields are set, so it does not see the new title and cleared
            // fields.
            radio.refreshTrackInfo();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updatePrefsAfterReadingTrackInfo();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
}
