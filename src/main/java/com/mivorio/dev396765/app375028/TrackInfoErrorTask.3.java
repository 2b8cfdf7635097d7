package com.mivorio.dev396765.app375028;

/**
 * Fallback when track info cannot be read: shows only the item's title and description, with
 * artist, album and year left empty.
 */
final class TrackInfoErrorTask implements Runnable {
    final Radio80064 radio;
    final AudioItem item;

    TrackInfoErrorTask(Radio80064 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio80064.clearTrackInfo(this.radio);
        // Refresh is stopped before the fields are reset so they are not overwritten again.
        Radio80064.stopTrackInfoRefresh(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio80064.updateTrackInfoView(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
