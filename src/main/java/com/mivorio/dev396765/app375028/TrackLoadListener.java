/*
 * Passes track-info download results to the activity: success shows the info for the item, an
 * error with code -3 or -1 keeps the returned HTML in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev396765.app375028;

final class TrackLoadListener implements TrackInfoDownloader.DownloadListener
{

	private final Radio68136	radio;
	private final AudioItem	item;

	TrackLoadListener(Radio68136 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(TrackInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(String html, int message)
	{
		if (message == -3 || message == -1)
		{
			radio.lastBadHtml = html;
		}
	}

}
