/*
 * Answers where and whether the audio cache may store files, judging only by the external storage
 * state. It also looks up a finished download of a track in the screens' shared cache map and
 * checks that the file still exists on disk.
 */
package com.mivorio.dev27966.app213458;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its downloads. The files go to the app's folder on the external
 * storage, which needs no Context to find.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Whether the external storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether downloaded files are kept and played from the cache: only while it can be written. */
    public static boolean useCacheFiles() {
        // Ties caching to isStorageAvailable, so unmounting or write-protecting the storage turns
        // caching off at once.
        return isStorageAvailable();
    }

    /** Whether downloads queued earlier are started when a screen finds them. */
    public static boolean downloadQueued() {
        return true;
    }

    /** The absolute path of the folder that holds the downloaded files. */
    public static String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev27966.app213458/cache").getAbsolutePath(); // $NON-NLS$
    }

    /**
     * The file the screens' cache ("audio_cache.dat") downloaded for the track URL, null when it
     * holds none or the file is gone.
     */
    public static String getDownloadedPath(String url) {
        // The map may come back null, and then no file is reported.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(url)) {
            String path = cache.getPath(url);
            // An empty path means no download was started; the exists check covers a file removed
            // from storage since it was recorded.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }
}
