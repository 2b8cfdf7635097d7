package com.mivorio.dev396765.app375028;

/**
 * Fallback when the track file cannot be read: shows the dialog with only the item title and
 * description.
 */
final class Radio87339$17 implements Runnable {
    Radio87339$17(Radio87339 radio, AudioItem curItem) {
    this.owner = radio;


    this.item = curItem;
}

    final Radio87339 owner;
    final AudioItem item;

    @Override
    public final void run() {
		owner.removeDialog(3);
	    Radio87339.resetTrackInfo(owner);
		Radio87339.prepareTrackInfo(
				owner);
		owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio87339.updateTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
                "Error (AssetFileDescriptor)");
	}
}
