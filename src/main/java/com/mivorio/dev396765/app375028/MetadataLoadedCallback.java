/*
 * Fills the radio activity's track-info fields for one audio item and shows dialog 2; the item
 * supplies title and description, while artist, album and year come from the metadata, or are
 * blank when it is null.
 */
package com.mivorio.dev396765.app375028;

final class MetadataLoadedCallback implements MetadataCallback
{

    final Radio68135 radio;
    final AudioItem item;

    MetadataLoadedCallback(Radio68135 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before the fields are reset and rewritten.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path always blanks the Shoutcast field and logs the source as MediaMetadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Prepared only after the fields and views are updated, just before dialog 2 is shown.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
