package com.mivorio.dev396765.app375028;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio87350 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio87350 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the metadata path, but with only the item's own title and
        // description.
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.resetTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        // The label tells this error path apart from the metadata path in the analytics events.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
