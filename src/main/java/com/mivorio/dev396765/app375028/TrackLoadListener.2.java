package com.mivorio.dev396765.app375028;

final class TrackLoadListener implements TrackLoader.LoadListener {
	final Radio80075 radio;
	final AudioItem item;

	TrackLoadListener(Radio80075 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		radio.onTrackLoaded(item, result);
	}

	@Override
	public final void onError(String filePath, int error) {
		// Only error codes -3 and -1 record the failed path; other errors are ignored here.
		if (error == -3 || error == -1) {
			radio.failedFilePath = filePath;
		}
	}
}
