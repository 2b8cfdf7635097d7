/*
 * Shows dialog 2 with only the item's title and description, setting artist, album, year and
 * Shoutcast to empty strings.
 */
package com.mivorio.dev396765.app375028;

final class Radio68132_TrackInfoFallback
  implements Runnable
{

    private final Radio68132 radio;
    private final AudioItem item;

    Radio68132_TrackInfoFallback(Radio68132 paramRadio68132, AudioItem paramAudioItem)
  {
    radio = paramRadio68132;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackTitleInfo = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    // Called after every field is assigned, so the views show this item's values before the dialog
    // opens.
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
