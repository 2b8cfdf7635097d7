/*
 * Shows track info built only from the audio item. It closes dialog 3, clears and prepares the
 * owner's track info, and takes title and description from the item. Artist, album, year and
 * trackInfoShoutcast are left empty. It then refreshes the views, opens dialog 2 and logs an
 * "Error (AssetFileDescriptor)" event.
 */
package com.mivorio.dev396765.app375028;

final class Radio87337_TrackInfoFallback implements Runnable {
    final Radio87337 outer;
    final AudioItem item;

    Radio87337_TrackInfoFallback(Radio87337 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called after every field is set, so the views show this item and not the cleared values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);

        Analytics.logEvent( "Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
