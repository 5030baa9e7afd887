package com.torvalin.djlilyalanwalker;

/**
 * Told of each status change of an audio cache entry.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
