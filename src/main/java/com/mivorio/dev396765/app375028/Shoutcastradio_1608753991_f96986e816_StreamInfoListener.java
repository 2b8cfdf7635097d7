/*
 * Forwards a loaded TrackInfo with its item to the owner's showTrackInfo. On an error, it stores
 * the text in lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev396765.app375028;

final class Shoutcastradio_1608753991_f96986e816_StreamInfoListener
  implements TrackLoader.LoadListener
{
  final Shoutcastradio_1608753991_f96986e816 owner;
  final AudioItem item;

  Shoutcastradio_1608753991_f96986e816_StreamInfoListener(Shoutcastradio_1608753991_f96986e816 owner, AudioItem item)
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
    // Other codes leave lastBadHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1)) {
      owner.lastBadHtml = paramString;
    }
  }
}
