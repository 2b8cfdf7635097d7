package com.mivorio.dev396765.app375028;

/**
 * Hands the loaded result of an item to the radio's track info display.
 */
final class TrackInfoListener implements TrackLoader.LoadListener {
	final Radio80114 radio;
	final AudioItem item;
	
		TrackInfoListener(Radio80114 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onLoaded(DownloadResult result) {
			radio.showTrackInfo(item, result);
		}

		@Override
		public final void onResolveError(String html, int statusCode) {
			// Only status codes -3 and -1 keep the returned HTML on the radio; other codes drop
			// it.
			if (statusCode == -3 || statusCode == -1) {
				radio.lastBadHtml = html;
			}
		}
	}
