/*
 * Listener for the stream status-page lookup that hands the loaded info, with its item, to the
 * owner's showTrackInfo.
 */
package com.mivorio.dev396765.app375028;

final class Shoutcastradio_1608754053_7026047fcb_StreamInfoListener
  implements TrackLoader.LoadListener
{
  final Shoutcastradio_1608754053_7026047fcb owner;
  final AudioItem item;

  Shoutcastradio_1608754053_7026047fcb_StreamInfoListener(Shoutcastradio_1608754053_7026047fcb owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    owner.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only -1 (garbled body) and -3 (HTTP error) record the URL; -2 does not. StreamInfoTask still
    // calls onLoaded with TrackInfo.empty() afterwards.
    if ((paramInt == -3) || (paramInt == -1)) {
      owner.lastBadHtml = paramString;
    }
  }
}
