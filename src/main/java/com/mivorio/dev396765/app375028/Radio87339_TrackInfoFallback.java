/*
 * Displays fallback track info for one item. Dialog 3 is closed and the track info is reset and
 * prepared. Only title and description are filled from the item, with the other three fields and
 * trackInfoShoutcast blank. Dialog 2 then opens and an "Error (AssetFileDescriptor)" event is
 * logged.
 */
package com.mivorio.dev396765.app375028;

final class Radio87339_TrackInfoFallback implements Runnable {
    Radio87339_TrackInfoFallback(Radio87339 radio, AudioItem curItem) {
    this.owner = radio;


    this.item = curItem;
}

    final Radio87339 owner;
    final AudioItem item;

    @Override
    public final void run() {
		owner.removeDialog(3);
	    owner.resetTrackInfo();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after all fields are assigned, so the view shows the item's title and description.
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
	}
}
