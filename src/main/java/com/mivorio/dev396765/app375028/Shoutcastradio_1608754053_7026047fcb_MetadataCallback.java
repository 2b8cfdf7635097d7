/*
 * Callback that takes an audio item's tag metadata and fills the owner's track-info fields from it
 * and from the item. It then swaps dialog 3 for dialog 2 and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev396765.app375028;

final class Shoutcastradio_1608754053_7026047fcb_MetadataCallback
  implements MetadataCallback
{
  final Shoutcastradio_1608754053_7026047fcb owner;
  final AudioItem item;

  Shoutcastradio_1608754053_7026047fcb_MetadataCallback(Shoutcastradio_1608754053_7026047fcb owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings. A present result copies its
    // tags, which stay null where the file lacks them.
    if (paramTrackMetadata != null)
    {
      owner.trackInfoArtist = paramTrackMetadata.artist;
      owner.trackInfoAlbum = paramTrackMetadata.album;
      owner.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.setTrackInfo();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfo();
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
