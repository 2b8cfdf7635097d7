package com.mivorio.dev396765.app375028;

/**
 * Told whenever AudioCacheMap sets the state of an item.
 */
public interface StatusListener {
    /**
     * Called with the item's key and the state it has just been set to.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
