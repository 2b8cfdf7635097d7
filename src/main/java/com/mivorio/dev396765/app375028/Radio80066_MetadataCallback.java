/*
 * Copies a TrackMetadata, or empty strings when it is null, into a Radio80066's track-info fields
 * along with the AudioItem's title and description. It then runs processInfo and shows dialog 2.
 */
package com.mivorio.dev396765.app375028;

final class Radio80066_MetadataCallback implements MetadataCallback {
	final Radio80066 radio;
	final AudioItem item;
	/**
	 * The parameter named Radio80065 holds a Radio80066.
	 */
	Radio80066_MetadataCallback(final Radio80066 Radio80065, final AudioItem item) {
		radio = Radio80065;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.stopCurrentInfoThreads();
		radio.trackInfoTitle = item.title;
		// Fields of a non-null metadata are copied without null checks.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.processInfo();
		radio.showingTrackInfo = true;
		radio.dismissPlaylistWindow();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
