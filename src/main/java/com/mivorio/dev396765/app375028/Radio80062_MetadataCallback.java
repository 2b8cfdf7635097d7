/*
 * Fills the track-info fields of a Radio80062 and shows dialog 2. The title and description come
 * from the AudioItem given at construction. Artist, album and year come from the metadata, or
 * become empty strings when it is null, and the Shoutcast field is always emptied.
 */
package com.mivorio.dev396765.app375028;

final class Radio80062_MetadataCallback
        implements MetadataCallback {
    final Radio80062 outer;
    final AudioItem item;

    Radio80062_MetadataCallback(Radio80062 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();
        outer.trackInfoTitle = item.title;
        // A non-null metadata is copied field by field without null checks, so a null artist,
        // album or year inside it is stored as null.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoView();
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
