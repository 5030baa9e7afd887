/*
 * Keeps per-uri cache entries (status, downloaded flag, file name, value) in insertion order and
 * caps how many there are. When a put exceeds the size, the first-inserted entry is dropped and
 * its downloaded file is handed to a FileDeleteTask, whose result goes to the DeleteListener.
 * Public state methods lock the map, and status changes reach the StatusCallback after the lock is
 * released. Entries round-trip through toJson and readJson, which the cache workers use to save
 * and load files.
 */
package com.torvalin.djlilyalanwalker;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri, at most size of them; the oldest goes, with its file, when
 * one more is added. Files live in one directory on external storage.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean ok);
    }

    /**
     * With size 0 every put evicts at once, so EMPTY never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final LinkedHashMap<String, CacheItem> entries;
    private StatusCallback statusCallback;
    private DeleteListener deleteListener;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order, not access order: reading or updating an existing key does not make it
        // younger.
        entries = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with size 2: adding a third key makes size() 3, so the first-inserted
                // key is removed and its file deleted.
                if (size() <= size) {
                    return false;
                }
                // Runs before the map drops the entry, so getFilePath in deleteFile still finds
                // its file name.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            final String path = getFilePath(key);
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean ok) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, path, ok);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized void setStatusCallback(StatusCallback callback) {
        statusCallback = callback;
    }

    public synchronized void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Takes the other map's entries that this one lacks, and its downloaded files where this one
     * has none.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Copies field by field so the two maps never share a CacheItem; each put can evict this
        // map's eldest entries if the merge overflows its size.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                CacheItem mine = entries.get(entry.getKey());
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    CacheItem copy = new CacheItem();
                    copy.status = entry.getValue().status;
                    copy.downloaded = entry.getValue().downloaded;
                    copy.fileName = entry.getValue().fileName;
                    copy.value = entry.getValue().value;
                    entries.put(entry.getKey(), copy);
                }
            }
        }
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        // Missing or null keys give CacheItem.empty() rather than null, so callers read fields
        // without a null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Whether the entry's file has been downloaded.
     */
    public synchronized boolean isReady(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Creates the entry on first use; callers already hold the map's lock, and the put may evict
     * the eldest entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        StatusCallback callback;
        synchronized (this) {
            entry(key).status = status;
            callback = statusCallback;
        }
        // Called outside the lock, so the callback can call back into the map or take its time
        // without blocking other users.
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status of the entry shown at a list index; the map keeps no rows, so it is the
     * entry's status.
     */
    public void setItemStatusAt(String key, int index, CacheItem.Status status) {
        setItemStatus(key, status);
    }

    public synchronized void setItemFlag(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setEntryValue(String key, int value) {
        entry(key).value = value;
    }

    /**
     * The path of an entry's file; a bare file name (no entry) is taken as a file in the cache
     * directory.
     */
    public synchronized String getFilePath(String key) {
        if (key == null) {
            return "";
        }
        CacheItem item = entries.get(key);
        // Examples: an entry with file name a.mp3 gives <directory>/a.mp3. No entry and key
        // song.mp3 gives <directory>/song.mp3. No entry and a key with a slash, or an entry with
        // an empty name, gives an empty string.
        String name = item != null ? item.fileName : (key.indexOf('/') < 0 ? key : "");
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last path segment is kept, and getFilePath rebuilds the path under
        // getDirectory.
        entry(key).fileName = new File(path).getName();
    }

    /**
     * A new path in the cache directory for the uri's file, named after its last segment.
     */
    public String createFilePath(String key) {
        String name = AudioItem.getLocation(key);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvalin.djlilyalanwalker/files/audio_cache").getPath();
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("value", item.value));
        }
        return array;
    }

    synchronized void readJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // Status.valueOf throws IllegalArgumentException for an unknown name. Entries go in
            // array order, so an array longer than the size evicts its earliest entries as any put
            // would.
            item.status = CacheItem.Status.valueOf(json.getString("status"));
            item.downloaded = json.getBoolean("downloaded");
            item.fileName = json.getString("fileName");
            item.value = json.getInt("value");
            entries.put(json.getString("key"), item);
        }
    }
}
