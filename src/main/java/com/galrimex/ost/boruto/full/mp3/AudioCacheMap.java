package com.galrimex.ost.boruto.full.mp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The offline cache of one playlist: track URL to CacheItem. It travels to the saver and back from
 * the loader as a Parcelable and is stored in the playlist's cache file. The listener is neither
 * parcelled nor stored. The screens' cache tasks call in from a worker thread, so the entries are
 * guarded by the map's lock; the listener is called outside it.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /** Sentinel compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * read rejects every other value. If the write layout changes, this must change too, and older
     * files then load as ERROR.
     */
    private static final int FILE_VERSION = 1;

    /** The folder below the app's directory on external storage that keeps the downloads. */
    private static final String CACHE_FOLDER = "Android/data/com.galrimex.ost.boruto.full.mp3/files/AudioCache";

    /**
     * Insertion order is kept, so write and writeToParcel emit entries in first-added order and
     * read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized boolean contains(String uri) {
        // True for any entry in the map, whether or not it has been downloaded.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // For a missing uri, the empty item is not put in the map, so setting fields on it changes
        // nothing here.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filePath : "";
    }

    /** The app's own folder on external storage; the map is made before any Context exists. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    @Override
    public synchronized String getPartialPath(String uri) {
        // getFilePath takes the same lock again; Java monitors are reentrant.
        String path = getFilePath(uri);
        // "/d/abc" becomes "/d/abc.part". An unknown uri gives "" and not ".part".
        return path.length() > 0 ? partialPath(path) : "";
    }

    /** The download goes to this path and is renamed to the file path when it completes. */
    static String partialPath(String filePath) {
        return filePath + ".part";
    }

    /** A new random name in the cache folder, so a new download never meets an older file. */
    @Override
    public String generatePath(String uri) {
        return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
    }

    @Override
    public synchronized void setProgress(String uri, int percent) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = percent;
        }
    }

    @Override
    public void setItemStatus(String uri, int percent, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = percent;
            changed = item.state != status;
            item.state = status;
        }
        if (changed) {
            notifyListener(uri, status);
        }
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            changed = item.state != status;
            item.state = status;
        }
        if (changed) {
            notifyListener(uri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.filePath = path;
        }
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean value) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.downloaded = value;
        }
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Callers must hold the map's lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyListener(String uri, CacheItem.CacheState status) {
        CacheListener current;
        synchronized (this) {
            // Read under the lock because setListener writes under it. A listener replaced just
            // after this read can still get this one call.
            current = listener;
        }
        if (current != null) {
            current.onStatusChange(uri, status);
        }
    }

    /** Writes the entries to a cache file. */
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: version, count, then per entry the uri, downloaded, state name, file path and
        // progress. read must follow the same order.
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            // The state is stored by enum name, so renaming a CacheState constant stops older
            // files from being read.
            out.writeUTF(item.state.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /** Reads a map written by write. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        // A fresh map with no listener; the caller must set one.
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = CacheItem.empty();
            String uri = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            // If a uri repeats, the later values win, but the entry keeps its first position.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The parcel has no version number. createFromParcel must read the fields in exactly this
        // order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The boolean is written as 1 or 0; on reading, any nonzero value counts as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = CacheItem.empty();
                String uri = source.readString();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.filePath = source.readString();
                item.progress = source.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
