/*
 * Removes dialog id 3 from the owning activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio87350 owner;

    TrackInfoFailedRunnable(Radio87350 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
