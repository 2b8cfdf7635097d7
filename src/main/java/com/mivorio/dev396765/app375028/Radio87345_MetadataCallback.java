/*
 * Fills a Radio87345's track-info fields for one audio item from a tag lookup result. Title and
 * description come from the item, and artist, album and year come from the metadata. It then
 * refreshes the views, marks the info as showing, prepares dialog 2, opens it and logs a
 * "MediaMetadata" event.
 */
package com.mivorio.dev396765.app375028;

final class Radio87345_MetadataCallback implements MetadataCallback {
	final Radio87345 owner;
	final AudioItem item;
	Radio87345_MetadataCallback(Radio87345 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Clears the waiting dialog and the finished lookup before showing track info.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null metadata gives empty artist, album and year strings instead of a null dereference.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
