/*
 * Shows dialog 2 for a Radio80072 using only the AudioItem's title and description, empties the
 * other track-info fields and logs the "Error (AssetFileDescriptor)" label.
 */
package com.mivorio.dev396765.app375028;

final class Radio80072_TrackInfoFallback implements Runnable {
    final Radio80072 radio;
    final AudioItem item;
    
    Radio80072_TrackInfoFallback(Radio80072 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        
        // prepareTrackInfo runs before the fields are filled, while the metadata callback runs it
        // after updateTrackInfoView.
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoView();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
