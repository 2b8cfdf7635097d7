/*
 * Fills the owner's track-info fields from the audio item alone when run. Title and description
 * come from the item, while artist, album, year and trackInfoShoutcast are set to empty strings.
 * It then shows dialog 2 and logs an "Error (AssetFileDescriptor)" event.
 */
package com.mivorio.dev396765.app375028;

final class Radio87334_TrackInfoFallback implements Runnable {
    final Radio87334 radio;
    final AudioItem item;

    Radio87334_TrackInfoFallback(final Radio87334 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs only after all six fields are assigned, so the views read this item's final values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
