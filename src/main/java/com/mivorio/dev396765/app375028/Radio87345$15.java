package com.mivorio.dev396765.app375028;

import com.mivorio.dev396765.app375028.StreamInfoTask.DownloadListener;

final class Radio87345$15 implements DownloadListener {
	final Radio87345 owner;
	final AudioItem item;
	Radio87345$15(Radio87345 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onDownloaded(TrackInfo trackInfo) {
		owner.onStreamInfoDownloaded(item, trackInfo);
	}
	@Override
	public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
        	owner.lastBadHtml = html;
        }
	}
}
