/*
 * Shows dialog 2 for an item whose metadata could not be read, keeping only its title and
 * description and blanking artist, album, year and Shoutcast.
 */
package com.mivorio.dev396765.app375028;

final class Radio169586_TrackInfoFallback implements Runnable {
    final Radio169586 owner;
    final AudioItem item;

    Radio169586_TrackInfoFallback(Radio169586 radio169586, AudioItem audioitem) {
        owner = radio169586;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.prepareTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called once every field is assigned, and after the prepare step above, so it works on
        // this item's values.
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
