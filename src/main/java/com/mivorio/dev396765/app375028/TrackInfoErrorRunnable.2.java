/*
 * Fallback that builds track info from the AudioItem alone: it removes dialog 3, clears pending
 * work, sets the title and description from the item and blanks every other field, then shows
 * dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio68130 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio68130 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}
	
	@Override
	final public void run() {
		radio.removeDialog(3);
		
		radio.removeCallbacksAndMessages();
		radio.clearTrackInfoRequest();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.allTrackInfoLoaded();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
