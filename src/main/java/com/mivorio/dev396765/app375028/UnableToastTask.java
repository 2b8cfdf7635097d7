/*
 * Runnable that dismisses dialog 3 on the player and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class UnableToastTask
        implements Runnable
{
    final Shoutcastradio_1608754109_ee9094d952 outer;

    UnableToastTask(Shoutcastradio_1608754109_ee9094d952 player)
    {
        outer = player;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
