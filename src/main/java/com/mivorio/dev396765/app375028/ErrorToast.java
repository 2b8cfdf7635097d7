/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class ErrorToast implements Runnable {
    final Radio68128 owner;

    ErrorToast(Radio68128 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
