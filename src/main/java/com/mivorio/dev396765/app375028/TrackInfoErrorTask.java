/*
 * Replaces dialog 3 with dialog 2, filled from the item's title and description, with every other
 * track field blank. It also logs an error event to Analytics.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoErrorTask implements Runnable {
	
	private final Radio68137 activity;
	private final AudioItem item;
	
	TrackInfoErrorTask(Radio68137 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";			
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
