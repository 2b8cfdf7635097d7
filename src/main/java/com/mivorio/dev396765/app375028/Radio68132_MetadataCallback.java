/*
 * Shows dialog 2 with the item's title and description, and artist, album and year from the
 * metadata when given; Shoutcast is always blanked and a MediaMetadata event is logged.
 */
package com.mivorio.dev396765.app375028;

final class Radio68132_MetadataCallback implements MetadataCallback {

    private final Radio68132 radio;
    private final AudioItem item;

    Radio68132_MetadataCallback(Radio68132 paramRadio68132, AudioItem paramAudioItem)
    {
        radio = paramRadio68132;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramMetadata)
    {
        radio.removeDialog(3);

        radio.clearTrackInfo();
        radio.trackTitleInfo = item.title;
        // Null metadata is accepted: the three metadata fields become empty strings, so the dialog
        // still opens with the title and description.
        if (paramMetadata != null)
        {
            radio.trackArtist = paramMetadata.artist;
            radio.trackAlbum = paramMetadata.album;
            radio.trackYear = paramMetadata.year;
        }
        else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
