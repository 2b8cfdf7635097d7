package com.mivorio.dev396765.app375028;

/**
 * Shows the loaded track info in the activity. Errors with codes -3 or -1 keep the raw text in
 * lastBadHtml.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener
{
    final AudioItem audioItem;
    final Radio80063 activity;

    TrackInfoLoadListener(Radio80063 radio80063, AudioItem audioitem)
    {
        activity = radio80063;
        audioItem = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
        activity.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored, leaving lastBadHtml unchanged.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
