/*
 * Called with the media metadata read for an item. It removes dialog 3, closes the retriever,
 * fills the track-info fields on the radio and shows dialog 2. The title and description always
 * come from the item, and the artist, album and year come from the metadata.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoMetadataCallback implements MetadataCallback
{
    final Radio117330 radio;
    final AudioItem item;

    TrackInfoMetadataCallback(Radio117330 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        radio.removeDialog(3);
        radio.closeMetadataRetriever();

        radio.trackInfoTitle = item.title;

        if (metadata != null)
        {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.loadTrackInfoView();

        radio.showingTrackInfo = true;
        radio.updateTrackInfoView();
        radio.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
