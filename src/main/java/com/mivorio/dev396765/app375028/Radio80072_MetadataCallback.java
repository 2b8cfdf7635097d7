/*
 * Fills a Radio80072's track-info fields for the AudioItem given at construction and opens dialog
 * 2. Title and description come from the item. Artist, album and year come from the TrackMetadata,
 * or are empty strings when it is null, and Shoutcast is always empty.
 */
package com.mivorio.dev396765.app375028;

final class Radio80072_MetadataCallback implements MetadataCallback {
    final Radio80072 radio;
    final AudioItem item;
    
    Radio80072_MetadataCallback(Radio80072 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (metadata!=null) {
	        radio.trackInfoArtist = metadata.artist;
	        radio.trackInfoAlbum = metadata.album;
	        radio.trackInfoYear = metadata.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // updateTrackInfoView is called only after all six fields are assigned.
        radio.updateTrackInfoView();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
