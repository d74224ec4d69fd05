/*
 * Loads one saved cache map from the app's files on the IntentService worker thread, one intent at
 * a time, and registers it with AudioCacheService under its file name. The outcome goes out as a
 * local broadcast whose action names it. From the broadcast a receiver learns which file was
 * handled and whether to merge it.
 */
package com.mivorio.dev27966.app213458;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra and registers the map under that name
 * (AudioCacheService.putCacheMap) before it broadcasts LOADED. Otherwise it broadcasts
 * FILE_NOT_FOUND, CANCELLED or ERROR. Each broadcast carries FILENAME and MERGE_AND_DELETE as they
 * came.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev27966.app213458.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev27966.app213458.extra.MERGE_AND_DELETE";

    /** set when the service is destroyed; a map read meanwhile is then not registered */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // getFileStreamPath resolves the name in the app's private files directory. The map
            // gets the service's default capacity and no remove listener.
            AudioCacheMap cacheMap = AudioCacheMap.load(getFileStreamPath(fileName),
                    AudioCacheService.defaultCapacity());
            // Checked after the read, because onDestroy may run on the main thread while the file
            // is being read.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent done = new Intent(result);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
