/*
 * Hands a loaded TrackInfo and the stored AudioItem to Radio80066.showTrackInfo. On error the html
 * text reaches lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev396765.app375028;

final class Radio80066_StreamInfoListener implements TrackLoader.LoadListener {
	final Radio80066 radio;
	final AudioItem item;
	Radio80066_StreamInfoListener(final Radio80066 Radio80065, final AudioItem item) {
		radio = Radio80065;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String lastBadHtml, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = lastBadHtml;
	}
}
