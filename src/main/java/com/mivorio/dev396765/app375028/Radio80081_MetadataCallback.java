/*
 * Fills a Radio80081's track fields for the AudioItem given at construction and opens dialog 2.
 * Title and description come from the item. Artist, album and year come from the TrackMetadata, or
 * are empty when it is null.
 */
package com.mivorio.dev396765.app375028;

final class Radio80081_MetadataCallback
    implements MetadataCallback
{
    final Radio80081 radio;
    final AudioItem item;
    
    Radio80081_MetadataCallback(Radio80081 outer,  AudioItem audioitem)
    {
        radio = outer;
        item = audioitem;
    }
    
    @Override
    public final void onInfoLoaded(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        // access$5200 runs before any field is set, and access$5000 runs after all of them are
        // set.
        Radio80081.access$5200(radio);
        radio.trackTitle = item.title;
        if (trackmetadata != null)
        {
            radio.trackArtist = trackmetadata.artist;
            radio.trackAlbum = trackmetadata.album;
            radio.trackYear = trackmetadata.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio80081.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio80081.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
