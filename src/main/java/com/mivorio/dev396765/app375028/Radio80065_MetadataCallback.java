/*
 * Loads a Radio80065's track-info fields from a TrackMetadata and opens dialog 2. The title and
 * description come from the AudioItem given to the constructor. Artist, album and year come from
 * the metadata, or are emptied when it is null.
 */
package com.mivorio.dev396765.app375028;

final class Radio80065_MetadataCallback implements MetadataCallback {
	  @Override
	  public final void onMetadata(TrackMetadata metadata) {
		  radio.removeDialog(3); // trackinfo loader
		  radio.clearTrackInfo();
		  radio.trackInfoTitle = item.title;
		  if(metadata != null) {
			  radio.trackInfoArtist = metadata.artist;
			  radio.trackInfoAlbum = metadata.album;
			  radio.trackInfoYear = metadata.year;
		  } else {
			  radio.trackInfoArtist = "";
			  radio.trackInfoAlbum = "";
			  radio.trackInfoYear = "";
		  }
		  // On this path the Shoutcast text is always an empty string, whatever the metadata
		  // holds.
		  radio.trackInfoShoutcast = "";
		  radio.trackInfoDescription = item.description;
		  radio.refreshTrackInfo();
		  radio.showingTrackInfo = true;
		  radio.prepareTrackInfoDialog();
		  radio.showDialog(2); // track info
		  Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	  }
	
	Radio80065_MetadataCallback(Radio80065 paramRadio80065, AudioItem paramAudioItem) {
		radio = paramRadio80065;
		item = paramAudioItem;
	}
	final Radio80065 radio;
	final AudioItem item;
}
