package com.mivorio.dev396765.app375028;

// Callback that displays gathered metadata in the track info dialog
final class MetadataTrackInfoCallback implements MetadataCallback
{
	final Radio68140 radio;
	final AudioItem item;

	MetadataTrackInfoCallback(Radio68140 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		// Dialog 3 is removed before dialog 2, the track info dialog, is shown.
		radio.removeDialog(3);
		radio.ClearTrackInfo();
		radio.trackInfoTitle = item.title;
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
		// Metadata never supplies Shoutcast info, so that field is always cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields must all be set before SaveTrackInfo and showDialog(2), which use them.
		radio.SaveTrackInfo();
		radio.showingTrackInfo = true;
		radio.SyncShowTrackInfoMenuItem();
		radio.showDialog(2);
		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
