package com.mivorio.dev396765.app375028;

/**
 * Forwards track loader results to the radio screen; only the errors listed below are recorded.
 */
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
    public final void onLoaded(DownloadResult result)
    {
        radio.onTrackLoaded(item, result);
    }

    @Override
    public final void onError(String message, int errorTypeId)
    {
        // Other error type ids are ignored, and lastError keeps its previous value.
        if (errorTypeId == -3 || errorTypeId == -1)
        {
            radio.lastError = message;
        }
    }
}
