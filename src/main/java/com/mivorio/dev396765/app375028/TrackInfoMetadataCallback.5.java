package com.mivorio.dev396765.app375028;

/**
 * Fills the track info dialog from the media metadata; a null tag leaves artist, album and year
 * empty instead of null.
 */
final class TrackInfoMetadataCallback
    implements MetadataCallback {
  final Shoutcastradio_1608754263_c740867ba2 activity;

  TrackInfoMetadataCallback(Shoutcastradio_1608754263_c740867ba2 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  final AudioItem item;

  @Override
  public final void onMetadata(final TrackMetadata tag) {
    // Dialog 3 is removed before dialog 2 is shown; removeDialog drops its state as well as hiding
    // it.
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    if (tag != null) {
      activity.trackInfoArtist = tag.artist;
      activity.trackInfoAlbum = tag.album;
      activity.trackInfoYear = tag.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast text is always cleared on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoText();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoView();
    activity.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
