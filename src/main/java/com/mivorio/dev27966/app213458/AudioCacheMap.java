/*
 * Keeps cache items per key in an access-ordered LinkedHashMap, so every lookup or write makes an
 * item the most recent, and the least recent item is evicted once capacity is passed. Writes run
 * under the map's lock and collect evicted items in dropped. After leaving the lock, each public
 * writer calls deleteDropped, which deletes those files and calls removeListener; status writes
 * then call statusListener. save and load turn the map into JSON and back in the same order, and
 * merge folds another map in by item time.
 */
package com.mivorio.dev27966.app213458;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by track URL, at most capacity of them: adding one more drops the item used
 * least recently and deletes its file, which removeListener is told about. Every status write is
 * reported to statusListener. The methods are synchronized because the service, its worker
 * services and the screens' tasks use a map from different threads; the listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
    /** Told after the map deleted the file of an item it dropped. */
    public interface RemoveListener {
        void onRemoved(String key, String path, boolean ok);
    }

    /** Stands for "no cache"; it keeps nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are copied to a local before the null check, so a listener cleared between
     * the check and the call is never called as null.
     */
    RemoveListener removeListener;
    StatusListener statusListener;
    /**
     * With capacity 0 the put in obtain is dropped at once, so obtain returns an item that the map
     * no longer holds.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    /** items dropped by the last put, whose files are deleted outside the lock */
    private final List<CacheItem> dropped = new ArrayList<>();

    public AudioCacheMap(int capacity, RemoveListener removeListener) {
        this.capacity = capacity;
        this.removeListener = removeListener;
        // The third argument, true, orders entries by access rather than insertion: get and put
        // move an entry to the end, so the eldest entry is the one used least recently.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after each new key is inserted; at capacity 3, putting a fourth
                // key drops the eldest and brings the size back to 3. It runs under the caller's
                // lock, so the item is only queued here and its file is not deleted yet.
                if (size() > AudioCacheMap.this.capacity) {
                    dropped.add(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    // Returns the item, adding a new one if the key is not there yet. Callers hold the lock.
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        // time is refreshed on every write, and merge later compares it.
        item.time = System.currentTimeMillis();
        return item;
    }

    // Deletes the files of the items the last puts dropped, then tells removeListener.
    private void deleteDropped() {
        List<CacheItem> gone;
        synchronized (this) {
            // The list is copied and cleared under the lock, and the files are deleted outside it,
            // so slow disk work and the listener don't block other threads.
            if (dropped.isEmpty()) {
                return;
            }
            gone = new ArrayList<>(dropped);
            dropped.clear();
        }
        for (CacheItem item : gone) {
            File file = new File(item.path);
            // Items with no path, or whose file is already gone, are dropped without a listener
            // call.
            if (item.path.length() > 0 && file.exists()) {
                boolean ok = file.delete();
                RemoveListener listener = removeListener;
                if (listener != null) {
                    listener.onRemoved(item.key, item.path, ok);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // Dropped files are handled first, so the status listener runs after the evictions have
        // been carried out.
        deleteDropped();
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Sets the item's status, adding the item if needed, and tells statusListener. */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        notifyStatus(key, status);
    }

    /** The item's status, NONE if it is not in the map. */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    public void update(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.state = status;
        }
        notifyStatus(key, status);
    }

    /** Progress alone is not a status change: statusListener is not told. */
    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        deleteDropped();
    }

    /** Pins (or unpins) the item's file in the cache. */
    public void setCached(String key, boolean cached) {
        synchronized (this) {
            obtain(key).pinned = cached;
        }
        deleteDropped();
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            obtain(key).path = path != null ? path : ""; // $NON-NLS$
        }
        deleteDropped();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or CacheItem.empty() if the key is not in the map. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The item's stored key, "" if it is not in the map. */
    public synchronized String getKey(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.key : ""; // $NON-NLS$
    }

    /**
     * The path of the item's file. An argument that is not a key is taken as a stored path: an
     * absolute one is returned as it is, a relative one is resolved in the cache directory.
     */
    public String getPath(String key) {
        if (key == null || key.length() == 0) {
            return ""; // $NON-NLS$
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                return item.path;
            }
        }
        File file = new File(key);
        // For example, "clip.wav" becomes the cache directory followed by "/clip.wav", while
        // "/sdcard/x.wav" comes back unchanged.
        return file.isAbsolute() ? key : new File(getDirectory(), key).getAbsolutePath();
    }

    /** A new file path in the cache directory for the URL, e.g. ".../1a2b3c_clip.wav". */
    public String createPath(String key) {
        // Integer.toHexString writes a negative hash in its unsigned 32-bit form (-1 gives
        // "ffffffff"), so the prefix never holds a minus sign. Unless the hashes collide, the
        // prefix keeps equal file names from different URLs apart.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    /**
     * Copies other's items into this map. Where both hold a key, the newer item stays; on equal
     * times other's item wins, as other is the map in use. Listeners are not told.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> theirs = new ArrayList<>();
        // The other map's items are copied under its lock and then stored under this lock. The two
        // locks are never held together, so two maps merging into each other at the same time
        // can't wait on each other.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                theirs.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.key);
                // Example: an item here at time 100 is replaced by one at 100 or 120, but an item
                // at 150 stays. Each put can evict the least recent item once capacity is passed.
                if (mine == null || mine.time <= item.time) {
                    items.put(item.key, item);
                }
            }
        }
        deleteDropped();
    }

    /**
     * Writes the map as JSON ({"timestamp": save time, "items": [...]}) to a temporary file that
     * then replaces file. The lock is held throughout, so two saves of one map don't mix.
     */
    public synchronized void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // Iteration follows access order, least recent first, so load rebuilds the same order.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("pinned", item.pinned)
                        .put("state", item.state.name())
                        .put("progress", item.progress)
                        .put("time", item.time));
            }
            json.put("timestamp", System.currentTimeMillis());
            json.put("items", array);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads a map that save wrote, in the order it was saved.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if it can't be read or is not a cache file
     */
    public static AudioCacheMap load(File file, int capacity) throws IOException {
        // The file length sizes the buffer. The loop stops early at the end of the stream, which
        // leaves any unfilled tail as zero bytes.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        // The loaded map has no listeners. If the file holds more items than capacity, its oldest
        // entries are dropped while reading, and their files are deleted by the map's next write.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8))
                    .getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("key"));
                // Missing optional fields fall back to defaults: path "", pinned false, progress
                // 0, time 0, and a missing state reads as "", which statusOf turns into NONE.
                item.path = o.optString("path", ""); // $NON-NLS$
                item.pinned = o.optBoolean("pinned");
                item.state = statusOf(o.optString("state"));
                item.progress = o.optInt("progress");
                item.time = o.optLong("time");
                map.items.put(item.key, item);
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a bad file and an
            // unreadable file the same way.
            throw new IOException("Not a cache file: " + file, e);
        }
        return map;
    }

    // A name this version doesn't know reads as NONE.
    private static CacheItem.Status statusOf(String name) {
        for (CacheItem.Status status : CacheItem.Status.values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return CacheItem.Status.NONE;
    }
}
