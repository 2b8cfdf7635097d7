/*
 * Fills Radio169584's track-info fields from one track's metadata after clearing the views,
 * refreshes them with refreshTrackInfo and swaps dialog 3 for dialog 2, logging the event as
 * MediaMetadata.
 */
package com.mivorio.dev396765.app375028;

final class Radio169584_MetadataCallback implements MetadataCallback {
	final Radio169584 owner;
	final AudioItem item;

	Radio169584_MetadataCallback(Radio169584 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		// Both branches set the title from the item; only a non-null result supplies artist, album
		// and year, and otherwise they are empty strings.
		if (metadata != null) {
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
