package com.mivorio.dev396765.app375028;

final class Radio169586_TrackInfoFallback implements Runnable {
    final Radio169586 this$0;
    final AudioItem val$item;

    Radio169586_TrackInfoFallback(Radio169586 radio169586, AudioItem audioitem) {
        this$0 = radio169586;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        // The display is prepared here before the fields are set, which is the reverse of the
        // metadata path. Only the title and description from the item are shown.
        this$0.prepareTrackInfoDisplay();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
