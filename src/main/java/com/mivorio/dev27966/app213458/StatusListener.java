/*
 * Callback keyed by a cache item's key, given the status just set.
 */
package com.mivorio.dev27966.app213458;

/**
 * Told by an AudioCacheMap whenever an item's status is set, even to the same value.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
