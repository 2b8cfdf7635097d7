/*
 * Passes a loaded TrackInfo for the item to the radio's showTrackInfo.
 */
package com.mivorio.dev396765.app375028;

final class Radio169580_StreamInfoListener implements TrackLoader.LoadListener {
	final Radio169580 radio;
	final AudioItem item;

	Radio169580_StreamInfoListener(Radio169580 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo result) {
		this.radio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String errorStatus, int errorCode) {
		// Only codes -3 and -1 keep the error status in lastBadHtml; any other error changes
		// nothing.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			this.radio.lastBadHtml = errorStatus;
		}
	}
}
