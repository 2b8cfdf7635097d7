/*
 * Shows dialog 2 for a Radio80115 with only the AudioItem's title and description, leaves the
 * other track-info fields empty and logs "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app375028;

final class Radio80115_TrackInfoFallback
  implements Runnable
{
  final Radio80115 radio;
  final AudioItem item;

  Radio80115_TrackInfoFallback(Radio80115 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    // prepareTrackInfoDialog runs here before the fields are filled, while the metadata callback
    // runs it after updateTrackInfoViews.
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
