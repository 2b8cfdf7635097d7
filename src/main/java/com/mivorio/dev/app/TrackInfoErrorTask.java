package com.mivorio.dev.app;

final class TrackInfoErrorTask implements Runnable {
    final RadioActivity owner;
    final AudioItem item;
	TrackInfoErrorTask(RadioActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the progress thignybob
		owner.removeDialog(3);
		owner.cancelTimeoutTimer();
		owner.dismissTrackInfoDialog();
		
		// Shows only the item's own title and description. The other fields are blanked so stale
		// values do not appear.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription  = item.description;

		// Scroll the track info items in
		owner.animateTrackInfoScrollers();
		
		// We need to show track info now
		owner.showingTrackInfo = true;
		// Even on error the track info dialog is still shown, with the blank fields.
		owner.showDialog(2);
		
		// Log for analysis
		AnalyticsTracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");					
	}
}
