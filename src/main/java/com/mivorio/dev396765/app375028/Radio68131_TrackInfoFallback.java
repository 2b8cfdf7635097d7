/*
 * Shows dialog 2 for the current track with only its title and description, blanking artist,
 * album, year and Shoutcast.
 */
package com.mivorio.dev396765.app375028;

final class Radio68131_TrackInfoFallback implements Runnable {


	final Radio68131 owner;
	final AudioItem currentTrack;

	Radio68131_TrackInfoFallback(Radio68131 paramRadio, AudioItem paramAudioItem) {
		owner = paramRadio;
		currentTrack = paramAudioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = currentTrack.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = currentTrack.description;
		// Runs after all six fields are set, so the views get this track's values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
