/*
 * Receives track metadata for one AudioItem, fills the track-info fields of the Radio68139 screen,
 * shows dialog 2, and logs the event. Title and description always come from the item. Artist,
 * album and year come from the metadata, or become empty strings when the metadata is null. The
 * shoutcast field is always cleared.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoCallback
  implements MetadataCallback
{
  final Radio68139 radio;
  final AudioItem item;

  TrackInfoCallback(Radio68139 context, AudioItem item)
  {
    this.radio = context;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    if (metadata != null) {
      this.radio.trackInfoArtist = metadata.artist;
      this.radio.trackInfoAlbum = metadata.album;
      this.radio.trackInfoYear = metadata.year;
    }
    else {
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
