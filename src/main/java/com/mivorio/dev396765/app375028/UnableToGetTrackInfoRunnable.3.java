package com.mivorio.dev396765.app375028;

import android.widget.Toast;

// Runnable to display a Toast when unable to get current track info
final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Radio68140 radio;

	UnableToGetTrackInfoRunnable(Radio68140 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so it does not stay open after the failure.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
