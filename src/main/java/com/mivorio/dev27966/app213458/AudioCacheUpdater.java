/*
 * Marks one finished download in a cache file other than the current one and writes that file
 * back, running in the foreground on an IntentService worker thread. It uses the map already
 * registered under the file name if there is one; otherwise it reads the file, or starts empty if
 * the file doesn't exist. It then reports through a local broadcast that echoes its start extras.
 */
package com.mivorio.dev27966.app213458;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as cached and DOWNLOADED in the cache file named by
 * AUDIO_CACHE_FILENAME, which is not the current cache any more, and saves that file. The map
 * registered under the name is updated if there is one, else the file is read. It broadcasts
 * SAVED, CANCELLED or ERROR with all the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev27966.app213458.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev27966.app213458.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev27966.app213458.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev27966.app213458.extra.PATH";

    /** set when the service is destroyed; an update that has not begun is then dropped */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showSaving(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // CANCELLED is the default, and it stays when onDestroy ran before this intent was
        // handled.
        String result = BROADCAST_CANCELLED;
        if (!cancelled) {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    // A missing file gives a fresh empty map, so the save below creates the file
                    // holding this one item.
                    cacheMap = file.exists()
                            ? AudioCacheMap.load(file, AudioCacheService.defaultCapacity())
                            : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
                // The status is set last, so a registered map's statusListener sees the item with
                // its path and pin already in place. A null PATH is stored as "".
                cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
                cacheMap.setCached(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.save(file);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the start intent, so receivers get KEY, PATH and the
        // file name back.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
