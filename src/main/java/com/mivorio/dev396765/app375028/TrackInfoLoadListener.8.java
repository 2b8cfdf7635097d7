package com.mivorio.dev396765.app375028;

final class TrackInfoLoadListener
        implements TrackLoader.LoadListener {
    final Shoutcastradio_1608754109_ee9094d952 outer;
    final AudioItem item;

    TrackInfoLoadListener(Shoutcastradio_1608754109_ee9094d952 player, AudioItem audioItem)
    {
        outer = player;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult result)
    {
        // The result is passed on unchanged to the player for handling.
        Shoutcastradio_1608754109_ee9094d952.access$3100(this.outer, this.item, result);
    }

    @Override
    public final void onStatus(String html, int status)
    {
        // For status -3 or -1, the response body is kept on the player. Any other status leaves
        // the previously kept value unchanged.
        if ((status == -3) || (status == -1))
            outer.lastBadHtml = html;
    }
}
