/*
 * Receives tag metadata for one audio item on behalf of a Radio87339. It closes dialog 3 and
 * resets the owner's track info. Title and description come from the item, and artist, album and
 * year come from the metadata when present. It then updates the view, flags the info as showing,
 * prepares it, opens dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app375028;

final class Radio87339_MetadataCallback implements MetadataCallback {
    Radio87339_MetadataCallback(Radio87339 radio, AudioItem curItem) {
    this.owner = radio;


    this.item = curItem;
}

    final Radio87339 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
	    owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
	    // With null metadata, the three tag fields become empty strings, so the view never gets
	    // null from this path.
	    if (trackMetadata != null) {
	    	owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum= trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		}
	    owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
		Analytics.logEvent("Radio",
                "Show Track Info", "MediaMetadata");
	}
}
