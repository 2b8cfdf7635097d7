/*
 * Fills the track info dialog with only the item's title and description, blanking artist, album,
 * year and Shoutcast fields, then shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoFallbackRunnable
    implements Runnable {
  final Shoutcastradio_1608754263_c740867ba2 activity;

  TrackInfoFallbackRunnable(Shoutcastradio_1608754263_c740867ba2 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  final AudioItem item;

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    // The dialog is prepared before the fields are filled, unlike in TrackInfoMetadataCallback.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoText();
    // Set before showDialog so the activity already counts the track info as showing when the
    // dialog opens.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
