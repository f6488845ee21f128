/*
 * Keeps a map from remote audio URLs to cached-file state, starts downloads through a separate
 * downloader service, and saves and loads that map through separate saver and loader services.
 * Work goes out as service start intents and comes back as local broadcasts, which four inner
 * receivers turn into status updates on the current map, queue bookkeeping and the service's own
 * re-broadcasts. Several pieces of state tie these together: the current map and its file name,
 * the set of queued URLs, and a counter of active downloads that keeps the service in the
 * foreground until it returns to zero. It also remembers the names of the save and load in flight,
 * so a second request for the same name waits until the first is answered. onCreate must run
 * before any broadcast is sent or received, because it sets up the broadcast manager and registers
 * every receiver.
 */
package com.mivorio.dev459376.app963635;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides the AudioCacheApi calls, it accepts commands through onStartCommand and serves bound
 * clients through onBind, all acting on whichever map is current in cacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Broadcast receiver for the FileDownloader
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Broadcast receiver for the AudioCacheSaver
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Broadcast receiver for the AudioCacheLoader
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Broadcast receiver for the AudioCacheUpdater
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate and used by every broadcast method, so those methods only work after
     * onCreate has run. LocalBroadcastManager delivers only to receivers in this process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The system notification service, fetched in onCreate, used to create the channel and to post
     * progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused; its setters change this one shared
     * builder, so text or progress set for one notification stays on the next unless it is set
     * again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Rises by one in showForegroundNotification for each download started here, and falls by one
     * when a queued URL finishes, is cancelled or fails. It is clamped at 0, and reaching 0
     * triggers a save and leaves the foreground.
     */
    private int activeDownloads = 0;

    /**
     * Shared by every service instance and outliving each one, because it is static; it is created
     * lazily as a ConcurrentHashMap in putCacheMap. It holds one map per cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Size limit of the cache map
    private final static int MAX_CACHE_THRESHOLD = 1024;

    private StatusListener listener;

    /**
     * Null whenever it would be empty: it is created on the first markQueued call and set back to
     * null each time a removal empties it, so every reader checks for null first.
     */
    private Set<String> queuedUrls;

    /**
     * Wall-clock time of the last status change or load; hasPendingChanges compares it with
     * lastSaveTime, which is set only when the saver reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * An empty value means no cache file has been chosen yet; switchToFile then adopts the current
     * map under the new name instead of saving it first.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty; startSaving refuses a second save of the same name
     * until the saver receiver clears it.
     */
    private String saveFileName;
    /**
     * Name of the load in flight, or empty; startLoading refuses a repeat of the same name until
     * the loader receiver clears it.
     */
    private String loadFileName;
    /**
     * A load to start once the pending save is answered; it is cleared as soon as that load
     * starts.
     */
    private String pendingLoadName = "";

    /**
     * The map calls this after trying to remove a file. Success becomes a DELETED broadcast, and
     * failure becomes an ERROR broadcast whose message is formatted with the path.
     */
    private AudioCacheMap.RemovalListener deleteListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map in use before any file is chosen; switchCache and the merge handler replace it. Its
     * status listener is attached in onCreate, since field initialisers cannot reach
     * statusListener in this order.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_THRESHOLD, deleteListener);
    /**
     * Every status change from the current map passes through here. Setting lastChangeTime makes
     * hasPendingChanges true, so the next saveIfChanged writes the map.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(file, status);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Broadcast Intent Action: Sent when a file requested for download
     * already exists in the cache
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Each broadcast adds CATEGORY_DEFAULT so that it matches filters that declare that
        // category, as every filter registered in onCreate does.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast Intent Action: Sent when the service has downloaded a file from
     * a remote URI
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from deleteListener and from the callback in deleteFile. The file path travels in
     * TO_PATH, and the original URL in FROM_URI.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast Intent Action: Sent when the service has received an error when saving or loading cache file
     */
    final void broadcastError() {
        // FILE is set to an empty string here, so receivers of this generic error cannot tell
        // which file failed; broadcastErrorMessage uses the same action with a file name and a
        // message.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast Intent Action: Sent when the service has completed saving the cache to disk
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast Intent Action: Sent when the service has cancelled loading or saving of the cache file
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast Intent Action: Sent when the service has completed loading the cache from disk
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so a receiver turns it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev459376.app963635.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the five downloader actions. Each one ignores broadcasts with an empty URL, or with
     * a URL that belongs neither to the current cache file nor to an entry of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Whether the broadcast belongs to the cache file currently in use
            String cacheFileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags each request with the then-current file name, and the
            // downloader's broadcasts carry it back. For example, a download started under
            // "a.cache" that finishes after a switch to "b.cache" arrives with "a.cache" and gives
            // false here.
            boolean isCurrentSession = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.mivorio.dev459376.app963635.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                // A DOWNLOADING report also marks the URL as queued; adding to the set twice is
                // harmless.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentSession || cacheMap.hasEntry(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    markQueued(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev459376.app963635.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev459376.app963635.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentSession || cacheMap.hasEntry(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.TO_PATH");
                        // Raising the downloaded flag is the counterpart of the reset to false in
                        // deleteFile; later isDownloaded checks rely on it.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Execute the play intent
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is swallowed, so a playback target that is
                            // gone does not stop the queue bookkeeping that follows.
                            PendingIntent doPlayIntent = intent.getParcelableExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY_INTENT");
                            if (doPlayIntent != null) {
                                try {
                                    doPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the URL is removed from the queue below, because
                        // isQueued would return false afterwards.
                        boolean isQueued = (isCurrentSession || isQueued(fromUri));

                        // Remove from queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Leave the foreground once the last queued download has finished
                        if (isQueued) {
                            // With two downloads running the counter is 2. The first completion
                            // brings it to 1 and the service stays in the foreground; the second
                            // brings it to 0, saves any pending changes and removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save any changes made while downloading
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is recorded in that cache by the updater
                    if (!isCurrentSession) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later and startService before that. The reply comes
                            // back as an updater broadcast handled by AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.mivorio.dev459376.app963635.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copy all the extras so the autoplay settings are passed on
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // These puts come after putExtras, so they override any copied extras
                            // with the same keys.
                            updateIntent.putExtra("com.mivorio.dev459376.app963635.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.mivorio.dev459376.app963635.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev459376.app963635.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Turns a progress report into an update of the download notification, showing the
            // file's name and a progress bar.
            if ("com.mivorio.dev459376.app963635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentSession || cacheMap.hasEntry(fromUri))) {
                    long bytesCopied = intent.getLongExtra("com.mivorio.dev459376.app963635.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev459376.app963635.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // The name is taken after the last '/' or, failing that, the last '\\'.
                        // For example "/data/x/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives
                        // "b.mp3", and "b.mp3" is used whole.
                        int separatorIndex = path.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = path.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            filename = path.substring(separatorIndex + 1);
                        } else {
                            filename = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) bytesCopied, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev459376.app963635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentSession || cacheMap.hasEntry(fromUri))) {
                    // The status becomes CANCELLED on every report, even when the URL is no longer
                    // queued.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // A running download is reported cancelled twice, when the cancel comes and
                    // when it stops; the first takes it from the queue.
                    if (isQueued(fromUri)) {
                        // Remove from queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save any changes made while downloading
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A report with a message is re-sent with the message and the URL in FROM_URI; one
            // without a message falls back to the generic broadcastError.
            if ("com.mivorio.dev459376.app963635.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentSession || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Unlike the cancel branch, a download tagged with the current file also
                    // lowers the counter here even if it is not in the queue.
                    if (isCurrentSession || isQueued(fromUri)) {
                        // Remove from queue
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save any changes made while downloading
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call adds one to the counter, and each must be matched by exactly one decrement in the
     * receivers, or the service stays in the foreground. Reusing the same id replaces the visible
     * notification instead of stacking a new one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        // Put the service in the foreground with the given Notification
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the current map to the current file only when something changed after the last
     * confirmed save; with no file chosen, startSaving ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. For
     * example, a second save of "a" is skipped until the saver receiver clears saveFileName. The
     * map is stored in the static table under the name before the saver starts, and the intent
     * carries only the name.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev459376.app963635.extra.FILENAME", fileName);
            saveFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The guard on loadFileName keeps a repeated request from starting a second load of the same
     * file; the loader receiver resets it.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev459376.app963635.extra.FILENAME", fileName);
            loadFileName = fileName;
            startService(intent);

            // If this is the filename that was pending loading, clear it so that we are not
            // causing it to load again.
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    // Shared cache maps by file name; a null map removes the entry
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so no entry is ever keyed by an empty string.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an unknown, null or empty name, and before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Records in this service's private preferences, under "notfound_" plus the name, that a cache
     * file is gone; loadAndMerge checks the flag so it never asks for that file again. apply
     * writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Load the given cache file so that it is merged into the current map and then deleted.
     * Files already marked as not found are skipped.
     * @param fileName
     */
    public final void loadAndMerge(String fileName) {
        // fileName must not be null, since length is called on it directly. The current file is
        // never merged into itself. The result comes back as a LOADED broadcast carrying
        // MERGE_AND_DELETE.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev459376.app963635.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev459376.app963635.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Either creates a new map for the file and starts loading it, or reuses the map already
     * stored under that name. currentFileName is set last, and the LOADED handler compares against
     * it to decide whether a finished load is still wanted.
     */
    private void switchCache(String fileName, boolean mergeExisting) {
        AudioCacheMap reloadMap = getCacheMap(fileName);
        if (reloadMap == null) {
            // No map is kept for this file yet, so create one and load the file into it
            cacheMap = new AudioCacheMap(MAX_CACHE_THRESHOLD, deleteListener);
            cacheMap.statusListener = statusListener;

            putCacheMap(fileName, cacheMap);

            startLoading(fileName);
        } else {
            // Listeners are set again because onDestroy clears them on the current map, while the
            // map itself stays in the static table.
            reloadMap.removalListener = deleteListener;
            reloadMap.statusListener = statusListener;

            // Keep the changes made in the current map since the last save
            if (mergeExisting && cacheMap != null && reloadMap != cacheMap) {
                // Only used when no file was chosen before, or when a finished load is applied, so
                // that changes made in the map in use are carried into the adopted one.
                reloadMap.mergeFrom(cacheMap);
            }
            cacheMap = reloadMap;
        }
        currentFileName = fileName;
    }

    /**
     * For example, switching from "a" to "b" stores a's map under "a", starts saving it, then
     * makes b current by creating and loading it or by reusing the stored map unmerged. Switching
     * when no file was chosen yet adopts the current map under the new name, keeping its entries.
     */
    public final void switchToFile(String fileName) {
        if (fileName.length() > 0) {
            // The map is null only after onDestroy; in that case the new file is switched to
            // without saving anything.
            if (cacheMap != null) {
                // We are already using this cache.
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No cache file in use yet, so take over the current map
                    switchCache(fileName, true);
                    return;
                }
                // Save the current cache map before switching to the new one so that we don't lose any changes.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }

            switchCache(fileName, false);
        }
    }

    /**
     * A static helper for callers that may hold no service reference. A null service is started
     * with SAVE_CACHE and ONLY_IF_CHANGED, so the save still depends on hasPendingChanges in that
     * instance.
     */
    static void saveCacheIfRunning(Context context, AudioCacheService service) {
        // If the service is already running then save directly,
        // otherwise start it up to perform a one-time save.
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev459376.app963635.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev459376.app963635.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A strict comparison; both times start at 0, so a new instance reports no changes until a
     * status change or a load sets lastChangeTime.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * ArraySet keeps memory small for the few URLs that are usually queued at once.
     */
    private void markQueued(String uri) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(uri);
    }

    final boolean isQueued(String fromUrl) {
        return (queuedUrls != null && fromUrl != null && queuedUrls.contains(fromUrl));
    }

    /**
     * Start a download of the given URL without overwriting a cached copy.
     * @param fromUrl
     */
    public final boolean download(String fromUrl, boolean autoplay) {
        // Never overwrites a cached copy and never passes a play intent, so autoplay can only take
        // effect if a play intent arrives some other way.
        return startDownload(fromUrl, false, autoplay, null);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The builder is
     * ongoing and alerts only once, so progress updates do not make a sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Start a download by the FileDownloader service. The result is received through its broadcasts.
     * @param fromUrl
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // Returns true when the URL is already queued, when a cached copy exists, or when a
        // download was started; it returns false for a null map, an empty URL or no network.
        // Nothing is sent for a URL that is already queued.
        if (isQueued(fromUrl)) {
            // Already queued
            return true;
        }

        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // If the entry says downloaded but the file is missing on disk, the check fails and a
            // new download follows.
            if (!overwrite && cacheMap.isDownloaded(fromUrl)) {
                // Check if it is already downloaded
                String destinationPath = cacheMap.getFilePath(fromUrl);
                File dstfile = new File(destinationPath);
                if (dstfile.exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, destinationPath);
                    return true;
                }
            }

            if (NetworkUtil.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Goes into the foreground and raises the counter before the downloader starts, so
                // every later result has a count to lower.
                showForegroundNotification(notification);

                cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);

                // Make sure the directory exists
                File dir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; that result is ignored.
                dir.mkdirs();

                String destinationPath = cacheMap.getTempPath(fromUrl);
                // The map keeps the temporary path, while the downloader is told the final path
                // from getFilePath.
                cacheMap.setTempPath(fromUrl, destinationPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", fromUrl);
                intent.putExtra("com.mivorio.dev459376.app963635.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
                intent.putExtra("com.mivorio.dev459376.app963635.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file so the receiver can tell whether its
                // results still belong to the current map.
                intent.putExtra("com.mivorio.dev459376.app963635.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev459376.app963635.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra("com.mivorio.dev459376.app963635.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev459376.app963635.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                markQueued(fromUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The outcome arrives later as a downloader
     * CANCELLED broadcast, which is where the queue and the counter are updated.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev459376.app963635.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev459376.app963635.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev459376.app963635.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Delete the downloaded file of the given URI and reset its entry in the cache map.
     * @param fromUri
     * @return true if the item was downloaded and its deletion was handled
     */
    public final boolean deleteFile(String fromUri) {
        // Returns true for any item marked downloaded, even if it has no path. Deleting an
        // existing file happens in the background and is reported through the callback. A file
        // already missing is reset at once, without any broadcast.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isDownloaded(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);
                final String uri = fromUri;
                if (filePath != null && filePath.length() > 0) {
                    File destFile = new File(filePath);
                    if (destFile.exists()) {
                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean successful) {
                                if (successful) {
                                    // Reset the item in the map
                                    cacheMap.setItemFlag(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleter.execute(filePath);
                    } else {
                        // Reset the item in the map
                        cacheMap.setItemFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and those below pass through to the current map; once onDestroy has set it to
     * null they return neutral values: an empty string, an empty item, false, -1 or NONE.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    public final CacheItem getCacheItem(String uri) {
        return (cacheMap != null ? cacheMap.getCacheItem(uri) : CacheItem.emptyItem());
    }

    public final boolean hasEntry(String fromUri) {
        return (cacheMap != null ? cacheMap.hasEntry(fromUri) : false);
    }

    public final boolean isDownloaded(String fromUri) {
        return (cacheMap != null ? cacheMap.isDownloaded(fromUri) : false);
    }

    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fromUri, downloaded);
        }
    }

    @Override
    public final int getProgress(String fromUri) {
        return (cacheMap != null ? cacheMap.getProgress(fromUri) : -1);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        return (cacheMap != null ? cacheMap.getStatus(fromUri) : CacheItem.Status.NONE);
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFallbackPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFallbackPath(fromUri);
        }
        return "";
    }

    /**
     * Handles the updater's replies for downloads that finished under a cache file other than the
     * current one. A SAVED reply always re-broadcasts DOWNLOADED; only a queued URL is also
     * dequeued and lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev459376.app963635.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.PATH");

                    // Execute the play intent
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The play intent is read from this broadcast, whose extras may include
                        // those copied from the original downloader broadcast.
                        PendingIntent doPlayIntent = intent.getParcelableExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY_INTENT");
                        if (doPlayIntent != null) {
                            try {
                                doPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Leave the foreground once the last queued download has finished
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }

            // Cancel and error replies only matter for URLs this instance still has queued; any
            // others are ignored.
            if ("com.mivorio.dev459376.app963635.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    // Remove from queue
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev459376.app963635.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
                    // Remove from queue
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results for both plain loads and merge loads; MERGE_AND_DELETE on each
     * broadcast says which kind it is.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.MERGE_AND_DELETE", false);
                    // For a merge, the current map is merged into the loaded one, and the loaded
                    // map becomes current under currentFileName. For example, with "main" current
                    // and "old" merged, old's map gains main's entries and is stored as "main".
                    // Then "old" is deleted, flagged not found and dropped from the table.
                    if (mergeAndDelete) {
                        boolean deleteFile = false;
                        if (loadedFileName != null && loadedFileName.length() > 0 && !loadedFileName.equals(currentFileName)) {
                            AudioCacheMap reloadMap = getCacheMap(loadedFileName);
                            if (reloadMap != null) {
                                if (reloadMap != null) {
                                    reloadMap.removalListener = deleteListener;
                                    reloadMap.statusListener = statusListener;

                                    // Merge the current map into the loaded one and use it from now on
                                    if (reloadMap != cacheMap && cacheMap != null) {
                                        reloadMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = reloadMap;
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // Delete the merged cache file
                                File file = getFileStreamPath(loadedFileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean successful) {
                                        }
                                    });
                                    deleter.execute(filePath);
                                }

                                // Flagging the merged file as not found stops a later loadAndMerge
                                // from loading it again, even if the background delete fails.
                                markNotFound(AudioCacheService.this, loadedFileName);

                                if (loadedFileName != null && loadedFileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(loadedFileName);
                                }
                                deleteFile = true;
                            }
                        }

                        if (deleteFile) {
                            // Counts as a change, so the next saveIfChanged writes the merged
                            // content to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; a load
                        // finishing after a switch is ignored. switchCache then takes the map
                        // stored under that name and merges in the changes made to the map in use.
                        if (loadedFileName.equals(currentFileName)) {
                            switchCache(loadedFileName, true);

                            if (loadedFileName.equals(pendingLoadName)) {
                                // The loaded filename is the pending load filename so clear that now
                                pendingLoadName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                            loadFileName = "";
                        }
                    }
                }
            }

            // Only the load in flight is reported as cancelled, and clearing loadFileName lets the
            // same file be requested again.
            if ("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.equals(loadFileName)) {
                    broadcastCancelled(loadedFileName);
                    loadFileName = "";
                }
            }

            // A missing file during a plain load is reported as a generic error. During a merge it
            // is flagged permanently, so later merges skip it.
            if ("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (loadedFileName != null && loadedFileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                } else {
                    markNotFound(AudioCacheService.this, loadedFileName);
                }
            }

            // Merge errors are not reported or flagged, so a later loadAndMerge may try the same
            // file again.
            if ("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (loadedFileName != null && loadedFileName.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * All three outcomes clear saveFileName and start any load that was waiting. Only SAVED
     * advances lastSaveTime, so after a cancel or an error the changes still count as pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev459376.app963635.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(saveFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(savedFileName);
                    saveFileName = "";

                    // Start a load that was waiting for the save to finish
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

            if ("com.mivorio.dev459376.app963635.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(saveFileName)) {
                    broadcastCancelled(savedFileName);
                    saveFileName = "";

                    // Start a load that was waiting for the save to finish
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

            if ("com.mivorio.dev459376.app963635.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFileName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";

                    // Start a load that was waiting for the save to finish
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: every broadcast method and receiver registration below depends on
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Low importance with no lights,
        // vibration or badge keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared empty map with a fresh one, so the rest of the code can
        // assume a usable map while the service runs.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            // Make sure it always exists.
            cacheMap = new AudioCacheMap(MAX_CACHE_THRESHOLD, deleteListener);
        }
        // Always reattach the status listener
        cacheMap.statusListener = statusListener;

        // Register the broadcast receivers
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, so a second onCreate on
            // the same object would not register it twice; onDestroy unregisters it and clears the
            // field.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app963635.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev459376.app963635.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev459376.app963635.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            // broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app963635.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the name clears any stale save marker, so the first save after start
                // is not refused.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app963635.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Acts on the intent's action: SAVE_CACHE and LOAD_CACHE fall back to the current file when no
     * name is given, DOWNLOAD and DELETE pass their URL on, and START and SET_ITEM only make sure
     * the service is running. START_NOT_STICKY means the system does not restart the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle all supported commands

        String action = intent.getAction();
        if (action.equals("com.mivorio.dev459376.app963635.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev459376.app963635.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Saves unconditionally unless ONLY_IF_CHANGED is set, in which case it saves only
            // when changes are pending.
            if (!intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev459376.app963635.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev459376.app963635.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev459376.app963635.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.OVERWRITE", false);
            boolean playOnReady = intent.getBooleanExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", false);
            PendingIntent doPlayIntent = intent.getParcelableExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, playOnReady, doPlayIntent);
        } else if (action.equals("com.mivorio.dev459376.app963635.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
            deleteFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance never sees that
        // save's SAVED broadcast and the saver runs on its own.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map stays in the static table after destruction. Its listeners are cleared so it no
        // longer calls into this service, and switchCache or the merge handler attach a later
        // instance's listeners.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Bind the service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Unbind from service
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Exposes the per-map threshold of 1024 that every map created here is constructed with.
     */
    static int getMaxCacheSize() {
        return AudioCacheService.MAX_CACHE_THRESHOLD;
    }
}
