package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Used when no track info can be shown at all: dismisses dialog 3 and shows a long toast.
 */
final class TrackInfoErrorRunnable
    implements Runnable {
  final Shoutcastradio_1608754263_c740867ba2 activity;

  TrackInfoErrorRunnable(Shoutcastradio_1608754263_c740867ba2 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG)
        .show();
  }
}
