/*
 * Loads one cache file on the IntentService worker thread, which takes intents one at a time.
 * FILENAME is read through AudioCacheMap.load, with AudioCacheService's maximum size as the
 * eviction threshold. The outcome is sent as a local broadcast with FILENAME echoed.
 * MERGE_AND_DELETE is not used here; it is passed on so the receiver can decide what to do with
 * the loaded map.
 */
package com.mivorio.dev459376.app963635;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a map, registers the map with
 * AudioCacheService.putCacheMap under the file name, then broadcasts LOADED.
 * FILE_NOT_FOUND and ERROR tell of a missing or unreadable file.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        // The name only labels the worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName, AudioCacheService.getMaxCacheSize());
            // The map is registered before the broadcast is sent, so a receiver of LOADED can
            // fetch it under the same file name.
            AudioCacheService.putCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev459376.app963635.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev459376.app963635.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
