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
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		radio.PostGetTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadStatus(String trackHtml, int displayMsgId)
	{
		// Only the -3 and -1 statuses keep the HTML. Other status codes leave lastBadHtml
		// unchanged.
		if (displayMsgId == -3 || displayMsgId == -1)
		{
			radio.lastBadHtml = trackHtml;
		}
	}
}
