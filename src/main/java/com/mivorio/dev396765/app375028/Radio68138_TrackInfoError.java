package com.mivorio.dev396765.app375028;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user no track info could be fetched.
 */
final class Radio68138_TrackInfoError implements Runnable {
    final /* synthetic */ Radio68138 this$0;

    Radio68138_TrackInfoError(final Radio68138 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
