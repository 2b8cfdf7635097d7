package com.mivorio.dev396765.app375028;

/**
 * Passes a loaded stream-info result on for the item this listener was built with.
 */
final class Radio169587_StreamInfoListener implements TrackLoader.LoadListener
{
    final Radio169587 radio;
    
    final AudioItem item;
    
    Radio169587_StreamInfoListener(final Radio169587 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only the error codes -3 and -1 keep the failing stream URL as lastBadHtml; any other code is
        // ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = s;
        }
    }
    
    @Override
   public final void onLoaded(final TrackInfo downloadResult) {
   	// Uses the captured item, not whichever item is current when loading finishes.
   	radio.showTrackInfo(item, downloadResult);
}
}
