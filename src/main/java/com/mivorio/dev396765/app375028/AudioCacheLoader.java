/*
 * Runs one load per queued intent on the IntentService worker thread, and answers each with a
 * local broadcast whose action ends in the result word. The cache is registered only when
 * AudioCacheMap.load returns, so a failed read leaves any cache registered under that name as it
 * was.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers it with AudioCacheService under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word ends the action, e.g. a missing file gives
        // "...AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent("com.mivorio.dev396765.app375028.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev396765.app375028.extra.FILENAME", fileName);
        // An intent without MERGE_AND_DELETE is answered with false.
        reply.putExtra("com.mivorio.dev396765.app375028.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev396765.app375028.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
