/*
 * Shows dialog 2 with the current track's title and description plus any artist, album and year
 * from the metadata, and logs a MediaMetadata event.
 */
package com.mivorio.dev396765.app375028;

final class Radio68131_MetadataCallback implements MetadataCallback {


	final Radio68131 owner;
	final AudioItem currentTrack;

	Radio68131_MetadataCallback(Radio68131 paramRadio, AudioItem paramAudioItem) {
		owner = paramRadio;
		currentTrack = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = currentTrack.title;
		// A null result gives empty artist, album and year instead of failing.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = currentTrack.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
