/*
 * Keeps one mutable Entry per track key in a HashMap and offers small synchronized reads and
 * writes over it; a missing key reads as the defaults, while any setter creates its entry. Path
 * changes and merges hand the old file to a FileDeleteTask and report the outcome through
 * deleteListener, and real status changes go to statusListener. The map turns into a flat JSON
 * object and back, which AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps a track's uri to what the cache holds for it: the path of its file, its status, whether the
 * file is downloaded, and its playback progress. The service changes it on the main thread while
 * the saver and the activity's sync task read it on others, so every access holds the map's lock;
 * the listeners are called outside it.
 */
public class AudioCacheMap {

    /** Reports the files that the map deletes itself, such as the old file of a replaced path. */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Stands for "no map"; nothing is ever put in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The app's folder on external storage, which the app may write without a permission. */
    private static final String FOLDER = "Android/data/com.mivorio.TaylorSwiftAllSongs.insurance/files/audio_cache";

    /**
     * Both listeners are volatile because they are read outside the lock, from whichever thread
     * calls a setter or finishes a delete.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheController.StatusListener statusListener;

    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * A new Entry has an empty path, status NONE, no cached flag and progress 0, which is also
     * what the getters report for an unknown key.
     */
    private static final class Entry {
        String path = "";
        CacheItem.Status status = CacheItem.Status.NONE;
        boolean cached;
        int progress;
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the entry on first use. Callers must hold the lock, except fromJson, whose map is
     * not yet visible to any other thread.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    public synchronized boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        Entry entry = entries.get(key);
        // Reads go through entries.get rather than entry(), so asking about an unknown track never
        // adds one.
        return entry != null ? entry.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            Entry entry = entry(key);
            old = entry.status;
            entry.status = status;
        }
        AudioCacheController.StatusListener listener = this.statusListener;
        // The listener runs only for a real change, so setting DOWNLOADED over DOWNLOADED is
        // silent, and it runs after the lock is released.
        if (old != status && listener != null)
            listener.onStatusChanged(key, status);
    }

    /** Sets whether the track's file is downloaded. */
    public synchronized void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.cached;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** The path of the track's file, or empty text. */
    public synchronized String getPath(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.path : "";
    }

    /**
     * A new path is not downloaded yet, so the flag is cleared; the file at the old path is deleted.
     */
    public void setPath(String key, String path) {
        String old;
        synchronized (this) {
            Entry entry = entry(key);
            old = entry.path;
            // Setting the same path again keeps the flag, so repeating setPath on a downloaded
            // track does not mark it as missing.
            if (!old.equals(path)) {
                entry.path = path;
                entry.cached = false;
            }
        }
        // Deletion starts after the lock is released; deleteReplaced returns at once when the path
        // did not change.
        deleteReplaced(key, old, path);
    }

    private void deleteReplaced(final String key, final String oldPath, String newPath) {
        // A replaced path whose file is not on disk, such as one never downloaded, starts no
        // delete and reports nothing.
        if (oldPath.equals(newPath) || !new File(oldPath).exists())
            return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                // The listener is read when the delete finishes, so a listener set after the
                // delete began still hears of it.
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (listener != null)
                    listener.onDeleteResult(key, oldPath, deleted);
            }
        }).execute(oldPath);
    }

    /** A new path in the cache folder for a file fetched from uri; no file is there yet. */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        // Characters other than letters, digits, underscore, dot and dash become underscores, so
        // "my song?.mp3" becomes "my_song_.mp3".
        name = name.replaceAll("[^\\w.-]", "_");
        long stamp = System.currentTimeMillis();
        File file;
        do {
            // The millisecond stamp keeps names apart. If "1000_a.mp3" is taken, the loop tries
            // "1001_a.mp3" and so on until it finds a free name.
            file = new File(getDirectory(), stamp++ + "_" + name);
        } while (file.exists());
        return file.getPath();
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        // Built on each call from the external storage root rather than stored.
        return new File(Environment.getExternalStorageDirectory(), FOLDER).getPath();
    }

    /**
     * Returns a new CacheItem built from the entry's values at this moment.
     */
    public synchronized CacheItem getCacheItem(String key) {
        Entry entry = entries.get(key);
        if (entry == null)
            return new CacheItem(key, false, CacheItem.Status.NONE);
        return new CacheItem(key, entry.cached, entry.status);
    }

    /**
     * The other map's entries join this one. For a track both hold, the other's status and progress
     * win, and so do its path and flag if it has a path (the file of the replaced path is deleted).
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies the other map's entries under that map's lock first, then updates this map one
        // entry at a time under its own lock. The two locks are therefore never held together, so
        // two maps merging in opposite directions cannot deadlock.
        Map<String, Entry> from = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                Entry copy = new Entry();
                copy.path = e.getValue().path;
                copy.status = e.getValue().status;
                copy.cached = e.getValue().cached;
                copy.progress = e.getValue().progress;
                from.put(e.getKey(), copy);
            }
        }
        for (Map.Entry<String, Entry> e : from.entrySet()) {
            Entry source = e.getValue();
            String old;
            synchronized (this) {
                Entry entry = entry(e.getKey());
                old = entry.path;
                entry.status = source.status;
                entry.progress = source.progress;
                // An empty source path means the other map knows no file for the track. This map's
                // path and flag are then kept, so a status-only entry never wipes the record of a
                // downloaded file.
                if (source.path.length() > 0) {
                    entry.path = source.path;
                    entry.cached = source.cached;
                }
            }
            if (source.path.length() > 0)
                deleteReplaced(e.getKey(), old, source.path);
        }
    }

    /** The saved form: a JSON object from each uri to its entry. */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("path", e.getValue().path);
            item.put("status", e.getValue().status.name());
            item.put("cached", e.getValue().cached);
            item.put("progress", e.getValue().progress);
            json.put(e.getKey(), item);
        }
        return json.toString();
    }

    /**
     * A missing field or a value of the wrong type throws JSONException, and a status name that is
     * not a constant makes valueOf throw IllegalArgumentException. The resulting map has no
     * listeners.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject item = json.getJSONObject(key);
            Entry entry = map.entry(key);
            entry.path = item.getString("path");
            entry.status = CacheItem.Status.valueOf(item.getString("status"));
            entry.cached = item.getBoolean("cached");
            entry.progress = item.getInt("progress");
        }
        return map;
    }
}
