/*
 * Shows dialog 2 for an item without metadata, keeping only its title and description and blanking
 * artist, album, year and Shoutcast.
 */
package com.mivorio.dev396765.app375028;

final class Radio68138_TrackInfoFallback implements Runnable {
    final Radio68138 owner;
    final AudioItem item;

    Radio68138_TrackInfoFallback(final Radio68138 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.refreshTrackInfoView();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Runs after every field is set; here the view refresh comes before the assignments,
        // unlike the metadata path.
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
