/*
 * Keeps the per-track cache state for the loader, saver and updater, with a cap on how many items
 * may hold a downloaded file. Every public method locks the map, and the item() helper creates
 * missing items, so setters on unknown keys add them. Setting an item cached, or merging in
 * another map, runs trim(), which evicts least recently used cached items, deletes their files and
 * tells both listeners. The access order of the LinkedHashMap is also the line order of the file,
 * so write() followed by read() restores the eviction order.
 */
package com.calvotro.edsheeran;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * Cache items by key, least recently used first. Loader, saver and updater share one file format:
 * a line per item, "key TAB path TAB size TAB status TAB cached", in that order of use.
 */
public class AudioCacheMap {

    /**
     * trim() passes the evicted item's key as parentKey and its file path as key.
     */
    public interface DeleteListener {
        void onDeleted(String parentKey, String key, boolean success);
    }

    /**
     * With maxCached 0, any setCached(k, true) on this map evicts at once: count 1 > 0, so the
     * file is deleted and the item set back to READY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called only when setStatus actually changes a status, including the READY reset done by
     * trim().
     */
    AudioCache.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxCached;
    /**
     * Access order is on, so every get or put, including the getters below and item(), moves the
     * entry to the end. Iteration therefore starts at the least recently used item.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxCached, DeleteListener deleteListener) {
        this.maxCached = maxCached;
        this.deleteListener = deleteListener;
    }

    /**
     * Missing keys get a new item with path "", size 0, status READY and cached false. Any setter
     * therefore creates the item it names.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * Only setting true can raise the cached count, so trimming is needed only then.
     */
    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
        if (cached) {
            trim();
        }
    }

    /**
     * An unknown key gives "", the same as a new item's path. Use contains() to tell the two
     * apart.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Unlike getPath, an unknown key gives null rather than a default.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : null;
    }

    /**
     * A brand-new item already starts READY, so setStatus(newKey, READY) creates it without
     * notifying the listener.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * The size is set first, so a status listener reading the item sees the new size.
     */
    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized String getFileName(String key) {
        return AudioCacheService.baseName(getPath(key));
    }

    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "audio").getAbsolutePath();
    }

    /**
     * The key's last segment, numbered ("a-1.mp3") while that file exists or an item holds it.
     */
    public synchronized String newPath(String key) {
        // Example: with name "a.mp3", dot is 1. If audio/a.mp3 exists, the loop tries a-1.mp3,
        // then a-2.mp3, and so on. A name without a dot, "a", becomes "a-1".
        String name = AudioCacheService.baseName(key);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            dot = name.length();
        }
        File file = new File(getCachePath(), name);
        // The condition is checked before n is used, so the unnumbered name is tried first. A path
        // already stored in an item counts as taken even if its file is not on disk yet.
        for (int n = 1; file.exists() || holdsPath(file.getPath()); n++) {
            file = new File(getCachePath(), name.substring(0, dot) + "-" + n + name.substring(dot));
        }
        return file.getPath();
    }

    /**
     * Exact string comparison over all items. Iterating values() does not change the access order.
     */
    private boolean holdsPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The other map's items are the newer ones: they replace items of the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock is held by the method and the other map's lock by this block, so the
        // other map cannot change during putAll. The merged items are inserted as the most
        // recently used.
        synchronized (other) {
            items.putAll(other.items);
        }
        // The merge can push the cached count past maxCached.
        trim();
    }

    /**
     * Past maxCached cached items, the least recently used one's file is deleted.
     */
    private void trim() {
        // Example: maxCached 2, with A, B and C cached and A least recently used. The count is 3,
        // so one pass evicts A. C, B and A are rescanned on each pass.
        int count = 0;
        for (CacheItem item : items.values()) {
            if (item.cached) {
                count++;
            }
        }
        // Each pass takes the first cached item in access order, which is the least recently used
        // one.
        for (; count > maxCached; count--) {
            CacheItem oldest = null;
            for (CacheItem item : items.values()) {
                if (item.cached) {
                    oldest = item;
                    break;
                }
            }
            oldest.cached = false;
            boolean success = new File(oldest.path).delete();
            // setStatus goes through item(), which is a get, so the evicted item moves to the most
            // recently used end. It stays in the map with its path.
            setStatus(oldest.key, CacheItem.Status.READY);
            if (deleteListener != null) {
                deleteListener.onDeleted(oldest.key, oldest.path, success);
            }
        }
    }

    /**
     * Adds to the current items: a line replaces an item with the same key, and later lines count
     * as more recently used. Each line needs five tab-separated fields that these parsers accept.
     * The -1 limit keeps trailing empty fields, so an empty path still reads as "".
     */
    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            CacheItem item = new CacheItem(fields[0]);
            item.path = fields[1];
            item.size = Integer.parseInt(fields[2]);
            item.status = CacheItem.Status.valueOf(fields[3]);
            item.cached = Boolean.parseBoolean(fields[4]);
            items.put(item.key, item);
        }
    }

    /**
     * Writes in access order, least recently used first, so read() rebuilds the same order. Keys
     * and paths must not contain tabs or newlines to read back. The writer is flushed but not
     * closed, leaving the stream to the caller.
     */
    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (CacheItem item : items.values()) {
            writer.write(item.key + "\t" + item.path + "\t" + item.size + "\t" + item.status + "\t" + item.cached + "\n");
        }
        writer.flush();
    }
}
