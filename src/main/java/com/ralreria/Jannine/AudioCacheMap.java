package com.ralreria.Jannine;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's index, keyed by uri. It is read from the main thread, the screens' sync
 * tasks and the cache helper services, so its entries live in a concurrent map. Downloaded files
 * lie in one directory on external storage.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoval(String key, String path, boolean deleted);
    }

    /**
     * A shared map with no removal listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** The cache file the screens make active, which keeps the downloads and positions. */
    private static final String SHARED_FILE = "audio_cache.dat";

    public RemovalListener removalListener;
    public AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /** The map of the shared cache file, or null while no screen has made it active. */
    static AudioCacheMap active() {
        return AudioCacheService.getCache(SHARED_FILE);
    }

    /** The path of the uri's downloaded file, or null when there is none on disk. */
    String getDownloadedPath(String key) {
        // The downloaded flag alone is not enough, because the file may have been removed from
        // disk since. Null then means the caller has to stream the uri.
        return isDownloaded(key) && new File(getPath(key)).exists() ? getPath(key) : null;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Never returns null. An unknown or null key gets the item from CacheItem.empty(), so
        // callers can read its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates the entry on first write, so the setters never see null. The key must be non-null,
     * because ConcurrentHashMap rejects null keys.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ralreria.Jannine/files/audio_cache").getAbsolutePath();
    }

    /**
     * A file name for the uri's download that no other uri gets: its last path segment, made safe,
     * with the uri's hash before the extension.
     */
    public String createFileName(String uri) {
        // With no slash, lastIndexOf gives -1, so the whole uri becomes the name.
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // This is > 0 rather than >= 0, so a name that only starts with a dot, such as ".ogg",
        // gets the hash at its end.
        int dot = name.lastIndexOf('.');
        String hash = Integer.toHexString(uri.hashCode());
        return dot > 0 ? name.substring(0, dot) + "_" + hash + name.substring(dot)
                : name + "_" + hash;
    }

    /**
     * The path of a uri's file, or of a file name that no entry is keyed by.
     */
    public String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // With no entry or no recorded file name, the key itself is taken as the file name.
        String name = (item != null && item.fileName != null) ? item.fileName : key;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).loaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            entry(key).loaded = downloaded;
        }
    }

    public void setFileName(String key, String fileName) {
        if (key != null) {
            entry(key).fileName = fileName;
        }
    }

    public void setProgress(String key, int progress) {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (key == null) {
            return;
        }
        CacheItem item = entry(key);
        // The listener hears only real changes, so setting the same status twice notifies it once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes in the other map's entries; on a uri both hold, the other map's entry wins, except that
     * one not downloaded only passes its play position to a downloaded one, which keeps its file
     * and status. When both downloaded it under different names, the file of the entry that loses
     * is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // A downloaded entry is not replaced by one that is not downloaded. Only its play
            // position is taken.
            if (mine != null && mine.loaded && !e.getValue().loaded) {
                mine.progress = e.getValue().progress;
                continue;
            }
            // The entry is replaced first, so the index already points at the winner's file while
            // the loser's file is deleted.
            items.put(e.getKey(), e.getValue());
            // A shared file name means both entries use one file, so nothing is deleted.
            if (mine != null && mine.loaded && mine.fileName != null
                    && !mine.fileName.equals(e.getValue().fileName)) {
                File file = new File(getDirectory(), mine.fileName);
                boolean deleted = file.delete();
                if (removalListener != null) {
                    // The listener is told even when the delete fails, with deleted false.
                    removalListener.onRemoval(e.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so it is called until the buffer is full or
            // the stream ends.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            JSONArray entries = new JSONObject(new String(data, StandardCharsets.UTF_8))
                    .getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject o = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                // A missing fileName stays null, so getPath falls back to the key.
                item.fileName = o.optString("fileName", null);
                item.loaded = o.optBoolean("loaded");
                // A missing status reads as NONE. An unknown name makes valueOf throw
                // IllegalArgumentException, which is reported like malformed JSON.
                item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "NONE"));
                item.progress = o.optInt("progress");
                // getString throws when "key" is missing, so one entry without a key fails the
                // whole read.
                map.items.put(o.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache index: " + file, e);
        }
    }

    void write(File file) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // JSONObject.put with a null value removes the name, so a null fileName is left
                // out and read gives null back.
                entries.put(new JSONObject().put("key", e.getKey()).put("fileName", item.fileName)
                        .put("loaded", item.loaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
            // The index is written to a ".tmp" sibling and then renamed over the file, so it is
            // never replaced by a half-written one.
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("entries", entries).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
