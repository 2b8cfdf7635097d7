/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
    final Radio87346 radio;

    ToastErrorTask(Radio87346 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
