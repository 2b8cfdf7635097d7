package com.mivorio.dev396765.app375028;

/**
 * Shows track info once the download succeeds; on failure only the page text is kept.
 */
final class TrackInfoLoadListener
    implements Downloader.LoadListener {
  final Shoutcastradio_1608754263_c740867ba2 activity;

  TrackInfoLoadListener(Shoutcastradio_1608754263_c740867ba2 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  final AudioItem item;

  @Override
  public final void onLoaded(final DownloadResult response) {
    activity.showTrackInfo(item, response);
  }

  @Override
  public final void onFailure(String content, final int errorCode) {
    // Only error codes -3 and -1 keep the returned content in lastBadHtml; other failures leave it
    // unchanged.
    if (errorCode == -3
        || errorCode == -1) {
      activity.lastBadHtml = content;
    }
  }
}
