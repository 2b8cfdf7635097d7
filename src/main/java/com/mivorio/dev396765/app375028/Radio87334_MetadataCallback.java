/*
 * Fills a Radio87334's track-info fields for the AudioItem given at construction and opens dialog
 * 2. Artist, album and year come from the TrackMetadata, or are empty strings when it is null.
 * Title and description come from the item, and Shoutcast is always emptied.
 */
package com.mivorio.dev396765.app375028;

final class Radio87334_MetadataCallback implements MetadataCallback {
    final Radio87334 radio;
    final AudioItem item;

    Radio87334_MetadataCallback(final Radio87334 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if(metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // updateTrackInfoViews runs after all six fields are set and before
        // prepareTrackInfoDialog.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
