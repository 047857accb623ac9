/*
 * Marks one track as downloaded in a named cache file, off the main thread. It uses the map
 * already in memory for that file if there is one, else reads the file, else starts an empty map.
 * It then sets the track's path, flag and status and writes the whole map back. Like
 * AudioCacheSaver, it moves to the foreground on each start and reports by local broadcast.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records in the cache file AUDIO_CACHE_FILENAME, which is not the service's current
 * one, that KEY is downloaded at PATH, and saves that file. It broadcasts SAVED (with KEY, PATH and
 * the AUTOPLAY and AUTOPLAY_INTENT it was given), CANCELLED (the service was stopped before it
 * saved) or ERROR, each with KEY. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Kept apart from AudioCacheSaver's id 1 so that both notifications can be shown.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean stopped;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PATH");

        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                // A map held in memory for that file is updated too, so a later save of it keeps this.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // No file yet means no track has been recorded, so a fresh map without a
                        // delete listener is started.
                        map = new AudioCacheMap(null);
                    }
                }
                // setPath must come before setFlag, because a changed path clears the flag and
                // setFlag then sets it again. A different earlier path also has its old file
                // deleted.
                map.setPath(key, path);
                map.setFlag(key, true);
                // On the in-memory map this may notify its status listener, here on the worker
                // thread.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.KEY", key);
        // Only a saved result carries the path and the autoplay data, so listeners for ERROR or
        // CANCELLED get just the key.
        if ("SAVED".equals(result)) {
            broadcast.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PATH", path);
            broadcast.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra for the generic
            // getParcelableExtra result. A missing extra is passed on as null.
            broadcast.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT"));
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
