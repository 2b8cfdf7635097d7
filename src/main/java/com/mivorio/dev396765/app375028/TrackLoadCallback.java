package com.mivorio.dev396765.app375028;

/**
 * Sends a loaded track's info back to the radio activity. Errors only record the message for two
 * specific codes.
 */
final class TrackLoadCallback implements TrackLoader.LoadListener {
  final Radio68139 radio;
  final AudioItem item;
  TrackLoadCallback(Radio68139 context, AudioItem item) {
    this.radio = context;
    this.item = item;
  }
  @Override
  public final void onLoaded(TrackInfo ti) {
    this.radio.showTrackInfo(this.item, ti);
  }

  @Override
  public final void onError(String message, int errorCode) {
    // Only codes -3 and -1 store the failing stream URL as lastBadHtml. Any other error is ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = message;
  }
}
