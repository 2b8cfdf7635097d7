/*
 * Fills the track-info dialog from media metadata. The item supplies the title and description;
 * the metadata supplies artist, album and year, which are left blank when the metadata is null.
 * The stream field is always cleared, dialog 3 is replaced by dialog 2, and the event is logged.
 */
package com.mivorio.dev396765.app375028;

final class TrackMetadataListener implements MetadataCallback
{

	private final Radio68136	radio;
	private final AudioItem	item;

	TrackMetadataListener(Radio68136 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata track)
	{
		radio.removeDialog(3);
		radio.setUpShoutcastInfo();
		radio.trackInfoTitle = item.title;
		if (track != null)
		{
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.lastAlbumArtUrl();
		radio.showingTrackInfo = true;
		radio.setupTrackInfoFields();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
