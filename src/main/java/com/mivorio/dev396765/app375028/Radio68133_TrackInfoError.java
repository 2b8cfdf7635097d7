package com.mivorio.dev396765.app375028;

import android.widget.Toast;

final class Radio68133_TrackInfoError implements Runnable {
    final /* synthetic */ Radio68133 this$0;

    Radio68133_TrackInfoError(final Radio68133 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
