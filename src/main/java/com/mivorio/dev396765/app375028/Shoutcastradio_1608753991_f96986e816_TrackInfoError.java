/*
 * Runnable that closes the owner's dialog 3 and shows a toast saying the track info could not be
 * got.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Shoutcastradio_1608753991_f96986e816_TrackInfoError
  implements Runnable
{
  final Shoutcastradio_1608753991_f96986e816 owner;

  Shoutcastradio_1608753991_f96986e816_TrackInfoError(Shoutcastradio_1608753991_f96986e816 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
