/*
 * One callback with the URL and its new cache status.
 */
package com.mivorio.dev459376.app963635;

/**
 * Told when the cache status of a URL changes.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
