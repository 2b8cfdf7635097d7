package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class UnableToGetInfoTask implements Runnable {
    final Radio80064 radio;

    UnableToGetInfoTask(Radio80064 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
