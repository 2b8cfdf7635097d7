/*
 * Fallback runnable that opens track-info dialog 2 using only the audio item's title and
 * description, with artist, album, year and Shoutcast blank, then logs the error case to
 * analytics.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoFallback implements Runnable {
    final Radio68128 owner;
    final AudioItem item;

    TrackInfoFallback(Radio68128 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are assigned, the reverse of the order in
        // the metadata callback.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info",
            "Error (AssetFileDescriptor)");
    }
}
