package com.mivorio.dev396765.app375028;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (its URL) for the tag callback; the callback gets null when the
 * file cannot be fetched or is not readable audio.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    RemoteTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // With a URL this fetches over the network, which is why it runs in doInBackground.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // TrackMetadata is already built when this runs, so it must have read all it needs
                // from the retriever.
                retriever.release();
            } catch (IOException e) {
                // nothing left to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
