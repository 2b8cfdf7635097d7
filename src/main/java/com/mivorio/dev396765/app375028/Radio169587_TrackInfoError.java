/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info message, changing no
 * other state.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio169587_TrackInfoError implements Runnable
{
    final Radio169587 radio;
    
    Radio169587_TrackInfoError(final Radio169587 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
