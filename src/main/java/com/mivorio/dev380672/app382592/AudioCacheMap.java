/*
 * Holds the audio cache's records in memory and moves them to and from a binary file. The setters
 * create a record on first use through obtain; the getters return an empty record for unknown uris
 * instead of null. Because the backing LinkedHashMap is in access order, every get or put counts
 * as a use. Each put may evict the least recently used record once size passes capacity,
 * scheduling a FileDeleteTask for it if it was downloaded. Methods lock on the map itself, and
 * status callbacks run outside that lock.
 */
package com.mivorio.dev380672.app382592;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache records, one CacheItem per track uri, kept in least recently used order. Past
 * its capacity the oldest record is dropped and its downloaded file deleted, which deleteCallback
 * hears about. statusListener hears every change of a record's state.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleteResult(String key, String filepath, boolean success);
    }

    /**
     * With capacity 0 every record added is evicted at once, so this map never keeps one.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheInterface.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // 16 and 0.75 are the usual initial size and load factor; true selects access order.
        // Example with capacity 2: put a, put b, get a, put c leaves a and c, and b is dropped.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    // Only downloaded records own a file to delete; its path is rebuilt from the
                    // record's file name.
                    deleteFile(eldest.getKey(), getPath(eldest.getValue().fileName));
                }
                return true;
            }
        };
    }

    /**
     * The delete runs as a task and reports later through the callback, with key and path captured
     * here.
     */
    private void deleteFile(final String key, final String filepath) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(key, filepath, success);
                }
            }
        }).execute(filepath);
    }

    /**
     * Creating on lookup lets every setter take any uri; the put may evict some other record.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // A repeated state returns early, so the listener hears only real changes.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // Called after the lock is released, so a slow listener does not hold other threads out of
        // the map.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    synchronized void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * setSize and setStatus lock separately, so another thread may see the new size a moment
     * before the new state.
     */
    void setInfo(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setStatus(key, state);
    }

    synchronized void setPath(String key, String filepath) {
        // Only the last name part is kept, e.g. .../cache/audio/1a2b_x.mp3 stores 1a2b_x.mp3.
        // getFilePath later places it under getDirectory().
        obtain(key).fileName = new File(filepath).getName();
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown uris get the empty record rather than null, so callers can read its fields
        // directly.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    synchronized String getItemName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The full path of a track's file, by the track's uri or by the file name its record holds.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Without a record the key itself is taken as the file name; an empty name gives an empty
        // path.
        return getPath(item != null ? item.fileName : key);
    }

    private String getPath(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    String getDirectory() {
        return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    /**
     * A path in the cache directory named after the uri's file name, prefixed with the uri's hash
     * so tracks of the same name on different servers do not meet.
     */
    String createFilePath(String url) {
        // Example: a uri whose hashCode is 0x1a2b and that ends in /song.mp3 gives
        // 00001a2b_song.mp3. A negative hash prints as its 32-bit two's-complement hex.
        String fileName = String.format(Locale.US, "%08x_%s", url.hashCode(), URLUtil.guessFileName(url, null, null));
        return getPath(fileName);
    }

    /**
     * Takes every record of other, replacing this map's record of the same track.
     */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Other's entries are copied under its lock, then put under this map's lock, so the two
        // locks are never held together. The CacheItem objects are shared, not copied, and each
        // put can evict.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The file format: the record count, then per record the uri, the file name, the state's
     * name, the downloaded flag and the size.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.size);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // A zero or negative count reads nothing. Records are put in file order, so a file with
        // more than capacity evicts its earliest records as reading goes on.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            // A state name the enum lacks throws IllegalArgumentException from valueOf.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.size = in.readInt();
            items.put(key, item);
        }
    }
}
