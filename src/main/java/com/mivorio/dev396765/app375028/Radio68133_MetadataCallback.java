/*
 * Fills the owner's track info from the item and a metadata result, rebuilds it, sets
 * showingTrackInfo, updates the menu and shows dialog 2. Title and description always come from
 * the item, and Shoutcast is always blanked.
 */
package com.mivorio.dev396765.app375028;

final class Radio68133_MetadataCallback implements MetadataCallback {
    final Radio68133 owner;
    final AudioItem item;

    Radio68133_MetadataCallback(final Radio68133 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata data) {
        this.owner.removeDialog(3);
        this.owner.cancelGetShoutCastTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings; otherwise they take the
        // metadata's values.
        if (data != null) {
            this.owner.trackInfoArtist = data.artist;
            this.owner.trackInfoAlbum = data.album;
            this.owner.trackInfoYear = data.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.buildTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.updateMenu();
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
