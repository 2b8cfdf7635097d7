package com.mivorio.dev396765.app375028;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio80114 radio;
	final AudioItem item;

		TrackInfoErrorRunnable(Radio80114 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
	    
        @Override
        public final void run() {
        	// Same display as a metadata load but with only the item's title and description, and
        	// an analytics label marking the error path.
        	radio.removeDialog(3);
			radio.cancelTrackMetadataLoader();
			radio.updateVolumeControlStream();

			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.setTrackInfo();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
