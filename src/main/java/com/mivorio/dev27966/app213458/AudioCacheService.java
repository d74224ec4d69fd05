/*
 * Keeps an in-memory audio cache (an AudioCacheMap bound to a cache file name), downloads audio
 * items into it, and saves or loads cache files through separate worker services. Requests come in
 * as intents through onStartCommand, or as AudioCacheListener calls on a bound instance. Each
 * download raises a shared foreground notification counted by activeDownloads. finishDownload
 * releases it when FileDownloader, or AudioCacheUpdater for items of another cache file, reports
 * success, cancel or error by local broadcast. Loads and saves run asynchronously: loadingFileName
 * and savingFileName mark the file in flight until the matching inner receiver gets its reply. A
 * static registry passes AudioCacheMap instances to the workers by file name, and lastChangeTime
 * against lastSaveTime decides whether saveIfChanged writes anything.
 */
package com.mivorio.dev27966.app213458;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Capacity given to each AudioCacheMap this class creates: the field initializer, switchCache
     * and onCreate.
     */
    static final int defaultCapacity() {
        return 1024;
    }
    /**
     * Registry shared across the process, keyed by cache file name and created lazily by
     * putCacheMap, so it is null until the first store. ConcurrentHashMap rejects null keys and
     * values, which is why putCacheMap filters empty keys and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * File name of the cache held in currentCache. While it is empty, selectCache merges the
     * unsaved startup cache into the first file chosen instead of saving it.
     */
    private String currentKey =  ""; // $NON-NLS$
    /**
     * A null or empty key is ignored. A null map removes the entry, so putCacheMap("a", null)
     * drops "a" rather than storing null.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(key, cacheMap);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, and before the registry has been created.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }
    /**
     * File whose load waits for a save to end. The saver receivers start its loader after any
     * SAVED, CANCELLED or ERROR reply for the file in flight, and startLoader clears it once that
     * key's load is started.
     */
    private String queuedFileName = "";
    /**
     * Persists a "notfound_" flag for key in private preferences. apply() writes in the
     * background. Because the flag survives restarts, loadAndMerge keeps skipping that key
     * afterwards, and nothing here clears it.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }
    /**
     * The saver intent carries only the file name, so the map is first published in the static
     * registry under that name. A repeat request for the file already being saved is dropped, not
     * queued; the saver receiver clears savingFileName when the reply arrives.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0 || cacheMap == null) {
            return;
        }
        if (key.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(key, cacheMap);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FILENAME", key);
        savingFileName = key;
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * With no map registered for key, a new empty map becomes current and a loader is started. Its
     * LOADED reply comes back through AudioCacheLoaderReceiver, which calls this again with
     * join=true. A registered map gets this service's listeners reattached, because they call back
     * into this instance. With join it also has merge called on it with the previous current
     * cache, before it becomes current.
     */
    private void switchCache(String key, boolean join) {
        AudioCacheMap cacheMap = getCacheMap(key);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(defaultCapacity(), removeListener);
            currentCache.statusListener = statusListener;
            putCacheMap(key, currentCache);
            startLoader(key);
        } else {
            cacheMap.removeListener = removeListener;
            cacheMap.statusListener = statusListener;
            if (join && currentCache != null && cacheMap != currentCache) {
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
        }
        // currentKey changes only after currentCache points at the map for key, so the two stay
        // paired for code that reads both.
        currentKey = key;
    }
    /**
     * Reads the flag that markNotFound writes; an empty key or a missing flag reads as false.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }
    // Merges a loaded cache file into the current cache, then deletes the file
    private boolean mergeCache(String key) {
        // Called for a LOADED reply that asked for merge-and-delete; the loader must already have
        // registered the map under key.
        if (key == null || key.length() <= 0) {
            return false;
        }
        // Refused for the current file, since the steps below would delete the cache file now in
        // use.
        if (key.equals(currentKey)) {
            return false;
        }

        AudioCacheMap cacheMap = getCacheMap(key);
        if (cacheMap == null) {
            return false;
        }
        if (cacheMap != null) {
            cacheMap.removeListener = removeListener;
            cacheMap.statusListener = statusListener;
            // The loaded map becomes current with the previous cache merged into it. It is then
            // re-registered under currentKey, so for a moment both keys point at the same map
            // until the entry for key is removed below.
            if (cacheMap != currentCache && currentCache != null) {
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
            putCacheMap(currentKey, currentCache);
        }
        // getFileStreamPath resolves key inside the app's private files directory. The delete runs
        // on a FileDeleteTask whose callback ignores the outcome, so a failed delete is not
        // reported.
        File f = getFileStreamPath(key);
        String path = f.getAbsolutePath();
        if (f.exists()) {
            FileDeleteTask task = new FileDeleteTask(result -> { });
            task.execute(path);
        }
        // Flagging the merged file keeps later loadAndMerge calls from trying to load a file that
        // has just been removed.
        markNotFound(this, key);
        if (key != null && key.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(key);
        }
        return true;
    }
    /**
     * Saves under currentKey only when a change was stamped after the last confirmed save; with an
     * empty currentKey, startSaver returns without starting anything.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentKey, currentCache);
        }
    }
    /**
     * The set is dropped back to null once empty; addPendingDownload and isPending both accept the
     * null state.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    /**
     * Keeps the text after the last separator, trying '\\' only when no '/' is present.
     * "/a/b/song.mp3" gives "song.mp3", "C:\\x\\y.ogg" gives "y.ogg", "name" stays "name", and
     * null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }
    /**
     * Writes the content of currentCache under the given name, whatever file is selected;
     * SAVE_CACHE with an explicit file name relies on this.
     */
    private void saveCache(String key) {
        startSaver(key, currentCache);
    }
    // Records a finished download in the cache file it belongs to
    private void startCacheUpdater(String cacheFileName, String key, String path, Intent source) {
        // Does nothing unless the cache file name, item key and path are all non-empty.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev27966.app213458.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // The downloader's extras are copied first, autoplay ones included, and the three
            // extras put below overwrite any copied values of the same name.
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.mivorio.dev27966.app213458.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.mivorio.dev27966.app213458.extra.KEY", key);
            intent.putExtra("com.mivorio.dev27966.app213458.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }
    // Private fields
    private long lastSaveTime;
    /**
     * Both are millisecond stamps compared by hasChanges. lastChangeTime is set on every status
     * change and on each LOADED handled. lastSaveTime is set only when the saver reports SAVED for
     * the file in flight, so a cancelled or failed save leaves hasChanges true and the next
     * saveIfChanged tries again.
     */
    private long lastChangeTime;
    /**
     * Cache file being saved or loaded; "" means none. Both are null until onCreate registers the
     * receivers and resets them.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Process-local broadcast bus, set in onCreate. It sends this service's events and delivers
     * the workers' replies to the inner receivers.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Keys of downloads counted in activeDownloads or reported as running by the downloader; null
     * when empty. It lets startDownload ignore repeats and decides whether a completion releases
     * the counter.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional in-process observer, called after each STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    /**
     * Must be declared before currentCache: field initializers run in order, so this has to be set
     * when currentCache's initializer passes it to the map. A successful removal becomes a DELETED
     * broadcast, a failed one an ERROR broadcast with a message.
     */
    private AudioCacheMap.RemoveListener removeListener =
            (key, path, ok) -> {
                if (ok) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));

                }
    };

    /**
     * An empty cache exists from construction on, so the AudioCacheListener methods work before
     * any file is selected. onDestroy sets it to null, which is why most methods check for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), removeListener);
    /**
     * Each status change stamps lastChangeTime so saveIfChanged will persist it, broadcasts
     * STATUS_CHANGE with the status name and key, and then forwards the change to listener.
     */
    private StatusListener statusListener = (key,  status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    /**
     * Starts AudioCacheLoader as a plain service with the file name and ignores a repeat for the
     * file already loading. Clearing a matching queuedFileName stops the saver receivers from
     * loading the same file a second time.
     */
    final void startLoader(String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (key.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FILENAME", key);
        loadingFileName = key;
        startService(intent);
        if (key.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    // Private fields
    private int activeDownloads;
    /**
     * Built once and reused. Because the builder is mutable, startDownload resets its text to ""
     * and the progress handler rewrites text and bar on the same instance.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    // Local broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is registered once in onCreate and unregistered in onDestroy; null means not
     * registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // AudioCache Interface methods

    @Override
    public boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A key already pending returns true with no new notification or count. Past that point
        // the count is raised first, and every exit either releases it through finishDownload or
        // records the key with addPendingDownload, so starts and releases stay balanced.
        if (isPending(key)) {
            return true;
        }

        // Start the foreground service
        Notification notification = getNotificationBuilder()
                .setContentText("") // $NON-NLS$
                .build();
        // activeDownloads is incremented here and decremented by finishDownload when the download
        // ends.
        showForeground(notification);

        // A missing cache or an empty key undoes the increment just made and reports failure.
        if (currentCache == null || key == null || key.length() <= 0) {
            finishDownload();
            return false;
        }
        // A cached item whose file still exists is marked READY and announced as ALREADY_IN_CACHE
        // with no download. If the flag is set but the file is gone, control falls through and the
        // item is downloaded again.
        if (!overwrite && currentCache.isCached(key)) {
            String filePath = currentCache.getPath(key);
            // If the file is already in the cache, report it
            if (new File(filePath).exists()) {
                currentCache.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, filePath);
                finishDownload();
                return true;
            }
        }
        // Otherwise (re)load it
        // Mark the item as QUEUED (for downloading)
        if (! CacheSettings.isStorageAvailable()) {
            // Without storage, the count raised above is released and false returned before the
            // item's state is touched.
            finishDownload();
            return false;
        }
        // The item is marked QUEUED, its directory is created if absent, and a new path is stored
        // before the intent reads it back with getPath.
        currentCache.setStatus(key, CacheItem.Status.QUEUED);
        File f = new File(currentCache.getDirectory());
        f.mkdirs();
        String filePath = currentCache.createPath(key);
        currentCache.setPath(key, filePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.TO_PATH", currentCache.getPath(key));
        intent.putExtra("com.mivorio.dev27966.app213458.extra.ACCEPT_HEADER", "audio/*"); // $NON-NLS-1$
        intent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", autoPlay);
        // The reply carries the cache file that was current at start. If the user switches files
        // before it finishes, FileDownloaderReceiver sees a mismatch and hands the result to
        // startCacheUpdater for that file.
        intent.putExtra("com.mivorio.dev27966.app213458.extra.AUDIO_CACHE_FILENAME", currentKey);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.mivorio.dev27966.app213458.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html"); // $NON-NLS$
        intent.putStringArrayListExtra("com.mivorio.dev27966.app213458.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Recorded after the service start so repeat requests return early until a completion,
        // cancel or error reply removes the key.
        addPendingDownload(key);
        return true;
    }
    /**
     * The channel id "audio_cache" must match the channel created in onCreate on API 26 and later,
     * or the notification has no channel there.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache") // $NON-NLS-1$
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // $NON-NLS-1$
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * All downloads share one notification id, so each call replaces the single foreground
     * notification instead of adding one.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Only the last release does the work: with two downloads the count goes 2 to 1 with no
     * action, then 1 to 0, which saves if changed and removes the notification. The clamp keeps
     * extra releases from driving the count below zero. The service itself keeps running.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public String getCacheDirectory() {
        // "" when the cache has been cleared by onDestroy.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public void selectCache(String key) {
        // Selecting the current file does nothing. If no file was selected yet, the startup cache
        // is merged into the target. Otherwise the current cache is saved under its own name first
        // and the switch is made without merging. After onDestroy, currentCache is null and the
        // switch runs directly.
        if (key.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (key.equals(currentKey)) {
                return;
            }
            if (currentKey == null || currentKey.length() <= 0) {
                switchCache(key, true);
                return;
            }
            saveCurrent();
        }
        switchCache(key, false);
    }
    /**
     * These item setters do nothing after onDestroy has cleared currentCache.
     */
    public void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }
    public void updateItem(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.update(key, progress, status);
        }
    }
    public void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }
    public void setItemFlag(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }
    @Override
    public boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    @Override
    public void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(key);
            if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev27966.app213458.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev27966.app213458.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev27966.app213458.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    @Override
    public void loadAndMerge(String key) {
        // Empty keys, files flagged as not found and the current file are skipped. loadingFileName
        // is not set, so a normal load in flight is unaffected. The LOADED reply leads to
        // mergeCache, which deletes the file; FILE_NOT_FOUND sets the flag.
        if (key.length() == 0 || isNotFound(this, key) || key.equals(currentKey)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FILENAME", key);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Returns true once the request is accepted, before the asynchronous delete has finished; its
     * outcome arrives later as DELETED or ERROR. A missing file counts as deleted: the item is
     * marked uncached and READY at once.
     */
    public boolean deleteCache(String key) {
        final String  fileName = key;
        if (currentCache == null || fileName == null || fileName.length() <= 0 || !CacheSettings.isStorageAvailable()) {
            return false;
        }
        //Check the item is known to the cache
        if (!currentCache.isCached(fileName)) {
            return false;
        }
        String path = currentCache.getPath(fileName);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(ok -> {
                    if (ok) {
                        currentCache.setCached(fileName, false);
                        currentCache.setStatus(fileName, CacheItem.Status.READY);
                        broadcastDeleted(fileName, path);
                    } else {
                        broadcastErrorMessage(fileName,
                                getString(R.string.unable_to_delete_file, path));
                    }
                });
                task.execute(path);
            } else {
                currentCache.setCached(fileName, false);
                currentCache.setStatus(fileName, CacheItem.Status.READY);
            }
        }
        return true;
    }

    @Override
    public CacheItem getItem(String key) {
        // Gives CacheItem.empty() instead of null when there is no cache.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }
    @Override
    public boolean containsItem(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }
    @Override
    public boolean isCached(String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }
    @Override
    public String getItemPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }
    @Override
    public String getItemKey(String key) {
        return currentCache != null ? currentCache.getKey(key) : "";
    }
    // Private methods
    private void saveCurrent() {
        // Registers the cache under its name before saving, so a later switch back to this file
        // finds the in-memory map instead of loading again.
        putCacheMap(currentKey, currentCache);
        saveCache(currentKey);
    }
    private boolean hasChanges() {
        // A change stamped at 1300 after a save confirmed at 1200 gives true; a change at 1000
        // gives false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The same action, category and extra names appear in the broadcast helpers below, so
     * listeners filter on the action and read FROM_URI/TO_PATH or FILENAME.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Send a broadcast to let the caller know the file is already in the cache
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String fileName) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String fileName) {
        // Send broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        // Send a broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        // Send a broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, so listeners cannot tell which item or file
     * failed.
     */
    void broadcastError() {
        // Send a broadcast
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev27966.app213458.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Creates the set on first use; a duplicate key does not grow it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    final boolean isPending(String key) {
        // False for a null key or while no download is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent){//connection with client is closed
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    // Service lifecycle callbacks

    @Override
    public void onCreate() {
        // The channel is created only on API 26 and later, where notifications need a channel; it
        // uses low importance, secret lock-screen visibility and no badge, lights or vibration.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Define notification channels (required SDK level 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channel available
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", // $NON-NLS-1$
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel
                    .setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create the cache if there is none or it is AudioCacheMap.EMPTY
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), removeListener);
        }
        // statusListener is declared after currentCache, so it was still null when currentCache's
        // initializer ran; it has to be attached here.
        currentCache.statusListener = statusListener;

        // Listen for downloader events
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app213458.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app213458.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app213458.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app213458.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Listen for cache saver events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save or load can be in flight once the receivers are new, so the markers
                // start empty.
                savingFileName = "";
            }
        }
        // Listen for cache loader events
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Listen for cache updater events
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no worker reply reaches the service after currentCache
        // becomes null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = ""; // $NON-NLS$
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save still needs currentCache. Its listeners are then detached because the map
        // may stay in the static registry and must not call back into a destroyed service.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.removeListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START does nothing beyond getting the service running. For SAVE_CACHE and LOAD_CACHE an
        // empty file name means the current file. ONLY_IF_CHANGED skips the save while hasChanges
        // is false. START_NOT_STICKY keeps the system from restarting the service after a kill
        // unless new intents arrive.
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev27966.app213458.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev27966.app213458.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                    fileName = currentKey;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev27966.app213458.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanges()) {
                    saveCache(fileName);
                }
            }
            else if (action.equals("com.mivorio.dev27966.app213458.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                // No filename is interpreted as "load the current cache"
                if ((fileName == null || fileName.length() == 0) && currentKey != null && currentKey.length() > 0) {
                    // Load the current cache
                    fileName = currentKey;
                }
                startLoader(fileName);
            }
            else if (action.equals("com.mivorio.dev27966.app213458.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.mivorio.dev27966.app213458.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app213458.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY_INTENT");
                startDownload(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.mivorio.dev27966.app213458.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FROM_URI");
                deleteCache(url);
            }
        }
        return START_NOT_STICKY;
    }
    // Inner classes
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * A plain LOADED reply is used only if its file is still current; a load for a file the
         * user left is ignored. It is joined with the cache built meanwhile and stamped as a
         * change so the merged result is saved later. With merge-and-delete, LOADED goes to
         * mergeCache, FILE_NOT_FOUND sets the not-found flag, and ERROR is ignored. Cancel, error
         * and not-found replies of plain loads count only for the file in loadingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev27966.app213458.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentKey)) {
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev27966.app213458.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev27966.app213458.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev27966.app213458.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Any reply for the file in savingFileName clears it and starts the queued load, so that
         * load waits for the save however it ends. Only SAVED updates lastSaveTime and forwards
         * SAVED. Replies for other file names are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Save completed
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev27966.app213458.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saved);
                    savingFileName = "";
                    // Start loading a queued file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Start loading a queued file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app213458.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // Start loading a queued file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * An event applies to currentCache when it was started for the current file or the current
         * map holds the key. DOWNLOADED runs finishDownload only if the key was pending or belongs
         * to the current file, computing that before the pending entry is removed. A download for
         * another file is also handed to startCacheUpdater. AudioCacheUpdaterReceiver releases the
         * count when that update ends.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.AUDIO_CACHE_FILENAME");
            boolean inCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentKey);
            if ("com.mivorio.dev27966.app213458.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev27966.app213458.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.mivorio.dev27966.app213458.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.mivorio.dev27966.app213458.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent wake = intent
                                    .getParcelableExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY_INTENT");
                            if (wake != null) {
                                try {
                                    wake.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        boolean pending = inCurrentCache|| isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            finishDownload();
                        }
                    }

                    // Record the download in the cache file it belongs to
                    if (!inCurrentCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.TO_PATH");
                        startCacheUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
                return;
            }
            if ("com.mivorio.dev27966.app213458.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || currentCache.contains(fromUri)) {
                        // Byte counts are cast to int for the bar: 1,250,000 of 5,000,000 bytes
                        // shows a quarter full, with the saved file's name as text.
                        long progress = intent.getLongExtra(
                                "com.mivorio.dev27966.app213458.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev27966.app213458.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.TO_PATH");
                        String name = toPath != null ? fileNameOf(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager
                                .notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.mivorio.dev27966.app213458.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled or failed download marks the item and releases the count only if
                    // it was pending or belongs to the current file, matching the DOWNLOADED rule.
                    if (inCurrentCache || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (inCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.mivorio.dev27966.app213458.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent message = new Intent();
                            message.setAction("com.mivorio.dev27966.app213458.AudioCache.broadcast.ERROR");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            message.putExtra("com.mivorio.dev27966.app213458.extra.ERROR_MESSAGE", error);
                            message.putExtra("com.mivorio.dev27966.app213458.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(message);
                        } else {
                            broadcastError();
                        }
                        if (inCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
       /**
        * Replies to startCacheUpdater. SAVED fires the copied autoplay intent and announces
        * DOWNLOADED. SAVED, CANCELLED and ERROR each release the count and the pending entry, but
        * only for a key still pending; without that check a key the downloader receiver already
        * released would be counted twice.
        */
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           if ("com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.KEY");
               if (fromUri != null && fromUri.length() > 0) {
                   String toPath = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.PATH");
                   boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY", false);
                   if (autoPlay) {
                       PendingIntent wake = intent
                               .getParcelableExtra("com.mivorio.dev27966.app213458.extra.AUTOPLAY_INTENT");
                       if (wake != null) {
                           try {
                               wake.send();
                           } catch (PendingIntent.CanceledException e) {
                               // Do nothing
                           }
                       }
                   }
                   if (isPending(fromUri)) {
                       removePendingDownload(fromUri);
                       broadcastDownloaded(fromUri, toPath);
                       finishDownload();
                   } else {
                       broadcastDownloaded(fromUri, toPath);
                   }
               }
           }
            else if ("com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.KEY");
               if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                  removePendingDownload(fromUri);
                  finishDownload();
               }
            }
            else if ("com.mivorio.dev27966.app213458.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
               String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213458.extra.KEY");
               if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                  removePendingDownload(fromUri);
                  finishDownload();
               }
            }
       }
    }
}
