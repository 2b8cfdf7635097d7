package com.mivorio.dev396765.app375028;

final class Radio87334$17 implements Runnable {
    final Radio87334 radio;
    final AudioItem item;

    Radio87334$17(final Radio87334 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio87334.access$5200(radio);
        Radio87334.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio87334.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The label separates this failure path from the metadata path in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
