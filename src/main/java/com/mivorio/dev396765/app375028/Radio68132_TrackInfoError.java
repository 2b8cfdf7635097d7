/*
 * Closes dialog 3 and shows the unable-to-get-track-info toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio68132_TrackInfoError
  implements Runnable
{
  private final Radio68132 radio;

  Radio68132_TrackInfoError(Radio68132 paramRadio68132)
  {
    radio = paramRadio68132;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
