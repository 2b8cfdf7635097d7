/*
 * Copies the item's title and description and the metadata's artist, album and year into the
 * owner, then shows dialog 2 and logs a MediaMetadata event. The view update runs before
 * showingTrackInfo is set and the dialog prepared.
 */
package com.mivorio.dev396765.app375028;

final class Radio169587_MetadataCallback implements MetadataCallback
{
    final Radio169587 radio;
    
    final AudioItem item;
    
    Radio169587_MetadataCallback(final Radio169587 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // With null metadata the three fields become empty strings; with metadata they take its
        // values as given.
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
