/*
 * Holds one audio cache entry's file name, download flag, status and saved position as plain
 * public fields; the nested Status enum pairs each state with a string resource that getLabel
 * resolves through a Context.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;

/**
 * One entry of the audio cache. progress is the saved playback position in ms, -1 for none.
 */
public class CacheItem {
    public enum Status {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped);

        /**
         * String resource id, resolved only when getLabel is called, so the enum itself needs no
         * Context.
         */
        private final int label;

        Status(int label) {
            this.label = label;
        }

        public CharSequence getLabel(Context context) {
            return context.getText(label);
        }
    }

    public String fileName = "";
    public boolean downloaded = false;
    public Status status = Status.NONE;
    public int progress = -1;

    CacheItem() {
    }

    /**
     * Copies field by field; every field is a String, boolean, enum or int, so the copy and other
     * change independently.
     */
    CacheItem(CacheItem other) {
        fileName = other.fileName;
        downloaded = other.downloaded;
        status = other.status;
        progress = other.progress;
    }

    static CacheItem emptyItem() {
        return new CacheItem();
    }
}
