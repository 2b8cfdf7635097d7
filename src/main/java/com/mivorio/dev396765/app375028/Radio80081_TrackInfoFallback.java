/*
 * Shows dialog 2 for a Radio80081 with only the AudioItem's title and description and empty
 * artist, album, year and Shoutcast, under the analytics label "Error (AssetFileDescriptor)".
 */
package com.mivorio.dev396765.app375028;

final class Radio80081_TrackInfoFallback
    implements Runnable
{
    final Radio80081 radio;
    final AudioItem item;
    
    Radio80081_TrackInfoFallback(Radio80081 outer,  AudioItem audioitem)
    {
        radio = outer;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio80081.access$5200(radio);
        // access$5400 runs here before the fields are set, while the metadata callback calls it
        // after access$5000.
        Radio80081.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio80081.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
