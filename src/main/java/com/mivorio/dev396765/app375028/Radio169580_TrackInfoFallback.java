/*
 * Runnable that shows the track-info dialog with only the item's own title and description, blanks
 * artist, album, year and shoutcast, and logs the event as the AssetFileDescriptor error case.
 */
package com.mivorio.dev396765.app375028;

final class Radio169580_TrackInfoFallback implements Runnable {
    final Radio169580 radio;
    final AudioItem item;

    Radio169580_TrackInfoFallback(Radio169580 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // The dialog is prepared before the fields are filled, which is the reverse of the
        // metadata callback's order.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
