/*
 * Sends a loaded TrackInfo with the stored AudioItem to Radio80115.showTrackInfo. On error the
 * html text goes to lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev396765.app375028;

final class Radio80115_StreamInfoListener
  implements TrackLoader.LoadListener
{
  final Radio80115 radio;
  final AudioItem item;

  Radio80115_StreamInfoListener(Radio80115 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(TrackInfo result)
  {
    this.radio.showTrackInfo(this.item, result);
  }
}
