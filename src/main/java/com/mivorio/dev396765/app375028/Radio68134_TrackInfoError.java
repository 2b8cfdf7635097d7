/*
 * Closes dialog 3 and shows a long toast reporting that the track info is unavailable.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio68134_TrackInfoError implements Runnable
{
	final Radio68134 outer;
	
	Radio68134_TrackInfoError( Radio68134 outer )
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 ); // loading
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
