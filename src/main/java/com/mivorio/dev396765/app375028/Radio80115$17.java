package com.mivorio.dev396765.app375028;

final class Radio80115$17
  implements Runnable
{
  final Radio80115 radio;
  final AudioItem item;

  Radio80115$17(Radio80115 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback when metadata cannot be read: only the item's own title and description are shown.
    this.radio.removeDialog(3);
    Radio80115.access$5200(this.radio);
    Radio80115.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio80115.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
