package com.mivorio.dev396765.app375028;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Radio87350 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Radio87350 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata d) {
        // Dismisses dialog 3 and stops the running task before dialog 2 is shown, so only one
        // track-info task or dialog is active.
        owner.removeDialog(3);
        owner.stopTrackInfoTask();

        owner.trackInfoTitle = item.title;

        if (d != null) {
            owner.trackInfoArtist = d.artist;
            owner.trackInfoAlbum = d.album;
            owner.trackInfoYear = d.year;
        } else {
            // Clear all the track info fields
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Metadata callbacks never supply a Shoutcast field, so it is always cleared here.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.updateTrackInfo();

        // And finally display all those lovely details
        owner.showingTrackInfo = true;

        // The dialog is reset after the fields are updated and before showDialog, so it is rebuilt
        // with the new values.
        owner.resetTrackInfoDialog();
        owner.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
