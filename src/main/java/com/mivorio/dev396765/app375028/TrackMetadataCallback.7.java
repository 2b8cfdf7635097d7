package com.mivorio.dev396765.app375028;

/**
 * Fills the track info fields from media metadata and shows dialog 2 in place of progress dialog
 * 3.
 */
final class TrackMetadataCallback implements MetadataListener {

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
        TrackMetadataCallback(final Radio87354 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(final TrackMetadata metadata) {
            radio.removeDialog(3);
            radio.finishTrackInfoLookup();
            radio.trackInfoTitle = item.title;
            if (metadata != null) {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updatePrefsAfterReadingTrackInfo();
            radio.showingTrackInfo = true;
            radio.refreshTrackInfo();
            // Shown last, so the dialog reads the fields and prefs already updated above.
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
}
