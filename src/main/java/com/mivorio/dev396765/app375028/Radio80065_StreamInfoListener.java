/*
 * Passes a loaded TrackInfo and the stored AudioItem to Radio80065.showTrackInfo. An error stores
 * its html in lastBad7Html only for codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev396765.app375028;

final class Radio80065_StreamInfoListener implements TrackLoader.LoadListener {
	  @Override
	  public final void onLoaded(TrackInfo ti) {
		  radio.showTrackInfo(item, ti);
	  }
	  @Override
	  public final void onError(String html, int statusCode) {
		  if(statusCode == -3 || statusCode == -1) {
			  radio.lastBad7Html = html;
		  }
	  }

	Radio80065_StreamInfoListener(Radio80065 paramRadio80065, AudioItem paramAudioItem) {
		radio = paramRadio80065;
		item = paramAudioItem;
	}
	final Radio80065 radio;
	final AudioItem item;
}
