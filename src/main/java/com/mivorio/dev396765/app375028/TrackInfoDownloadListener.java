package com.mivorio.dev396765.app375028;

final class TrackInfoDownloadListener implements TrackLoader.LoadListener {
	
	private final Radio68137 activity;
	private final AudioItem item;
	
	TrackInfoDownloadListener(Radio68137 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onError(String downloadedBody, int responseCode) {
		// Codes -3 and -1 keep the failing stream URL on the activity as lastBadHtml; other codes leave
		// it unchanged.
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = downloadedBody;
		}
	}
	
	@Override
	public final void onLoaded(TrackInfo downloadResult) {
		// Result handling is delegated to the activity's showTrackInfo with the item that started
		// the download.
		activity.showTrackInfo(item, downloadResult);
	}
}
