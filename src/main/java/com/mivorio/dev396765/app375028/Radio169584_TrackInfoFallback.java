/*
 * Shows dialog 2 for an item using only its title and description, blanking artist, album, year
 * and Shoutcast, then logs the fallback analytics event.
 */
package com.mivorio.dev396765.app375028;

final class Radio169584_TrackInfoFallback implements Runnable {
	final Radio169584 owner;
	final AudioItem item;

	Radio169584_TrackInfoFallback(Radio169584 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs only after all six fields hold this item's values, so the refresh sees them and not
		// earlier ones.
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
