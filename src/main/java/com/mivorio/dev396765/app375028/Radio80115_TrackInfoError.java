/*
 * Removes dialog 3 of a Radio80115 and shows the unable_to_get_track_info string in a toast; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio80115_TrackInfoError
  implements Runnable
{
  final Radio80115 radio;

  Radio80115_TrackInfoError(Radio80115 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
