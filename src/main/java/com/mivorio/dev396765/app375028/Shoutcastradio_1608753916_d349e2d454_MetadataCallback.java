/*
 * Handles the tag result for one audio item on a Shoutcastradio_1608753916_d349e2d454. It closes
 * dialog 3 and calls hideLoadingState. Title and description come from the item, and artist, album
 * and year come from the metadata when present. It then refreshes the view, marks the info as
 * showing, prepares dialog 2, opens it and logs a "MediaMetadata" event.
 */
package com.mivorio.dev396765.app375028;

final class Shoutcastradio_1608753916_d349e2d454_MetadataCallback implements MetadataCallback {
    final Shoutcastradio_1608753916_d349e2d454 activity;
    final AudioItem item;

    Shoutcastradio_1608753916_d349e2d454_MetadataCallback(Shoutcastradio_1608753916_d349e2d454 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
	@Override
	public void onMetadata(final TrackMetadata metadata) {
	    activity.removeDialog(3);
        activity.hideLoadingState();
        activity.trackInfoTitle = item.title;
        // A null result sets the three tag fields to empty strings.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
