/*
 * Loads a Radio80074's track-info fields from a TrackMetadata and the AudioItem given at
 * construction, then opens dialog 2 and logs the "MediaMetadata" analytics label. Title and
 * description always come from the item, and Shoutcast is always emptied.
 */
package com.mivorio.dev396765.app375028;

final class Radio80074_MetadataCallback implements MetadataCallback {
    final Radio80074 radio;
    final AudioItem item;

    Radio80074_MetadataCallback(final Radio80074 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are cleared so that values from the previous
        // track are not shown.
        if (trackMetadata != null) {
            // A non-null metadata is copied without null checks, so a null artist, album or year
            // inside it is stored as null.
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
