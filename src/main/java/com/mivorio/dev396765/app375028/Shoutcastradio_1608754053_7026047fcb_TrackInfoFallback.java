/*
 * Runnable that shows the owner's track-info dialog 2 using only the item's own title and
 * description. It blanks artist, album, year and the shoutcast field, then logs an analytics event
 * marked as an AssetFileDescriptor error.
 */
package com.mivorio.dev396765.app375028;

final class Shoutcastradio_1608754053_7026047fcb_TrackInfoFallback
  implements Runnable
{
  final Shoutcastradio_1608754053_7026047fcb owner;
  final AudioItem item;

  Shoutcastradio_1608754053_7026047fcb_TrackInfoFallback(Shoutcastradio_1608754053_7026047fcb owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.refreshTrackInfo();
    owner.trackInfoTitle = item.title;
    // Empty strings, not null, stand for the tags that no metadata supplied.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.setTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
