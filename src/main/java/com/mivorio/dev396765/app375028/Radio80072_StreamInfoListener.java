/*
 * Sends a loaded TrackInfo with the stored AudioItem to Radio80072.showTrackInfo. On error the
 * html text is kept in lastBadHtml for codes -3 and -1 only; any other code leaves it unchanged.
 */
package com.mivorio.dev396765.app375028;

final class Radio80072_StreamInfoListener implements TrackLoader.LoadListener {
    final Radio80072 radio;
    final AudioItem item;
    
    Radio80072_StreamInfoListener(Radio80072 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackInfo downloadResult) {
        radio.showTrackInfo(item, downloadResult);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1))
            radio.lastBadHtml = html;
    }
}
