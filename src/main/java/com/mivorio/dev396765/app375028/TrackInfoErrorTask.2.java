package com.mivorio.dev396765.app375028;

/**
 * Fallback used when metadata cannot be read. It shows the same dialog 2 using only the item's
 * title and description.
 */
final class TrackInfoErrorTask
  implements Runnable
{
  final Radio68139 radio;
  final AudioItem item;

  TrackInfoErrorTask(Radio68139 context, AudioItem item)
  {
    this.radio = context;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed first so it is never shown on top of the info dialog.
    this.radio.removeDialog(3);
    Radio68139.access$5200(this.radio);
    Radio68139.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio68139.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
