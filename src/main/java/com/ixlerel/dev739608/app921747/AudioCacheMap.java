/*
 * Every access to the entries synchronizes on the LinkedHashMap. item() is the one path that adds
 * entries and enforces the capacity, while file deletion and listener calls happen after the lock
 * is released. Setters look up the live entry and change its fields outside the lock. load and
 * save convert the entries to and from a JSON array of objects with key, path, fileName,
 * downloaded, status and progress, and both stop early when their Cancelable is cancelled.
 */
package com.ixlerel.dev739608.app921747;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: entries keyed by track URI, in the order they were added, saved as a JSON file
 * in the app's files dir. Past its capacity the oldest entries are dropped and their downloaded
 * files deleted, which deleteListener is told of.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every new key evicts all older ones, because the entry just added is never
     * evicted; the map therefore holds at most one entry.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Checked only when a new key is added; changing an existing entry never evicts.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Called outside the lock, and only for evicted entries whose file existed.
     */
    MapDeleteListener deleteListener;
    /**
     * Called by setState only when the state actually changes.
     */
    ItemStatusListener statusListener;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The entry for key, added when missing; adding past the capacity evicts the oldest. */
    private CacheItem item(String key) {
        // Eviction walks from the oldest insertion, since get does not reorder a LinkedHashMap
        // built this way. For example, with capacity 2 holding a and b, adding c gives size 3, so
        // a is removed and b and c remain.
        CacheItem item;
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        synchronized (items) {
            item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                while (items.size() > capacity && oldest.hasNext()) {
                    Map.Entry<String, CacheItem> entry = oldest.next();
                    if (entry.getValue() != item) {
                        evicted.add(entry);
                        oldest.remove();
                    }
                }
            }
        }
        // Files are deleted after the lock is released, so disk work and listener calls do not
        // block other threads using the map.
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String path = entry.getValue().path;
            File file = new File(path);
            // Entries with an empty path, or whose file is already gone, are dropped without
            // telling the listener.
            if (path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(entry.getKey(), path, deleted);
                }
            }
        }
        return item;
    }

    private CacheItem find(String key) {
        synchronized (items) {
            // A null key gives null instead of being looked up.
            return key != null ? items.get(key) : null;
        }
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String key) {
        // Never returns null, so getStatus, getPath and getFileName can read fields directly even
        // for unknown keys.
        CacheItem item = find(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.State getStatus(String key) {
        return getItem(key).status;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public boolean isDownloading(String key) {
        CacheItem.State state = getStatus(key);
        // A queued download counts as downloading too.
        return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
    }

    public void setPath(String key, String path) {
        // Creates the entry if it is missing, which can evict older entries.
        CacheItem item = item(key);
        item.path = path;
        // The file name is the path's last component; for example ".../audio_cache/12_b.mp3" gives
        // "12_b.mp3".
        item.fileName = new File(path).getName();
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setState(String key, CacheItem.State state) {
        CacheItem item = item(key);
        // Setting the same state again sends no notification, so repeated updates stay quiet.
        if (item.status != state) {
            item.status = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setProgressAndState(String key, int progress, CacheItem.State state) {
        // Progress is set first, so a listener reacting to the state change already sees the new
        // progress.
        setProgress(key, progress);
        setState(key, state);
    }

    /** The folder downloaded tracks are kept in. */
    public String getDirectory() {
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A path in the cache folder that no earlier download used, named after the track's file. */
    public String newFilePath(String key) {
        // The name is guessed from the URL. The stamp starts at the current millisecond and rises
        // until no file of that name exists; for example, if "1000_b.mp3" is taken, the result is
        // "1001_b.mp3". The folder itself is not created here.
        String name = URLUtil.guessFileName(key, null, null);
        File file;
        long stamp = System.currentTimeMillis();
        do {
            file = new File(getDirectory(), (stamp++) + "_" + name);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /** Takes over every entry of other; its entries win over this map's. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other.items) {
            // Entries are copied under other's lock and applied without it, so the two maps' locks
            // are never held together and two maps merging into each other cannot deadlock.
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem from = entry.getValue();
            // Goes through item(), so keys new to this map are appended in other's order and count
            // toward the capacity, possibly evicting older entries here.
            CacheItem item = item(entry.getKey());
            item.path = from.path;
            item.fileName = from.fileName;
            item.downloaded = from.downloaded;
            item.status = from.status;
            item.progress = from.progress;
        }
    }

    /** Replaces the entries with those of the file; a missing file throws FileNotFoundException. */
    public void load(Context context, String file, Cancelable task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file makes openFileInput throw FileNotFoundException, which AudioCacheLoader
        // reports as its own outcome.
        try (InputStream in = context.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Cancellation is checked between 8 KB reads; a cancelled read returns before the
            // entries are touched.
            while ((read = in.read(buffer)) != -1 && !task.isCancelled()) {
                bytes.write(buffer, 0, read);
            }
        }
        if (task.isCancelled()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            synchronized (items) {
                // The entries are cleared only after the whole text parses as an array. A bad
                // entry found later leaves the entries read up to that point.
                items.clear();
            }
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Each entry is added through item(), so a file with more entries than the
                // capacity keeps only the last ones and deletes the downloaded files of those
                // dropped. For example, at capacity 2, a file holding a, b and c leaves b and c.
                CacheItem item = item(entry.getString("key"));
                item.path = entry.optString("path");
                item.fileName = entry.optString("fileName");
                item.downloaded = entry.optBoolean("downloaded");
                // A missing status becomes NONE. An unknown name throws IllegalArgumentException,
                // which is rethrown as IOException below.
                item.status = CacheItem.State.valueOf(entry.optString("status", CacheItem.State.NONE.name()));
                item.progress = entry.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + file, e);
        }
    }

    public void save(Context context, String file, Cancelable task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock, but the file is written after the lock is
            // released.
            synchronized (items) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                            .put("fileName", item.fileName).put("downloaded", item.downloaded)
                            .put("status", item.status.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Cancellation is checked only once, before writing; once the write has started, it always
        // finishes.
        if (task.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
