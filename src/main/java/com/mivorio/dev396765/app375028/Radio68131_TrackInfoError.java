package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio68131_TrackInfoError implements Runnable {


	final Radio68131 this$0;

	Radio68131_TrackInfoError(Radio68131 paramRadio) {
		this$0 = paramRadio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
