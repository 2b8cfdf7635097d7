/*
 * Removes dialog 3 of a Radio80072 and shows the unable_to_get_track_info string as a long toast,
 * with the activity as context.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio80072_TrackInfoError implements Runnable {
    final Radio80072 radio;
    
    Radio80072_TrackInfoError(Radio80072 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
