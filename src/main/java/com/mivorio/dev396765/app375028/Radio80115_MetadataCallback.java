/*
 * Fills a Radio80115's track-info fields and opens dialog 2. Title and description come from the
 * AudioItem given at construction. Artist, album and year come from the TrackMetadata, or are
 * empty when it is null.
 */
package com.mivorio.dev396765.app375028;

final class Radio80115_MetadataCallback
  implements MetadataCallback
{
  final Radio80115 radio;
  final AudioItem item;

  Radio80115_MetadataCallback(Radio80115 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      // Metadata fields are copied without null checks, so a null inside a non-null metadata is
      // stored as null.
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
