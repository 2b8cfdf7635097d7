package com.mivorio.dev396765.app375028;

final class Radio68131_TrackInfoFallback implements Runnable {


	final Radio68131 this$0;
	final AudioItem val$currentTrack;

	Radio68131_TrackInfoFallback(Radio68131 paramRadio, AudioItem paramAudioItem) {
		this$0 = paramRadio;
		val$currentTrack = paramAudioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = val$currentTrack.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$currentTrack.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The label tells this path apart from the metadata path in analytics.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
