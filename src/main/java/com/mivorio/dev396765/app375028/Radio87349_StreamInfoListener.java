/*
 * Load listener for one audio item. A loaded TrackInfo goes to the Radio87349's showTrackInfo with
 * the item. Error codes -3 and -1 store the response in lastBadHtml.
 */
package com.mivorio.dev396765.app375028;

final class Radio87349_StreamInfoListener
	implements TrackLoader.LoadListener
{
	final Radio87349 radio;
	final AudioItem item;
	
	Radio87349_StreamInfoListener(Radio87349 radio, AudioItem item)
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
	public final void onError(String response, int code)
	{
		// keep the response for error codes -3 and -1
		if (code == -3 || code == -1)
			radio.lastBadHtml = response;
	}
}
