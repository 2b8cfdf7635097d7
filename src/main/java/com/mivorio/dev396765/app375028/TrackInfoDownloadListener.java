package com.mivorio.dev396765.app375028;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	
	private final Radio68137 activity;
	private final AudioItem item;
	
	TrackInfoDownloadListener(Radio68137 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResponse(String downloadedBody, int responseCode) {
		// Codes -3 and -1 keep the response body on the activity as lastBadHtml; other codes leave
		// it unchanged.
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = downloadedBody;
		}
	}
	
	@Override
	public final void onDownloadFinished(DownloadResult downloadResult) {
		// Result handling is delegated to the activity's static handler with the item that started
		// the download.
		Radio68137.onTrackInfoDownloaded(activity, item, downloadResult);
	}
}
