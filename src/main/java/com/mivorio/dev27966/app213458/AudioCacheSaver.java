/*
 * Saves one registered cache map to the app's private file of the same name on an IntentService
 * worker thread and reports the result as a local broadcast. On Android O and later it shows a
 * saving notification as soon as it is created. AudioCacheUpdater shows the same notification
 * through showSaving.
 */
package com.mivorio.dev27966.app213458;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra (AudioCacheService.getCacheMap) to the
 * app file of that name, and broadcasts SAVED, CANCELLED or ERROR with the same FILENAME.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev27966.app213458.extra.FILENAME";

    /** set when the service is destroyed; a save that has not begun is then dropped */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground at once on O and
     * later. It uses the "audio_cache" channel that AudioCacheService creates.
     */
    static void showSaving(Service service) {
        // Before O nothing is shown, and the service runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache") // $NON-NLS-1$
                    .setContentTitle(service.getString(R.string.audio_cache_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .build();
            // R.id.audio_cache_notification serves as the notification id, so the saver and the
            // updater share one notification.
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showSaving(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default result, which also covers a file name that has no registered map.
        String result = BROADCAST_ERROR;
        // Checked before writing: once save has begun, it runs to the end even if the service is
        // destroyed meanwhile.
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else if (cacheMap != null) {
            try {
                // save writes a temporary file and renames it, so a failure here leaves the
                // earlier file in place.
                cacheMap.save(getFileStreamPath(fileName));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell saves apart by FILENAME, since every save shares the same three actions.
        done.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
