/*
 * Closes dialog 3 on the Radio87349 and shows the unable_to_get_track_info string as a long toast
 * when run.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio87349_TrackInfoError
	implements Runnable
{
	final Radio87349 radio;
	
	Radio87349_TrackInfoError(Radio87349 radio)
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
