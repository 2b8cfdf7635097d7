/*
 * Shows dialog 2 for an item with no metadata: the title and description come from the item, while
 * artist, album, year and Shoutcast are set to empty strings.
 */
package com.mivorio.dev396765.app375028;

final class Radio68133_TrackInfoFallback implements Runnable {
    final Radio68133 owner;
    final AudioItem item;

    Radio68133_TrackInfoFallback(final Radio68133 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelGetShoutCastTrackInfo();
        this.owner.updateMenu();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Runs after all fields are set; here the menu update comes before the assignments, not
        // after, as it does in the metadata path.
        this.owner.buildTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
