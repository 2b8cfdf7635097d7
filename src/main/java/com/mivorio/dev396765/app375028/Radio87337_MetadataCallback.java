/*
 * Handles the tag result for one audio item. It closes dialog 3 and clears the owner's track info.
 * Title and description come from the item, and artist, album and year come from the metadata. It
 * then refreshes the views, sets showingTrackInfo, prepares dialog 2, opens it and logs a
 * "MediaMetadata" event.
 */
package com.mivorio.dev396765.app375028;

final class Radio87337_MetadataCallback implements MetadataCallback {
    final Radio87337 outer;
    final AudioItem item;

    Radio87337_MetadataCallback(Radio87337 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than failing on a
        // null dereference.
        if( metadata != null ) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;

        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();

        outer.showDialog(2);

        Analytics.logEvent( "Radio", "Show Track Info", "MediaMetadata");
    }
}
