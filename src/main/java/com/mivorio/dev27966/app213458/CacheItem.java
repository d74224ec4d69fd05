/*
 * A plain record of one cached track: its URL key, file path, pinned flag, state, progress and
 * change time. It can copy itself field by field, and empty() gives a blank default for keys that
 * are missing.
 */
package com.mivorio.dev27966.app213458;

/**
 * One entry of an AudioCacheMap: the downloaded file of a track URL and its last known state.
 * AudioCacheMap hands out copies, so an item read from it does not change afterwards.
 */
public class CacheItem {
    /**
     * The download states set by AudioCacheService and the playback states the screens record.
     * The names are stored in the cache files.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** the track URL the item is kept under */
    public String key = ""; // $NON-NLS$
    /** absolute path of the downloaded file, "" until a download is started */
    public String path = ""; // $NON-NLS$
    /** true while the downloaded file belongs to the cache */
    public boolean pinned;
    public Status state = Status.NONE;
    /** download or play progress, as the caller counts it */
    public int progress;
    /** when the item last changed (System.currentTimeMillis()); merging keeps the newer item */
    public long time;

    /**
     * Leaves every field at its default: key and path empty, state NONE, progress and time 0.
     */
    CacheItem() {
    }

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Copies each field. All of them are primitives, Strings or an enum constant, so the copy
     * shares no changeable state with the original, and editing one leaves the other as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.path = path;
        item.pinned = pinned;
        item.state = state;
        item.progress = progress;
        item.time = time;
        return item;
    }

    /** A blank item, returned for keys that are not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
