/*
 * Saves an in-memory cache map as JSON in app-private storage, on IntentService's worker thread
 * one request at a time. onStartCommand moves the service to the foreground on every start, before
 * the request is queued; onHandleIntent then looks up the map, writes it and reports by local
 * broadcast. AudioCacheUpdater shares the static startForeground and write helpers.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to the app's private
 * file of that name, and broadcasts SAVED, CANCELLED (the service was stopped before it wrote) or
 * ERROR, each with FILENAME. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id 2, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the notification that a service started with startForegroundService owes, on the
     * "audio_cache" channel, which is made here if it does not exist yet (as AudioCacheService makes
     * it).
     */
    static void startForeground(Service service, int id) {
        // Channels exist only from Android O on; on older releases NotificationCompat ignores the
        // channel id. Creating a channel that already exists does not reset settings the user has
        // changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        // Must run soon after startForegroundService, or the system treats the service as having
        // failed to start.
        service.startForeground(id, notification);
    }

    /** Writes the map to the app's private file. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The whole JSON is encoded before the file is opened, so a JSONException leaves the
        // existing file untouched.
        byte[] bytes = map.toJson().getBytes("UTF-8");
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start request, before super queues the intent, so the notification is up
        // however quickly the work follows.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result when no map is registered under the name or when the write
        // throws.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
