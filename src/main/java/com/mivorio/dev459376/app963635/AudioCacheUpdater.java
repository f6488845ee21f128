/*
 * Marks one URL as downloaded in a named cache file, in the background and under a foreground
 * notification. It uses the registered map for that name, or reads the file, or starts an empty
 * map when the file does not exist. It then sets the entry's file name, downloaded flag and
 * DOWNLOADED status, and writes the file back. Only the SET_DOWNLOADED action is handled. The
 * result goes out as SAVED or ERROR.
 */
package com.mivorio.dev459376.app963635;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY = URL, PATH = file) in a cache file that is not the current
 * one: in its registered map when there is one, else in the file's contents, and saves the file.
 * SAVED echoes AUTOPLAY and AUTOPLAY_INTENT so AudioCacheService can start the playback.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.mivorio.dev459376.app963635.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.PATH");

        // The extras are passed through: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied before any work starts, so an ERROR broadcast carries the same extras as SAVED.
        broadcast.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.getMaxCacheSize());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the update goes into a new map, which save
                    // then writes as a new file.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Only PATH's file name is stored, so PATH must lie in AudioCacheMap's download
            // directory for getFilePath to find the file again.
            map.setTempPath(key, path);
            map.setItemFlag(key, true);
            // If a registered map has a status listener, it hears of this change.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);

            broadcast.setAction("com.mivorio.dev459376.app963635.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.mivorio.dev459376.app963635.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
