/*
 * Shows track info from the audio item alone. Dialog 3 is closed and the info is cleared and
 * prepared. Only title and description are filled, with the other fields blank. Dialog 2 then
 * opens and an "Error (AssetFileDescriptor)" event is logged.
 */
package com.mivorio.dev396765.app375028;

final class Radio87349_TrackInfoFallback
	implements Runnable
{
	final Radio87349 radio;
	final AudioItem item;
	
	Radio87349_TrackInfoFallback(Radio87349 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

    @Override
	public final void run()
	{
		radio.removeDialog(3);
        
		radio.clearTrackInfo();

		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoViews();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
