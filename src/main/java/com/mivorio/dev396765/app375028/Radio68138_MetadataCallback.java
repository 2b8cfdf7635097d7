/*
 * Fills the owner's track info from the item and a metadata result, applies it, sets
 * showingTrackInfo, refreshes the view and shows dialog 2. Title and description always come from
 * the item, and Shoutcast is always blanked.
 */
package com.mivorio.dev396765.app375028;

final class Radio68138_MetadataCallback implements MetadataCallback {
    final Radio68138 owner;
    final AudioItem item;

    Radio68138_MetadataCallback(final Radio68138 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result is allowed and gives empty artist, album and year; otherwise the
        // metadata's values are copied as given.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoView();
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
