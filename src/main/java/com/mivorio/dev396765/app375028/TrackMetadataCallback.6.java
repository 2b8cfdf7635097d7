/*
 * Shows the track-info dialog for an item, filling artist, album and year from the metadata that
 * came back, then records the list state and logs an analytics event.
 */
package com.mivorio.dev396765.app375028;

final class TrackMetadataCallback implements MetadataCallback {
    final Radio87346 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio87346 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);

        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;

        // With null metadata, artist, album and year become empty strings instead of null, so the
        // views get no null values.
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

        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;
        // The list state is saved after the views are refreshed and before the dialog opens.
        radio.saveListState();
        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
