/*
 * Declares what a client can ask of the cache: starting, running and cancelling downloads by key,
 * folding a saved cache file into the current cache, and asking for an item, its status, its path,
 * its stored key and the cache directory.
 */
package com.mivorio.dev27966.app213458;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers its clients.
 */
public interface AudioCacheListener {
    /**
     * Starts downloading key into the cache unless it is pending, or cached and overwrite is
     * false. With autoPlay, autoPlayIntent is sent once the file is there.
     *
     * @return false if the download could not be started
     */
    boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    String getCacheDirectory();

    boolean download(String key);

    void cancelDownload(String key);

    /** Merges the cache file key into the current cache and deletes the file. */
    void loadAndMerge(String key);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemKey(String key);
}
