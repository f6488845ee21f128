/*
 * Keeps per-URL entries (status, play position, downloaded flag, file name) in an access-ordered
 * LinkedHashMap, so the first entry is always the least recently used. When inserting a new key
 * takes the size past the threshold, the eldest entry is dropped; if it was downloaded, its file
 * is deleted and the removal listener is told. Public accessors lock on the map, while status
 * changes reach the status listener outside the lock. Maps persist as a versioned JSON object:
 * save writes it through a temp file and load reads it back through fromJson.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL -> CacheItem, least recently used first. Beyond the threshold the eldest entry is dropped
 * and its downloaded file deleted. The downloads of every map share one directory.
 */
public class AudioCacheMap {
    /**
     * Told of each evicted downloaded entry; result is true when the file is gone, whether it was
     * deleted now or was already missing.
     */
    public interface RemovalListener {
        void onRemoved(String url, String path, boolean result);
    }

    /**
     * Stands for "no map"; it is never written.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Volatile so that listeners set from another thread are seen by update and by eviction
     * without taking the lock.
     */
    volatile StatusListener statusListener;
    volatile RemovalListener removalListener;

    /**
     * The maximum number of entries kept; it is checked after each insertion of a new key, not
     * when an existing key is updated.
     */
    private final int threshold;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int threshold, RemovalListener removalListener) {
        this.threshold = threshold;
        this.removalListener = removalListener;
        // With accessOrder true, get and put of an existing key move the entry to the end;
        // containsKey does not, so hasEntry leaves the LRU order as it is.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with threshold 3: the fourth new key makes size 4, so the eldest of the
                // four is removed.
                if (size() <= AudioCacheMap.this.threshold) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    String path = filePath(eldest.getKey(), eldest.getValue());
                    File file = new File(path);
                    // A file that was already missing counts as removed, so the listener sees
                    // false only when the file still exists after the delete.
                    boolean deleted = file.delete() || !file.exists();
                    // This runs inside the put, with the lock held by whichever synchronized
                    // method made it, so the listener is called under this map's lock.
                    RemovalListener listener = AudioCacheMap.this.removalListener;
                    if (listener != null) {
                        listener.onRemoved(eldest.getKey(), path, deleted);
                    }
                }
                // Entries that are not downloaded are dropped without touching any file.
                return true;
            }
        };
    }

    /**
     * Creates the entry on first touch; callers hold the lock, and creating the entry may evict
     * the eldest one.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null ? item.status : CacheItem.Status.NONE);
    }

    public void setStatus(String url, CacheItem.Status status) {
        // A null progress leaves the stored progress unchanged.
        update(url, null, status);
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        update(url, progress, status);
    }

    /**
     * The listener is told outside the lock, and only when the status really changes.
     */
    private void update(String url, Integer progress, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // obtain adds an entry even for a pure status change, so setStatus on an unknown URL
            // creates it and may evict another entry.
            CacheItem item = obtain(url);
            if (progress != null) {
                item.progress = progress;
            }
            changed = (item.status != status);
            item.status = status;
        }
        // The listener is read once into a local, so the null check and the call see the same
        // listener even if it is replaced meanwhile.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setItemFlag(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return (item != null && item.downloaded);
    }

    public synchronized int getProgress(String url) {
        CacheItem item = items.get(url);
        // -1 marks a missing entry, the same value fromJson uses when progress is absent.
        return (item != null ? item.progress : -1);
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        // items.get moves the entry to the end of the LRU order, even though only a copy is
        // returned.
        return (item != null ? new CacheItem(item) : CacheItem.emptyItem());
    }

    /**
     * The shared download directory: on external storage when it is mounted, else internal.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getContext();
        // getExternalFilesDir can return null even when storage reports available, so internal
        // files are the fallback.
        File base = (StorageUtil.isExternalStorageAvailable() ? context.getExternalFilesDir(null) : null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // Recomputed on every call, so the same stored name can resolve to external or internal
        // storage depending on the moment.
        return new File(base, "audio_cache").getPath();
    }

    /**
     * The file of a URL, or of a bare file name (as kept in CacheItem.fileName).
     */
    public synchronized String getFilePath(String key) {
        // items.get here also refreshes the entry's place in the LRU order.
        return filePath(key, items.get(key));
    }

    public String getTempPath(String url) {
        return getFilePath(url);
    }

    public synchronized void setTempPath(String url, String path) {
        // Only the file name is kept; the directory always comes from getDirectory, so a path
        // elsewhere is reduced to its last component.
        obtain(url).fileName = new File(path).getName();
    }

    public synchronized String getFallbackPath(String url) {
        File dir = new File(MivorioApplication.getContext().getFilesDir(), "audio_cache");
        // Takes the name filePath would use and places it under the internal files' audio_cache,
        // whichever directory getDirectory picks now.
        return new File(dir, new File(filePath(url, items.get(url))).getName()).getPath();
    }

    private String filePath(String key, CacheItem item) {
        String name;
        // Choice order: a stored file name first; then the key itself when it has no '/' or ':';
        // else a name built from the key's hash in hex and the guessed file name, with any
        // character other than letters, digits, '.', '_' or '-' turned into '_'.
        if (item != null && item.fileName != null && item.fileName.length() > 0) {
            name = item.fileName;
        } else if (key.indexOf('/') < 0 && key.indexOf(':') < 0) {
            name = key;
        } else {
            // The same URL gives the same name in every map
            name = (Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null))
                    .replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes the newer entries of other: its status and progress, its file name unless empty, and
     * downloaded if either says so. No listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies other's entries under other's lock, then applies them under this lock, so the two
        // locks are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                entries.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem item = items.get(e.getKey());
                if (item == null) {
                    // A new key goes in as other's copy and, past the threshold, evicts this map's
                    // eldest entry.
                    items.put(e.getKey(), from);
                } else {
                    // Status and progress always take other's values, even a progress of -1.
                    item.status = from.status;
                    item.progress = from.progress;
                    item.downloaded = item.downloaded || from.downloaded;
                    if (from.fileName != null && from.fileName.length() > 0) {
                        item.fileName = from.fileName;
                    }
                }
            }
        }
    }

    /**
     * The entries in LRU order, so the eviction order survives a save.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating the entry set does not reorder an access-ordered map, so saving leaves the LRU
        // order untouched.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("url", e.getKey());
            // JSONObject.put with a null value removes the key, and fromJson reads the missing
            // fileName back as the empty string.
            o.put("fileName", item.fileName);
            o.put("downloaded", item.downloaded);
            o.put("status", item.status.name());
            o.put("progress", item.progress);
            array.put(o);
        }
        JSONObject json = new JSONObject();
        json.put("version", 1);
        json.put("items", array);
        return json;
    }

    /**
     * No downloader survives a restart, so DOWNLOADING comes back as QUEUED.
     */
    static AudioCacheMap fromJson(JSONObject json, int threshold) throws JSONException {
        // Built with no removal listener, yet puts still evict past the threshold: a file of 5
        // items loaded at threshold 3 keeps the last 3, and the first two lose their downloaded
        // files silently.
        AudioCacheMap map = new AudioCacheMap(threshold, null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = o.optString("fileName", "");
            item.downloaded = o.optBoolean("downloaded", false);
            try {
                // optString gives "" for a missing status, which valueOf rejects, so the catch
                // covers both unknown and missing names.
                item.status = CacheItem.Status.valueOf(o.optString("status"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.progress = o.optInt("progress", -1);
            // getString throws JSONException when url is missing, which fails the whole load.
            map.items.put(o.getString("url"), item);
        }
        return map;
    }

    /**
     * Reads the cache file of that name in the app's private files; FileNotFoundException when
     * there is none.
     */
    static AudioCacheMap load(Context context, String fileName, int threshold) throws IOException {
        // A missing file throws FileNotFoundException here, which AudioCacheLoader reports as
        // FILE_NOT_FOUND.
        InputStream in = new FileInputStream(context.getFileStreamPath(fileName));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // UTF-8 matches the encoding save writes.
            return fromJson(new JSONObject(bytes.toString("UTF-8")), threshold);
        } catch (JSONException e) {
            // JSON errors become IOException, so callers handle a single type;
            // FileNotFoundException passes through as itself.
            throw new IOException(e.getMessage());
        } finally {
            in.close();
        }
    }

    /**
     * Writes to a temporary file and renames it, so a load never sees half a file.
     */
    void save(Context context, String fileName) throws IOException {
        byte[] data;
        try {
            data = toJson().toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        File file = context.getFileStreamPath(fileName);
        File tmp = context.getFileStreamPath(fileName + ".tmp");
        // openFileOutput takes a bare name, hence tmp.getName(); tmp and file share the private
        // files directory, so the rename stays on one file system.
        FileOutputStream out = context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // On failure the old file keeps its previous contents and the temp file is removed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
