package com.mivorio.dev396765.app375028;

// Runnable that shows the track info dialog without metadata after an error
final class ErrorTrackInfoRunnable implements Runnable
{
	final Radio68140 radio;
	final AudioItem item;

	ErrorTrackInfoRunnable(Radio68140 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// The dialog is prepared before showingTrackInfo is set to true, unlike the metadata
		// path.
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
		// The event label names the error path, so it can be told apart from metadata results.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
