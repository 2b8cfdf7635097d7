/*
 * Receives the tag result for one audio item and copies it, with the item's title and description,
 * into the Radio87349's track-info fields. It then refreshes the views, prepares dialog 2, opens
 * it and logs a "MediaMetadata" event.
 */
package com.mivorio.dev396765.app375028;

final class Radio87349_MetadataCallback
	implements MetadataCallback
{
	final Radio87349 radio;
	final AudioItem item;
	
	Radio87349_MetadataCallback(Radio87349 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		
		radio.trackInfoTitle = item.title;
		// Without metadata, artist, album and year become empty strings.
		if (trackMetadata != null)
		{
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoViews();
		
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
