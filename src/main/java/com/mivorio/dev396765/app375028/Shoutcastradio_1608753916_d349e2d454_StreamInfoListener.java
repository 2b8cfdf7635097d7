/*
 * Passes a loaded TrackInfo and its item to the activity's showTrackInfo. On error codes -3 or -1
 * it stores the text in lastBadHtml.
 */
package com.mivorio.dev396765.app375028;

final class Shoutcastradio_1608753916_d349e2d454_StreamInfoListener implements TrackLoader.LoadListener {
    final Shoutcastradio_1608753916_d349e2d454 activity;
    final AudioItem item;
        
    Shoutcastradio_1608753916_d349e2d454_StreamInfoListener(Shoutcastradio_1608753916_d349e2d454 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onLoaded(TrackInfo info) {
        activity.showTrackInfo(item, info);
    }
    
    @Override
    public void onError(String html, int type) {
        // Any other code is dropped, and lastBadHtml keeps its earlier value.
        if (type == -3 || type == -1)
            activity.lastBadHtml = html;
    }
}
