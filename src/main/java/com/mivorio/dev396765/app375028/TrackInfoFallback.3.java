package com.mivorio.dev396765.app375028;

final class TrackInfoFallback implements Runnable
{
    final Radio80079 radio;
    final AudioItem item;

    TrackInfoFallback(Radio80079 newradio, AudioItem audioitem)
    {
        radio = newradio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Runs when the metadata cannot be read, showing the item's own title and description with
        // empty metadata fields.
        radio.removeDialog(3);
        Radio80079.resetTrackInfo(radio);
        Radio80079.showTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio80079.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // This label keeps fallback views apart from metadata views in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
