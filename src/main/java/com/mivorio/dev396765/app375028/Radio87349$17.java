package com.mivorio.dev396765.app375028;

/**
 * Fallback that shows track info with only the title and description when an AssetFileDescriptor
 * read fails.
 */
final class Radio87349$17
	implements Runnable
{
	final Radio87349 radio;
	final AudioItem item;
	
	Radio87349$17(Radio87349 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    @Override
	public final void run()
	{
		radio.removeDialog(3);
        
		Radio87349.access$5200(radio);

		// Runs before the fields are filled, where the metadata path runs it after.
		Radio87349.access$5400(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio87349.access$5000(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
