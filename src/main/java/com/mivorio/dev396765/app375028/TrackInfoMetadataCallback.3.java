package com.mivorio.dev396765.app375028;

/**
 * Fills the track-info dialog from media metadata. When no metadata comes back, artist, album and
 * year are blank.
 */
final class TrackInfoMetadataCallback
    implements TrackMetadataListener
{

    final AudioItem audioItem;
    final Radio80063 activity;

    TrackInfoMetadataCallback(Radio80063 radio80063, AudioItem audioitem)
    {
        activity = radio80063;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata mediameta)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        if (mediameta != null)
        {
            activity.trackInfoArtist = mediameta.artist;
            activity.trackInfoAlbum = mediameta.album;
            activity.trackInfoYear = mediameta.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoViews();
        // Set before the dialog is prepared and shown, so the preparation sees the flag.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
