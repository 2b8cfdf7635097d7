/*
 * Shows track info built only from the audio item. Dialog 3 is closed, hideLoadingState is called
 * and the dialog is prepared. Title and description are filled from the item, with artist, album,
 * year and trackInfoShoutcast blank. The view is then refreshed, dialog 2 opens and an "Error
 * (AssetFileDescriptor)" event is logged.
 */
package com.mivorio.dev396765.app375028;

final class Shoutcastradio_1608753916_d349e2d454_TrackInfoFallback implements Runnable {
    final Shoutcastradio_1608753916_d349e2d454 activity;
    final AudioItem item;

    Shoutcastradio_1608753916_d349e2d454_TrackInfoFallback(Shoutcastradio_1608753916_d349e2d454 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.hideLoadingState();

        activity.prepareTrackInfoDialog();        
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear ="";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the refreshed view shows this item.
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;        	
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");        	
    }
}
