/*
 * Forwards a loaded track info to the owner and keeps the error text in lastBadHtml for two codes.
 */
package com.mivorio.dev396765.app375028;

final class Radio68131_StreamInfoListener implements TrackLoader.LoadListener {


	final Radio68131 owner;
	final AudioItem currentTrack;

	Radio68131_StreamInfoListener(Radio68131 paramRadio, AudioItem paramAudioItem) {
		owner = paramRadio;
		currentTrack = paramAudioItem;
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only -3 and -1 store the text; any other code keeps the previous value.
		if (errorType == -3 || errorType == -1) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		owner.showTrackInfo(currentTrack, trackInfo);
	}
}
