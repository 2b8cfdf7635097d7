package com.mivorio.dev396765.app375028;

/**
 * What the cache knows about one item. AudioCacheMap keeps one per item URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, DOWNLOADING, CANCELLED, ERROR, READY
    }

    public CacheState state = CacheState.NONE;
    /** Name of the downloaded file inside the cache directory; "" when none was assigned. */
    public String fileName = "";
    /** True while the downloaded file is kept as the item's offline copy. */
    public boolean cached;
    /** Playback position in ms. */
    public int position;

    /** A new item with no state, no file and position 0. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
