package com.mivorio.dev396765.app375028;

final class TrackDownloadListener implements TrackLoader.LoadListener
{
	final Radio68135 radio;
	final AudioItem item;

	TrackDownloadListener(Radio68135 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackinfo)
	{
		// Hands the result to the activity together with the item being queried.
		radio.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String response, int code)
	{
		// Only error codes -3 and -1 keep the response text on the activity; other codes are
		// ignored.
		if(code == -3 || code == -1)
			radio.lastBadHtml = response;
	}

}
