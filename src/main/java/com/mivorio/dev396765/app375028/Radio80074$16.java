package com.mivorio.dev396765.app375028;

final class Radio80074$16 implements MetadataCallback {
    final Radio80074 radio;
    final AudioItem item;

    Radio80074$16(final Radio80074 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is closed before dialog 2 is shown with the track details.
        radio.removeDialog(3);
        Radio80074.access$5200(radio);
        radio.trackTitle = item.title;
        // Without metadata, artist, album and genre are cleared so that values from the previous
        // track are not shown.
        if (trackMetadata != null) {
            radio.trackArtist = trackMetadata.artist;
            radio.trackAlbum = trackMetadata.album;
            radio.trackGenre = trackMetadata.genre;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        // The comment is always cleared, whichever branch ran.
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio80074.access$5000(radio);
        radio.trackInfoLoaded = true;
        Radio80074.access$5400(radio);
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
