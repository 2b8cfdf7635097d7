package com.mivorio.dev396765.app375028;

final class TrackInfoFallback implements Runnable
{

	final Radio68135 radio;
	final AudioItem item;

	TrackInfoFallback(Radio68135 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback when track info cannot be read from the file: only the item's title and
		// description are shown.
		radio.removeDialog(3);
		Radio68135.access$5200(radio);
		Radio68135.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio68135.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// The event label differs from the metadata path so the two routes can be told apart in
		// analytics.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
