package com.mivorio.dev396765.app375028;

/**
 * Shows the track-info dialog with only the item's title and description, because no metadata
 * could be read.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    final AudioItem audioItem;
    final Radio80063 activity;

    TrackInfoErrorRunnable(Radio80063 radio80063, AudioItem audioitem)
    {
        activity = radio80063;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The dialog is prepared before the fields are filled. It is then shown after
        // updateTrackInfoViews.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
