/*
 * Fills track info for an item without metadata: title and description come from the item, while
 * artist, album, year and Shoutcast are all set to empty strings.
 */
package com.mivorio.dev396765.app375028;

final class Radio169587_TrackInfoFallback implements Runnable
{
    final Radio169587 radio;
    
    final AudioItem item;
    
    Radio169587_TrackInfoFallback(final Radio169587 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Runs after every field assignment, so the views get this item's values; dialog 2 opens
        // only after showingTrackInfo is set.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
