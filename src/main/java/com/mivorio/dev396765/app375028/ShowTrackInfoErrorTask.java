/*
 * Fills the track-info dialog with only the item's title and description and empties the metadata
 * fields, for use when metadata could not be read, then logs an analytics event.
 */
package com.mivorio.dev396765.app375028;

final class ShowTrackInfoErrorTask implements Runnable {
    final Radio87346 radio;
    final AudioItem item;

    ShowTrackInfoErrorTask(Radio87346 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.saveListState();
        // The fields are set before refreshTrackInfoViews so that the views show the new values.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
