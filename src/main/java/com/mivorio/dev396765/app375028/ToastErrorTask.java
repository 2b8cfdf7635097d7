/*
 * Closes dialog 3 on the Radio68139 screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev396765.app375028;

final class ToastErrorTask
  implements Runnable
{
  final Radio68139 radio;

  ToastErrorTask(Radio68139 context)
  {
    this.radio = context;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    android.widget.Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
