package com.mivorio.dev396765.app375028;

// Get Track Info listener
final class LoadTrackInfoListener implements TrackLoader.LoadListener
{
	final Radio68140 radio;
	final AudioItem item;

	LoadTrackInfoListener(Radio68140 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String trackHtml, int displayMsgId)
	{
		// Only the -3 and -1 statuses keep the failing stream URL. Other status codes leave lastBadHtml
		// unchanged.
		if (displayMsgId == -3 || displayMsgId == -1)
		{
			radio.lastBadHtml = trackHtml;
		}
	}
}
