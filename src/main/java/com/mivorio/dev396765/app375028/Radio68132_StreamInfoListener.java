/*
 * Forwards a loaded track info to the radio for display and stores the error text in lastBadHtml
 * for two codes.
 */
package com.mivorio.dev396765.app375028;

final class Radio68132_StreamInfoListener implements TrackLoader.LoadListener {

  private final Radio68132 radio;
  private final AudioItem item;

  Radio68132_StreamInfoListener(Radio68132 paramRadio68132, AudioItem paramAudioItem)
  {
    this.radio = paramRadio68132;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo paramTrackInfo)
  {
    radio.showTrackInfo(item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only -3 and -1 store the text; any other code leaves lastBadHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      radio.lastBadHtml = paramString;
  }
}
