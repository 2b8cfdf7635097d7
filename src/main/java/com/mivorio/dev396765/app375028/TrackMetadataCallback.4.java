package com.mivorio.dev396765.app375028;

final class TrackMetadataCallback implements TrackMetadataListener
{
    final Radio80079 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio80079 newradio, AudioItem audioitem)
    {
        radio = newradio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track)
    {
        // Dialog 3 is removed before dialog 2 is shown so both are never on screen together.
        radio.removeDialog(3);
        Radio80079.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (track != null)
        {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else
        {
            // A null track still shows the dialog, with empty fields in place of values from an
            // earlier track.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio80079.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio80079.showTrackInfoDialog(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
