/*
 * The callback for an entry's state, keyed by its cache key.
 */
package com.ixlerel.dev739608.app921747;

/**
 * Told when the state of an audio cache entry changes.
 */
public interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.State status);
}
