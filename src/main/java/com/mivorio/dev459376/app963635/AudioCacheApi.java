/*
 * Two lookups by URL, matching AudioCacheMap's getProgress and getStatus.
 */
package com.mivorio.dev459376.app963635;

/**
 * Read access to the audio cache: the saved playback position and the status of a URL.
 */
public interface AudioCacheApi {
    int getProgress(String fromUri);

    CacheItem.Status getStatus(String fromUri);
}
