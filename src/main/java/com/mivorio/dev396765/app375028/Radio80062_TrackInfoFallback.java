/*
 * Shows dialog 2 for a Radio80062 with only the AudioItem's title and description and empty
 * artist, album, year and Shoutcast, then logs the "Error (AssetFileDescriptor)" analytics label.
 */
package com.mivorio.dev396765.app375028;

final class Radio80062_TrackInfoFallback
        implements Runnable {
    final Radio80062 outer;
    final AudioItem item;

    Radio80062_TrackInfoFallback(Radio80062 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoFields();
        // prepareTrackInfoView runs here before the fields are filled, while the metadata callback
        // runs it after refreshTrackInfoFields.
        outer.prepareTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
