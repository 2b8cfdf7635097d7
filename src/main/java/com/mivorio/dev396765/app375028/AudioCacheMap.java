package com.mivorio.dev396765.app375028;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items, keyed by item URI, with their downloaded files in one cache directory. It holds
 * at most capacity items: when one more is added, the least recently used item goes and its
 * downloaded file is deleted. Safe to use from several threads.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Placeholder for "no cache"; it is never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: a get or put moves the key to the end, so iteration runs least recently
        // used first.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Asked after every put; at most the one eldest entry goes per put.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a kept file (cached, with a name) is deleted; a file already gone counts as
                // success.
                if (item.cached && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean success = !file.exists() || file.delete();
                    // Runs inside put, on the caller's thread and with this map's lock held.
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /** The item of key, added with state NONE if there is none. */
    private CacheItem obtain(String key) {
        // Callers hold the lock; the get counts as a use.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** Copies the items of other in, replacing those with the same key. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so merging past capacity evicts this map's eldest items and
            // deletes their kept files. The CacheItem objects end up shared by both maps, not
            // copied.
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String key) {
        // containsKey does not count as a use, so the order is left alone.
        return items.containsKey(key);
    }

    /** The item of key, or an empty item when the cache has none. */
    public synchronized CacheItem getItem(String key) {
        // The get moves key to most recently used; the empty item is not stored.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Sets the state of key (adding the item if needed) and tells the status listener. */
    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        obtain(key).state = status;
        if (statusListener != null) {
            // The listener runs with the lock held and sees the new state already set.
            statusListener.onStatusChanged(key, status);
        }
    }

    /** Marks whether the downloaded file of key is kept as its offline copy. */
    public synchronized void setFlag(String key, boolean stored) {
        obtain(key).cached = stored;
    }

    /** True when key has a kept downloaded file. */
    public synchronized boolean isStored(String key) {
        return getItem(key).cached;
    }

    public synchronized void setProgress(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized void setProgress(String key, int position, CacheItem.CacheState status) {
        // The position is set first, so the status listener sees it.
        obtain(key).position = position;
        setStatus(key, status);
    }

    /** Name of the downloaded file of key inside the cache directory; "" when none. */
    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Path of the downloaded file of the item with this key. A string that is no key is taken as a
     * file name (CacheItem.fileName) in the cache directory. "" when there is no file name.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        // A key found here counts as a use.
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /** The "audio_cache" folder in the app's cache directory (Android's java.io.tmpdir). */
    public String getDirectory() {
        // Only the path; the folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new, unused path in the cache directory for a download of key. */
    public String createTempPath(String key) {
        // Not synchronized: it reads no items. The name is only recorded once setTempFile is
        // called.
        return new File(getDirectory(), "audio-" + UUID.randomUUID()).getPath();
    }

    /** Makes the file at path the downloaded file of key. */
    public synchronized void setTempFile(String key, String path) {
        // Only the last name part is kept, and getFilePath rebuilds the path inside the cache
        // directory, so the file must lie there.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * Writes the items, least recently used first, to the app file fileName as a JSON array of
     * {"uri", "state", "fileName", "cached", "position"} objects.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating does not reorder; load puts the items back in this order, so the LRU order
            // survives a save and load.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("state", item.state.name())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("position", item.position));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The JSON is built before the file is opened, so a JSONException leaves the old file as
        // it was.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a cache written by save; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // Loading more items than this capacity evicts the eldest and deletes their kept files,
        // with no listener told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray array = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                // An unknown state name throws IllegalArgumentException, which becomes an
                // IOException like bad JSON.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.fileName = object.getString("fileName");
                item.cached = object.getBoolean("cached");
                item.position = object.getInt("position");
                cache.items.put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }
}
