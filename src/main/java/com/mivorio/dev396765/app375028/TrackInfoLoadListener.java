/*
 * Listener for a track load of one item. A successful load passes the result with the item to
 * radio.showTrackInfo, and an error only records its message in radio.lastBadHtml.
 */
package com.mivorio.dev396765.app375028;

final class TrackInfoLoadListener implements TrackLoader.LoadListener
{
    final Radio117330 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio117330 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorTypeId)
    {
        // Other error type ids are ignored, and lastBadHtml keeps its previous value.
        if (errorTypeId == -3 || errorTypeId == -1)
        {
            radio.lastBadHtml = message;
        }
    }
}
