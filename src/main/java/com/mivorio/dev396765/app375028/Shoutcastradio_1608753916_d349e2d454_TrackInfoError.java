/*
 * Closes dialog 3 on the Shoutcastradio_1608753916_d349e2d454 activity and shows the
 * unable_to_get_track_info string as a long toast whenever the runnable executes.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Shoutcastradio_1608753916_d349e2d454_TrackInfoError implements Runnable {
    final Shoutcastradio_1608753916_d349e2d454 activity;
        
    Shoutcastradio_1608753916_d349e2d454_TrackInfoError(Shoutcastradio_1608753916_d349e2d454 activity) {
        this.activity = activity;
    }

	@Override
	public void run() {
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
