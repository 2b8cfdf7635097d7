package com.mivorio.dev396765.app375028;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file (read by AssetInfoTask and RemoteTrackInfoTask); a tag the file lacks is null.
 */
public final class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final String title;

    /** Reads the tags of the file set as the retriever's data source. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        // The retriever needs its data source set before this runs; every field is read once and
        // never changes.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year stays the raw tag string; it is not parsed as a number.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    }
}
