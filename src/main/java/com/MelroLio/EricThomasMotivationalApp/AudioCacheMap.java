package com.MelroLio.EricThomasMotivationalApp;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by audio URL. The downloaded files themselves live in
 * the cache folder on external storage; an item keeps only its file's name there. Written to and
 * read from the cache file as JSON.
 */
public class AudioCacheMap {

    /** Placeholder map; compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface CacheDeleteListener {
        void onDelete(String fromUri, String toPath, boolean result);
    }

    AudioCacheStatusListener statusListener;

    CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock. The item is created on first use, so every setter makes its key
     * tracked.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public void setState(String key, CacheItem.CacheItemState state) {
        boolean changed;
        // Only the item update is locked. The listener is called after the lock is released.
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        // Read once into a local, so the field may change between the null check and the call. The
        // listener is called only when the state really changed.
        AudioCacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheItemState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheItemState.NONE;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** A copy of the item, or an empty item when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy, so callers cannot change the map's item without the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 means no stored position; readFrom uses the same default.
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Two locked steps, not one. The state listener fires after the progress is already stored.
     */
    public void setProgressState(String key, int progress, CacheItem.CacheItemState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public String getCacheDir() {
        // The folder is named after this class's package, e.g.
        // <external>/Android/data/<package>/cache.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getAbsolutePath();
    }

    /**
     * The full path of a tracked key's file. An untracked name is taken as a file name in the
     * cache folder (the screens pass an item's filename). Empty when there is no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filename : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), name).getAbsolutePath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last name of the path is kept. getFilePath always joins it with getCacheDir.
        obtain(key).filename = new File(path).getName();
    }

    /**
     * A path in the cache folder for the key's file, named after the last part of the URL, that
     * neither exists nor belongs to another item.
     */
    public synchronized String createFilePath(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            // A URL ending in '/' leaves no name, so a fixed one is used.
            name = "audio";
        }
        String candidate = name;
        // Tries name, then 1_name, 2_name, and so on. The key's own stored file name does not
        // count as taken, but any file on disk does.
        for (int i = 1; new File(getCacheDir(), candidate).exists() || isFileNameTaken(key, candidate); i++) {
            candidate = i + "_" + name;
        }
        return new File(getCacheDir(), candidate).getAbsolutePath();
    }

    /**
     * Linear in the number of items. Callers hold this map's lock.
     */
    private boolean isFileNameTaken(String key, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().filename)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the other map's items into this one; where both hold a key, the other's wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        // Copies under the other map's lock, then puts under this one. Both locks are never held
        // at once, so merging two maps in both directions cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Keys held only by this map stay.
            items.putAll(copies);
        }
    }

    /**
     * Writes filename, cached, state and progress; readFrom reads the same names. A null filename
     * is left out, and reads back as an empty name.
     */
    synchronized void writeTo(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("filename", item.filename);
            itemJson.put("cached", item.cached);
            itemJson.put("state", item.state.name());
            itemJson.put("progress", item.progress);
            json.put(entry.getKey(), itemJson);
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    synchronized void readFrom(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        // Entries are added to what the map already holds. Where a key is in both, the file's item
        // replaces the held one.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject itemJson = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.filename = itemJson.optString("filename");
            item.cached = itemJson.optBoolean("cached");
            // A state name unknown to CacheItemState throws, and the whole read fails.
            item.state = CacheItem.CacheItemState.valueOf(itemJson.optString("state", "NONE"));
            // A missing progress reads as -1, meaning no stored position.
            item.progress = itemJson.optInt("progress", -1);
            items.put(key, item);
        }
    }
}
