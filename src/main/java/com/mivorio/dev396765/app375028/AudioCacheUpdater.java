package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the registered
 * cache of that name, else the file, else a new cache), saves that file and answers SAVED with every
 * extra it was given, or ERROR with KEY. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.KEY");
        Intent reply = new Intent("com.mivorio.dev396765.app375028.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    // A cache loaded or created here is not registered, so only the file gets the
                    // change. A malformed file throws IOException and answers ERROR.
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            cache.setTempFile(key, intent.getStringExtra("com.mivorio.dev396765.app375028.extra.PATH"));
            cache.setFlag(key, true);
            // Set last, so a status listener of a registered cache sees the file name and flag
            // already in place.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, fileName);
            // The success reply carries AUDIO_CACHE_FILENAME, KEY and PATH as they came.
            reply.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            // Same intent, new action; of the request's extras only KEY goes out.
            reply.setAction("com.mivorio.dev396765.app375028.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.mivorio.dev396765.app375028.extra.KEY", key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
