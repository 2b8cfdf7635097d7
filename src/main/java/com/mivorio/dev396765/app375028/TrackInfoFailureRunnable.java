/*
 * Swaps dialog 3 for a long toast saying track info is unavailable; the given activity is both the
 * dialog owner and the toast context.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	private final Radio68136	radio;

	TrackInfoFailureRunnable(Radio68136 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
