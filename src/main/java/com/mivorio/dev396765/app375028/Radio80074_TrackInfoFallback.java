/*
 * Shows dialog 2 for a Radio80074 with the AudioItem's title and description and empty artist,
 * album, year and Shoutcast, then logs "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app375028;

final class Radio80074_TrackInfoFallback implements Runnable {
    final Radio80074 radio;
    final AudioItem item;

    Radio80074_TrackInfoFallback(final Radio80074 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the fallback used when metadata cannot be read. Its fields match the
        // null-metadata case in Radio80074_MetadataCallback.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // The order differs from the metadata callback: prepareTrackInfoDialog runs here before
        // the fields are set, and there after updateTrackInfoViews.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
