/*
 * Keeps an in-memory cache map of downloaded audio files and coordinates the worker services that
 * download, load, save and update it, then reports every outcome as a local broadcast. Requests
 * arrive through onStartCommand actions or through the controller methods. The download path goes
 * from download, to a FileDownloader start, to FileDownloaderReceiver, and then either updates the
 * current map or hands the result to AudioCacheUpdater when the map it was tagged with is no
 * longer current. Loads and saves go out to AudioCacheLoader and AudioCacheSaver, and their
 * replies come back to the matching receivers, which check them against loadingFile and
 * savingFile. A download counter and a pending set keep the service in the foreground, and when
 * the last download ends the map is saved if it changed since the last save.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements
        AudioCacheController {
    /**
     * Static registry from cache filename to map, shared by every instance and created on the
     * first put. It is a ConcurrentHashMap, so each single get, put or remove is atomic. A map
     * stays registered after the service is destroyed.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * External status listener; statusListener forwards each status change to it when it is set.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Name of the cache file whose map is in cache; it starts as "". download tags each request
     * with it, so results can be matched later even if the current file has changed.
     */
    String currentFile = "";

    /**
     * Registers a map under a filename, or removes the entry when cacheMap is null. A null or
     * empty filename is ignored. For example, putCacheMap("a", null) removes "a", and
     * putCacheMap("", map) does nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheMaps != null) {
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has ever been put, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;

        if (cacheMaps != null)
            return cacheMaps.get(filename);

        return null;
    }

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences
     * under "notfound_" plus the filename. A name that was never marked, or an empty name, yields
     * false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + filename, false);
        }

        return false;
    }

    /**
     * Records that a cache file is gone. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Wall-clock time of the last status change or load, compared with lastSaveTime to tell
     * whether the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED, so a save that is cancelled or fails leaves the map
     * dirty and the next saveCurrent tries again.
     */
    private long lastSaveTime;

    /**
     * Saves the current map only when it has changed. It is called when the download count reaches
     * zero and in onDestroy.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * Both times start at 0, so this is false until the first change. For example, a change at
     * 1000 and a save at 1500 give false, and a later change at 2000 gives true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Channel ID used both when the channel is created on Android O and later, and by the
     * notification builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Built lazily and then reused, so values set on it, such as the last progress, remain until
     * they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * NotificationChannel exists only from API 26, which is why onCreate calls this behind a
     * version check. The channel uses low importance, is hidden on the lock screen, and has no
     * badge, lights or vibration, so progress updates stay quiet. Creating a channel whose ID
     * already exists does not create a duplicate.
     */
    private void initNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing stops
     * the user from dismissing the notification while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null until onCreate registers it and becomes null again in onDestroy;
     * the null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    /**
     * Number of download calls still in progress that hold the service in the foreground. download
     * increments it, and each end path for a pending URI decrements it and clamps it at zero.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are being tracked. It stays null while empty, so every removal sets it
     * back to null once the set is empty, and isPending checks for null first.
     */
    private Set<String> pendingFiles;

    /**
     * Creates the set on first use. An ArraySet keeps one copy of each URI, so adding the same URI
     * again changes nothing.
     */
    private void addPending(String url) {
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();

        pendingFiles.add(url);
    }

    /**
     * Handles FileDownloader broadcasts for each URI: it updates the item status, keeps the
     * pending set and the download count in step, and forwards a result for a non-current cache
     * file to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent
                    .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was tagged with the cache file that is still current. If
            // the current file changed while the download ran, this is false, and the URI is
            // handled here only if the new map also has an entry for it.
            boolean asCurrent = cacheFilename != null
                    && cacheFilename.equals(currentFile);

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI");
                // The same guard is used for every action except DOWNLOADED: ignore a missing URI,
                // and ignore a URI that belongs neither to the current tag nor to an entry of the
                // current map.
                if (fromUri == null || fromUri.length() <= 0
                        || (!asCurrent && !cache.hasEntry(fromUri)))
                    return;
                String toPath = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH");
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // This also marks as pending a URI that download did not add; the zero clamp on
                // activeDownloads keeps the count from going negative when such a URI finishes.
                addPending(fromUri);
                broadcastDownloading(fromUri, toPath);
            }

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Updates the current map only when the result belongs to it. The !asCurrent block
                // below still runs afterwards, so a result for another file that also has an entry
                // here updates both places.
                if (asCurrent || cache.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH");
                    // Sets the downloaded flag before the DOWNLOADED status, so listeners notified
                    // of the status see the item already flagged.
                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(
                            "com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay PendingIntent is sent only when both the AUTOPLAY flag and
                        // the intent are present; a cancelled PendingIntent is ignored.
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Unused
                            }
                        }
                    }

                    // Read before the URI is removed from the pending set, because removing it
                    // first would make isPending false and the count would never go down.
                    boolean wasActive = asCurrent || isPending(fromUri);
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty())
                            pendingFiles = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Only a tracked download takes back a count. When the last one ends, the map
                    // is saved if it changed and the foreground notification is removed. For
                    // example, A and B are started (count 2); A finishes (count 1); B finishes
                    // (count 0), which saves and stops the foreground.
                    if (wasActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                if (!asCurrent) {
                    // The download belongs to another cache file; let the updater record it there
                    String toPath = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH");
                    // The updater needs the cache filename, the key and the target path, so if any
                    // of them is missing the result is dropped.
                    if (cacheFilename == null || cacheFilename.length() <= 0 || fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0)
                        return;

                    // Copies every extra of the downloader broadcast, including the autoplay ones,
                    // then sets the filename, KEY and PATH explicitly under the names the updater
                    // reads.
                    Intent updaterIntent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                        updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
                return;
            }

            // Only updates the notification; the status and the counters are left alone.
            if ("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!asCurrent && !cache.hasEntry(fromUri)))
                    return;
                // Both byte counts default to 0 when absent, and they are cast to int for
                // setProgress.
                long progress = intent.getLongExtra(
                        "com.mivorio.TaylorSwiftAllSongs.insurance.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TOTAL_BYTES",
                        0);
                String toPath = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH");

                // Takes the last path segment for the notification text. "/data/x/song.mp3" gives
                // "song.mp3"; "a\\b.mp3" has no '/' and so gives "b.mp3"; "song.mp3" is shown as
                // it is; a null path gives "".
                String filename = "";
                if (toPath != null) {
                    int i = toPath.lastIndexOf('/');
                    if (i < 0)
                        i = toPath.lastIndexOf('\\');
                    if (i >= 0)
                        filename = toPath.substring(i + 1);
                    else
                        filename = toPath;
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                // Uses the same ID as startForeground in download, so each update replaces the
                // foreground notification instead of adding a new one.
                notificationManager.notify(R.id.audio_download_notification, notification);

                return;
            }

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!asCurrent && !cache.hasEntry(fromUri)))
                    return;

                // The status becomes CANCELLED even when the download is not tracked; only the
                // counter update is limited to active downloads.
                cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if (asCurrent || isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty())
                            pendingFiles = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }

                return;
            }
            if ("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0
                        || (!asCurrent && !cache.hasEntry(fromUri)))
                    return;

                // A message from the downloader is sent through broadcastFileError; without one,
                // the generic error broadcast carries an empty FILE extra.
                cache.setStatus(fromUri, CacheItem.Status.ERROR);

                String errorMessage = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    broadcastFileError(errorMessage, null);
                else
                    broadcastError();

                // Same end step as for a finished download: untrack the URI and give back its
                // count, saving and leaving the foreground at zero.
                if (asCurrent || isPending(fromUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty())
                            pendingFiles = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }

                return;
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver = null;
    /**
     * Filename of the save in progress, or "" when none. startSave uses it to drop a second save
     * of the same file, and the saver receiver uses it to ignore replies for any other file.
     */
    private String savingFile;

    /**
     * Handles AudioCacheSaver replies. Each of SAVED, CANCELLED and ERROR clears savingFile for
     * the matching file and then starts loading queuedFile if one is set, so a queued load waits
     * for the save to end, whatever its result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, which makes hasChangedSinceSave
                    // false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }

                return;
            }

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }

                return;
            }

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so the map is already in the
     * registry under the name the intent carries. A null or empty name, a null map, or a save of
     * the same file already running makes this do nothing; the request is not queued.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null)
            return;
        if (filename.equals(savingFile))
            return;

        // Started with startForegroundService, which on Android O and later requires the started
        // service to call startForeground soon after.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Only one load is tracked at a time. Starting a load of B while A is loading replaces this,
     * so A's LOADED is then ignored unless A is the current file.
     */
    private String loadingFile;
    /**
     * A load queued here is started by the saver receiver once the save in progress ends; load
     * clears it when it starts that same file.
     */
    private String queuedFile = "";
    private AudioCacheLoaderReceiver loaderReceiver = null;

    /**
     * Handles AudioCacheLoader replies. A normal LOADED makes the loaded map current. A LOADED
     * with MERGE_AND_DELETE folds the current map into another loaded file's map and deletes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                // With MERGE_AND_DELETE the reply is handled even when the file is not
                // loadingFile, and the current file name stays unchanged.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.TaylorSwiftAllSongs.insurance.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the loaded cache with the current one, then drop the loaded file
                    boolean loaded = false;
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFile)) {
                        AudioCacheMap cacheMap = AudioCacheService
                                .getCacheMap(filename);

                        if (cacheMap != null) {
                            // The listeners are moved onto the loaded map so its status changes
                            // and delete results reach this service.
                            cacheMap.deleteListener = deleteListener;
                            cacheMap.statusListener = statusListener;

                            // Merges the current entries into the loaded map, which then replaces
                            // cache, is registered under currentFile, and takes over the current
                            // file's name.
                            if (cacheMap != cache && cache != null)
                                cacheMap.mergeFrom(cache);

                            cache = cacheMap;
                            AudioCacheService.putCacheMap(currentFile, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion runs as a task, and its result is ignored.
                            File cacheFile = getFileStreamPath(filename);
                            final String path = cacheFile.getAbsolutePath();

                            if (cacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                    }
                                }).execute(path);
                            }

                            // The file is marked not found and dropped from the registry, so
                            // isNotFound reports it and getCacheMap no longer returns its map.
                            markNotFound(AudioCacheService.this, filename);
                            AudioCacheService.putCacheMap(filename, null);
                            loaded = true;
                        }
                    }

                    // Sets lastChangeTime so the merged map counts as unsaved and the next
                    // saveCurrent writes it under the current name.
                    if (loaded) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // A normal load is applied to the current file, or to the file this service was
                // asked to load, which becomes current. Memory entries are merged into the loaded
                // map instead of being lost.
                if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                    // Passing true merges the in-memory entries into the map registered for the
                    // loaded file. If no map is registered under that name, switchCurrent starts a
                    // fresh empty map and begins another load instead.
                    switchCurrent(filename, true);

                    if (filename.equals(queuedFile))
                        queuedFile = "";

                    // Marks the newly loaded map as changed, so it is saved again when saveCurrent
                    // next runs.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    loadingFile = "";
                }
                return;
            }

            // Cancellation and errors act only for the load this service is waiting on; replies
            // for any other file are ignored.
            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.TaylorSwiftAllSongs.insurance.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only recorded as not found; no
                // error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

                return;
            }

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.TaylorSwiftAllSongs.insurance.extra.MERGE_AND_DELETE", false);
                // Errors in a merge-and-delete load are ignored and the current map stays
                // unchanged.
                if (mergeAndDelete)
                    return;

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

                return;
            }
        }
    }

    /**
     * Asks AudioCacheLoader for a cache file and records it as loadingFile, so the receiver
     * accepts the reply. A null or empty name, or the file already being loaded, returns without
     * starting a new load.
     */
    final void load(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);

        // A file started directly no longer needs to wait in the queue behind a save.
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater replies for downloads that were handed over because they belonged
     * to a non-current cache file. Each reply ends tracking of the key the same way the downloader
     * receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED always sends autoplay and DOWNLOADED, but takes back a download count only
            // when the key was still pending.
            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String toPath = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PATH");

                boolean autoplay = intent.getBooleanExtra(
                        "com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent
                            .getParcelableExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Unused
                        }
                    }
                }

                boolean wasActive = isPending(key);
                if (pendingFiles != null) {
                    pendingFiles.remove(key);
                    if (pendingFiles.isEmpty())
                        pendingFiles = null;
                }
                broadcastDownloaded(key, toPath);
                if (wasActive) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                // Unlike SAVED, cancellation and errors are ignored entirely for keys that are not
                // pending.
                if (!isPending(key))
                    return;

                if (pendingFiles != null) {
                    pendingFiles.remove(key);
                    if (pendingFiles.isEmpty())
                        pendingFiles = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }

                return;
            }

            if ("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent
                        .getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (!isPending(key))
                    return;

                if (pendingFiles != null) {
                    pendingFiles.remove(key);
                    if (pendingFiles.isEmpty())
                        pendingFiles = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }

                return;
            }
        }
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the map, then registers one
     * local receiver for each worker's broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only inside this app's process, and its receivers run on
        // the main thread, so they do not run at the same time as each other.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            initNotificationChannel();
        // Field initializers run in textual order: deleteListener is declared before cache and is
        // already set when cache is built, but statusListener is declared after it and is still
        // null then, so it is attached here.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile are reset only together with a fresh registration, so
                // replies for older requests are not matched.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers, saves the map if it changed, then detaches the listeners from the
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFile was reset to "", so startSave's same-file check cannot block this
        // save, and before cache is nulled, because startSave needs the map.
        saveCurrent();

        // The map stays in the static registry, so the listeners are removed to keep it from
        // calling back into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each action is handled and the method returns START_NOT_STICKY, so the system does not
     * restart the service on its own after killing it. An unknown action is accepted and ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; creating it registers the receivers.
        if (action.equals("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
            // With no FILENAME extra the current file is used. If both are empty, startSave
            // receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // ONLY_IF_CHANGED checks the in-memory map's change time, whichever filename is being
            // saved.
            if (intent.getBooleanExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.ONLY_IF_CHANGED", false)) {
                if (!hasChangedSinceSave())
                    return START_NOT_STICKY;
            }
            saveCache(filename);
            return START_NOT_STICKY;
        }

        // Falls back to the current file like SAVE_CACHE; load then ignores an empty name or a
        // load of the same file already in progress.
        if (action.equals("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            load(filename);
            return START_NOT_STICKY;
        }

        // SET_ITEM is accepted without any effect.
        if (action.equals("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.mivorio.TaylorSwiftAllSongs.insurance.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT");
            // When OVERWRITE is true, the already-cached check is skipped and
            // the file is fetched again.
            download(fromUri, overwrite, autoplay, autoplayIntent);
            // The boolean result of download is not used here; its broadcasts report the outcome.
            return START_NOT_STICKY;
        }

        // An absent FROM_URI reaches delete as null, which returns false with no change.
        if (action.equals("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI"));
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    // Broadcasts
    void broadcastSaved(String filename) {
        // Every broadcast below uses the default category and goes out through the local broadcast
        // manager, so only receivers in this process get it.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The generic error always carries an empty FILE extra.
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR_MESSAGE is added only when message is not null; FILE is always set, even to null.
     */
    final void broadcastFileError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (message != null)
            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    // Listener Callbacks
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Reports the asynchronous delete result of each map entry: DELETED on success, otherwise
        // an error naming the path that could not be removed.
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastFileError(key,
                        getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction so the controller methods have a map before onCreate runs. onCreate
     * replaces it only when it is null or EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Every status change on the current map passes through here, which is what makes
     * hasChangedSinceSave track edits.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Marks the map dirty, so saveCurrent writes it at the next point where it is called.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast behavior
            Intent intent = new Intent();
            intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status is sent by its enum name, and the URI goes in the FILE extra.
            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            // External status listener Behavior
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    // Service
    final void switchCurrent(String filename, boolean mergeAndDelete) {
        // Makes filename the current cache file. If the file has no registered map, an empty map
        // is created, registered and loaded from disk, and the previous map's entries are not
        // carried into it. Otherwise the registered map takes over the listeners, absorbs the
        // current entries when mergeAndDelete is true, and becomes current.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        if (cacheMap == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cache);

            load(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            // A map is never merged into itself, which covers switching to the file that is
            // already current.
            if (mergeAndDelete && cache != null && cacheMap != cache)
                cacheMap.mergeFrom(cache);
            cache = cacheMap;
        }

        // Set after load is called, so the loader reply is accepted through loadingFile rather
        // than through currentFile.
        currentFile = filename;
    }

    /**
     * Unlike saveCurrent, this saves even when nothing has changed, under whatever name is given.
     */
    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    // Audio Cache Controller
    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setFlag(key, flag);
    }

    /**
     * A null set, a null URI or an untracked URI all give false.
     */
    final boolean isPending(String file) {
        return pendingFiles != null && file != null && pendingFiles.contains(file);
    }

    /**
     * Downloads without overwriting and without autoplay, so a file already on disk is reported as
     * ALREADY_IN_CACHE.
     */
    @Override
    public final boolean downloadNow(String file) {
        return download(file, false, false, null);
    }

    /**
     * Returns true when the file is already on disk, is already pending, or a FileDownloader was
     * started. A request for a pending URI returns at once without touching the counter, so each
     * URI counts once.
     */
    @Override
    public final boolean download(String file, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(file))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count and the foreground state are set before the checks, so every early exit below
        // has to give its count back.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && file != null && file.length() > 0) {
            // An entry marked cached whose file has been removed from disk does not count: the
            // code falls through and downloads it again.
            if (!overwrite && cache.isCached(file)) {
                String path = cache.getPath(file);
                if (new File(path).exists()) {
                    cache.setStatus(file, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", file);
                    intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // Nothing was started, so this call's count is given back.
                    if (--activeDownloads <= 0)
                        stopForeground(true);
                    return true;
                }
            }

            // With no connection, the method falls through to the failure path without changing
            // the item status.
            if (ConnectivityCheck.isConnected()) {
                cache.setStatus(file, CacheItem.Status.QUEUED);

                new File(cache.getDirectory()).mkdirs(); // make sure dir exists
                // The path is created and stored on the entry before the downloader starts, so the
                // DOWNLOADING and DOWNLOADED broadcasts report this same TO_PATH.
                String path = cache.createPath(file);
                cache.setPath(file, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", file);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH", cache.getPath(file));
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current now; the receiver compares the tag
                // with currentFile when the result arrives.
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                        "com.mivorio.TaylorSwiftAllSongs.insurance.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                // Marked pending only after the start request, so a repeated call for this URI
                // returns early until the download ends.
                addPending(file);
                return true;
            }
        }

        // Returns false for an empty URI, no cache, or no connectivity.
        // Nothing was started, so this call's count is given back.
        if (--activeDownloads <= 0)
            stopForeground(true);
        return false;
    }

    /**
     * Deleting an existing file is asynchronous: true only means the delete task started, and its
     * callback clears the downloaded flag and resets the status to READY, or reports an error,
     * later.
     */
    @Override
    public final boolean delete(final String file) {
        // Requires a cached entry; otherwise nothing changes and false is returned. The file is
        // local, so no network is needed.
        if (cache != null && file != null && file.length() > 0
                && cache.isCached(file)) {
            final String path = cache.getPath(file);

            if (path != null && path.length() > 0) {
                // A missing file gets the same flag and status reset at once, but no DELETED
                // broadcast is sent.
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setFlag(file, false); // set
                                        // not
                                        // downloaded
                                        cache.setStatus(file,
                                                CacheItem.Status.READY);

                                        broadcastDeleted(file, path);
                                    } else {
                                        broadcastFileError(
                                                file,
                                                getString(
                                                        R.string.unable_to_delete_file,
                                                        path));
                                    }
                                }
                            });
                    task.execute(path);
                    return true;
                } else { // The file doesn't exist, but it's considered deleted
                    cache.setFlag(file, false); // set not downloaded
                    cache.setStatus(file, CacheItem.Status.READY);
                }

                return true;
            }

            // A cached entry with an empty or null path returns true without any change.
            return true;
        }

        return false;
    }

    /**
     * With no map, which is only the case after onDestroy, callers get CacheItem.empty() rather
     * than null.
     */
    @Override
    public final CacheItem getItem(String file) {
        if (cache != null)
            return cache.getCacheItem(file);

        return CacheItem.empty();
    }

    @Override
    public final boolean hasCacheEntry(String file) {
        if (cache != null)
            return cache.hasEntry(file);

        return false;
    }

    @Override
    public final boolean isItemCached(String file) {
        if (cache != null)
            return cache.isCached(file);

        return false;
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    @Override
    public final String getItemPath(String file) {
        if (cache != null)
            return cache.getPath(file);

        return "";
    }
}
