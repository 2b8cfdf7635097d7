package com.mivorio.dev396765.app375028;

/**
 * Fills the track info fields from media metadata; a null result leaves artist, album and year
 * empty.
 */
final class TrackMetadataCallback implements MetadataCallback {
    final Radio80064 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio80064 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        // Dialog 3 is removed before dialog 2 is shown with the new info.
        this.radio.removeDialog(3);
        Radio80064.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (meta != null) {
            this.radio.trackInfoArtist = meta.artist;
            this.radio.trackInfoAlbum = meta.album;
            this.radio.trackInfoYear = meta.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio80064.updateTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        // Refresh is stopped because this info comes from metadata, not from a live stream.
        Radio80064.stopTrackInfoRefresh(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
