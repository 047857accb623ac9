/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the whole private file
 * into memory, parses the JSON into a map, and reports the outcome by a local broadcast whose
 * action ends in the result name. The stopped flag, set on the main thread in onDestroy, is
 * checked after the read, so a map parsed after the service was stopped is never registered.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap before it broadcasts LOADED; otherwise it broadcasts FILE_NOT_FOUND,
 * ERROR, or CANCELLED (the service was stopped before it registered the map). Each broadcast
 * carries FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads a file that AudioCacheSaver wrote; FileNotFoundException if there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // openFileInput throws FileNotFoundException when the file has never been written, and
        // onHandleIntent reports that as FILE_NOT_FOUND rather than ERROR.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies 8192-byte chunks until read returns -1. For example, a 20000-byte file takes
            // three reads, of 8192, 8192 and 3616 bytes.
            while ((n = in.read(buffer)) >= 0)
                bytes.write(buffer, 0, n);
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } finally {
            in.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // For example, a successful load sends the action ending in ".broadcast.LOADED".
        Intent broadcast = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(broadcast);
    }
}
