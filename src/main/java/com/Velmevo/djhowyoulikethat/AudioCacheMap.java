package com.Velmevo.djhowyoulikethat;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The audio cache: track URL -> CacheItem. Past its capacity the least recently used item is
 * dropped and its file deleted. Synchronized, since the saver and updater threads use it too.
 */
public class AudioCacheMap {

    /**
     * Stands for no map; AudioCacheService replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Added to a file's path for the file a download writes until it is complete.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Told when an item dropped past the capacity had a file, and whether that file is gone.
     */
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Items items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new Items(capacity);
    }

    /**
     * Kept in access order, so the eldest entry is the least recently used one.
     */
    private class Items extends LinkedHashMap<String, CacheItem> {
        private final int capacity;

        Items(int capacity) {
            // The true flag gives access order: get() and put() move a key to the end, so reads
            // such as getItem and isCached also count as use.
            super(16, 0.75f, true);
            this.capacity = capacity;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after each put and drops at most one entry. With a capacity of 3, putting
            // a fourth key drops the least recently used one.
            if (size() <= capacity) {
                return false;
            }
            String path = eldest.getValue().filePath;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as deleted. Only filePath is removed, not its
                // TEMP_SUFFIX file.
                boolean deleted = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    }

    private static CacheItem copy(CacheItem item) {
        return new CacheItem(item.value, item.status, item.flag, item.filePath);
    }

    /**
     * The item of key, made (and so tracked) when missing.
     */
    private CacheItem item(String key) {
        // Every setter goes through here, so setting anything on an untracked key starts tracking
        // it and may push out the eldest item and its file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    public void setValueAndStatus(String key, int value, CacheItem.CacheStatus status) {
        // Value and status are set under two separate locks, so a reader in between can see the
        // new value with the old status.
        synchronized (this) {
            item(key).value = value;
        }
        setStatus(key, status);
    }

    /**
     * The status listener is told outside the lock, and only when the status really changes.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.status;
            item.status = status;
        }
        // The field is read once, so clearing it from another thread between the check and the
        // call cannot cause a NullPointerException.
        AudioCacheApi.StatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        // Through getItem, so an untracked key gives READY.
        return getItem(key).status;
    }

    /**
     * A copy of the item, or CacheItem.empty() for a key not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // It is a copy, so a caller cannot change the map through it.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Tracked, flagged as downloaded and with a path.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag && item.filePath != null && item.filePath.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An empty string, never null, when the key is untracked or has no path.
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public synchronized String getTempPath(String key) {
        String filePath = getFilePath(key);
        // For example, ".../a.mp3" gives ".../a.mp3.part", and no path gives "".
        return filePath.length() > 0 ? filePath + TEMP_SUFFIX : "";
    }

    /**
     * The app's external cache folder, the one Context.getExternalCacheDir names.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.Velmevo.djhowyoulikethat/cache/";
    }

    /**
     * A path in getDirectory() named from the URL's last path segment that no file and no other
     * item takes yet; "-1", "-2", ... go before the extension until one is free.
     */
    public synchronized String newFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // For a URL ending in "/My Song.mp3", the name becomes "My_Song.mp3", and a second such
        // track gets "My_Song-1.mp3".
        name = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name becomes "audio". A name such as ".ogg" becomes "audio.ogg", so no hidden
        // file is made.
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        // Checking dot > 0 means a leading dot is never taken as the start of an extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = getDirectory() + name;
        for (int i = 1; isTaken(key, path); i++) {
            path = getDirectory() + base + "-" + i + extension;
        }
        return path;
    }

    private boolean isTaken(String key, String path) {
        // The temporary file counts too, so a new path cannot collide with a download still in
        // progress.
        if (new File(path).exists() || new File(path + TEMP_SUFFIX).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // This key's own item is ignored, so a path it already holds is not counted as taken
            // by it. The key may be null, hence Objects.equals.
            if (!Objects.equals(entry.getKey(), key) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds copies of other's items; where both have a key, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // The two maps are never locked at once, so two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> added = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                added.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            // The items go in in other's order, so other's least recently used item is added
            // first. Past the capacity, the eldest items are dropped and their files deleted.
            items.putAll(added);
        }
    }

    /**
     * Writes the items, least recently used first, to the app-private file filename (through a
     * temporary file, so a reader never sees half of it).
     */
    public synchronized void write(Context context, String filename) throws IOException {
        String tempName = filename + TEMP_SUFFIX;
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
            // The layout is a count, then per item: key, value, status name, flag, and path, with
            // "" for a null path. read() must follow the same order.
            out.writeInt(items.size());
            // Iterating entrySet does not count as access, so writing leaves the order unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeInt(item.value);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.flag);
                out.writeUTF(item.filePath != null ? item.filePath : "");
            }
        }
        // A failed rename leaves the old file as it was.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Reads a map written by write(); a missing file throws FileNotFoundException. The map has no
     * listeners yet.
     */
    public static AudioCacheMap read(Context context, String filename, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A truncated file ends in an EOFException, which is an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                // Java evaluates arguments left to right, so the reads here run in the order
                // write() used. A null path comes back as "".
                map.items.put(key, new CacheItem(in.readInt(), CacheItem.CacheStatus.valueOf(in.readUTF()),
                        in.readBoolean(), in.readUTF()));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + filename, e);
        }
        return map;
    }
}
