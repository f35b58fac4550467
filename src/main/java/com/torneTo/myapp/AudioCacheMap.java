package com.torneTo.myapp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cache entries keyed by track uri, oldest first. Holding more than maxSize entries evicts the
 * oldest one and deletes its file. The map is used from the main thread and from background tasks,
 * so access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String key, String filePath, boolean isSuccessful);
    }

    /** Holds nothing: its size bound is zero. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;

    public volatile AudioCacheManager.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the entry is marked downloaded and names a file. */
    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    /** The entry itself, or the shared empty item when the key is not cached. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).state;
    }

    public String getDirectory() {
        return CacheEnvironment.getCacheDirectory().getPath();
    }

    /** The full path of the entry's file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        String name = getItem(key).filePath;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** Where the file is written while it downloads (see HttpDownloader). */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A name for the key's file that no entry uses and no file in the directory has: the last
     * segment of the uri (letters, digits, '.', '-' and '_'), prefixed with the key's hash, and
     * numbered when taken.
     */
    public synchronized String createFileName(String key) {
        String segment = key;
        int end = segment.length();
        int query = segment.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        segment = segment.substring(segment.lastIndexOf('/', end - 1) + 1, end)
                .replaceAll("[^A-Za-z0-9._-]", "");
        if (segment.length() == 0) {
            segment = "audio";
        }
        String base = String.format(Locale.US, "%08x_", key.hashCode());
        String extension = "";
        int dot = segment.lastIndexOf('.');
        if (dot > 0) {
            extension = segment.substring(dot);
            segment = segment.substring(0, dot);
        }
        String name = base + segment + extension;
        for (int n = 1; isNameTaken(name); n++) {
            name = base + segment + "_" + n + extension;
        }
        return name;
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.filePath)) {
                return true;
            }
        }
        File file = new File(getDirectory(), name);
        return file.exists() || new File(file.getPath() + ".tmp").exists();
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).filePath = fileName != null ? fileName : "";
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /** Tells the status listener when the status actually changes. */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        boolean changed = item.state != status;
        item.state = status;
        AudioCacheManager.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Takes in every entry of other; where both hold a key, other's entry wins. Entries new to
     * this map count as the newest.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        LinkedHashMap<String, CacheItem> incoming;
        synchronized (other) {
            incoming = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes every entry, oldest first. */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Adds the entries written by write; the size bound applies as they arrive. */
    public synchronized void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.filePath = in.readUTF();
            try {
                item.state = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache status in entry " + i);
            }
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            put(key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds or replaces an entry. Past maxSize the oldest entry is dropped and its file deleted,
     * which deleteCallback reports.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > Math.max(maxSize, 0)) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String name = eldest.getValue().filePath;
            File file = new File(getDirectory(), name);
            if (name.length() > 0 && file.exists()) {
                boolean ok = file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(eldest.getKey(), file.getPath(), ok);
                }
            }
        }
    }
}
