/*
 * Shows track info for one item without tags. Dialog 3 is closed and the info is cleared and
 * prepared. Title and description come from the item, and the rest are blank. Dialog 2 then opens
 * and an "Error (AssetFileDescriptor)" event is logged.
 */
package com.mivorio.dev396765.app375028;

final class Radio87345_TrackInfoFallback implements Runnable {
	final Radio87345 owner;
	final AudioItem item;
	Radio87345_TrackInfoFallback(Radio87345 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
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
		
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
