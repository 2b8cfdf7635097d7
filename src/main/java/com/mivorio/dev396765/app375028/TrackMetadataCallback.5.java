package com.mivorio.dev396765.app375028;

/**
 * Shows the track info dialog filled with the metadata read for an item.
 */
final class TrackMetadataCallback implements MetadataCallback {
	final Radio80114 radio;
	final AudioItem item;
	
		TrackMetadataCallback(Radio80114 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			// Dialog 3 is closed and the metadata loader stopped before dialog 2 opens with the
			// new fields.
			radio.removeDialog(3);
				radio.cancelTrackMetadataLoader();

				// Now show the track info
				radio.trackInfoTitle = item.title;
				// With no metadata the artist, album and year are blanked so values from an
				// earlier track do not show.
				if (metadata != null) {
					radio.trackInfoArtist = metadata.artist;
					radio.trackInfoAlbum = metadata.album;
					radio.trackInfoYear = metadata.year;
				} else {
					radio.trackInfoArtist = "";
					radio.trackInfoAlbum = "";
					radio.trackInfoYear = "";
				}
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.setTrackInfo();
				radio.showingTrackInfo = true;
				radio.updateVolumeControlStream();
				radio.showDialog(2);
				Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}
