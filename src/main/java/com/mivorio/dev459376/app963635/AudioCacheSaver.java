/*
 * Saves one registered cache map in the background while showing a foreground notification, then
 * reports the outcome by local broadcast with FILENAME echoed. The map is found through
 * AudioCacheService.getCacheMap, so it must be registered under the same file name before the
 * intent is handled. An unregistered name gives ERROR without touching the file.
 */
package com.mivorio.dev459376.app963635;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to that file of
 * the app's private files, then broadcasts SAVED (or ERROR).
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification this service and the updater show while in the foreground; the channel
     * is created by AudioCacheService, which starts them.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls with this notification from
        // alerting again, and setShowWhen(false) hides the timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default and stays when no map is registered or when the save throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // The exception is only logged; the broadcast still goes out, as ERROR.
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev459376.app963635.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev459376.app963635.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
