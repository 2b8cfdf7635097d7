/*
 * Removes dialog 3 of a Radio80066 and shows the unable_to_get_track_info string in a long toast,
 * using the activity as context.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio80066_TrackInfoError implements Runnable {
	final Radio80066 radio;
	Radio80066_TrackInfoError(final Radio80066 Radio80065) {
		radio = Radio80065;
	}

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
