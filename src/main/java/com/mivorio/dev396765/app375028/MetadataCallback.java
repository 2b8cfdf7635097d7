package com.mivorio.dev396765.app375028;

/**
 * Receives the tags the asset and remote tasks read: null when the file could not be read at all.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
