package com.mivorio.dev396765.app375028;

final class TrackInfoLoadListener implements TrackInfoFetcher.Listener
{
    final Radio80079 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio80079 newradio, AudioItem audioitem)
    {
        radio = newradio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onHtmlReceived(String html, int responseCode)
    {
        // Only response codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
        if (responseCode == -3 || responseCode == -1)
            radio.lastBadHtml = html;
    }
}
