/*
 * Shows the track-info dialog using only the item's title and description when full details could
 * not be read: artist, album, year and stream fields are blanked so earlier values do not linger,
 * dialog 2 replaces dialog 3, and the event is logged.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoErrorRunnable implements Runnable
{
	private final Radio68136	radio;
	private final AudioItem	item;

	TrackInfoErrorRunnable(Radio68136 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.setUpShoutcastInfo();
		radio.setupTrackInfoFields();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.lastAlbumArtUrl();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
