/*
 * Downloads queued requests one at a time on the IntentService worker thread, while cancel
 * requests are recorded at once on the main thread. A request first meets a cancel check, then an
 * existing-file check, then an HTTP fetch into a .part file that is renamed into place. Every
 * stage reports through a local broadcast built by result. The cancelTimes map is the only state
 * shared by the two threads, which is why it is concurrent. Cancellation is checked before
 * connecting, after each buffer and again before the rename.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH over HTTP, one file at a time. The file is written beside TO_PATH
 * and renamed to it when complete, so TO_PATH never holds part of a file; an existing TO_PATH is
 * kept (and reported DOWNLOADED) unless OVERWRITE is set. It broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES, at most twice a second), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with FROM_URI, TO_PATH and the AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT it was given.
 * <p>
 * CANCEL (FROM_URI, TIMESTAMP) is taken in onStartCommand on the main thread, so it also reaches
 * the download that is running: every download of that uri whose TIMESTAMP is not later is
 * cancelled.
 */
public class FileDownloader extends IntentService {
    /** For each uri, the TIMESTAMP of its latest cancel. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent is handled, so onHandleIntent can always use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL needs the FROM_URI extra. A missing TIMESTAMP defaults to 0, which only cancels
        // requests stamped 0 or earlier.
        if (intent != null && "com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI");
            long time = intent.getLongExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TIMESTAMP", 0);
            // Keeps the largest cancel time for each uri, so an older cancel that arrives late
            // can't narrow a later one. Example: cancels stamped 50 and then 30 leave 50, so a
            // request stamped 40 is still cancelled.
            Long old = uri != null ? cancelTimes.get(uri) : null;
            if (uri != null && (old == null || old < time))
                cancelTimes.put(uri, time);
        }
        // The super call queues the intent; onHandleIntent ignores a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when a cancel for its uri is stamped at or after the request.
     * Example: a request stamped 100 is cancelled by a cancel stamped 100 or 120, but not by one
     * stamped 90, so an old cancel never stops a newer request for the same uri.
     */
    private boolean isCancelled(String uri, long requested) {
        Long time = cancelTimes.get(uri);
        return time != null && requested <= time;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH");
        long requested = intent.getLongExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TIMESTAMP", 0);
        // toPath must be present; new File(null) throws NullPointerException.
        File target = new File(toPath);

        // Checked before any network work, so a request cancelled while it waited in the queue
        // never connects.
        if (isCancelled(fromUri, requested)) {
            broadcastManager.sendBroadcast(result("CANCELLED", intent));
            return;
        }
        if (target.exists() && !intent.getBooleanExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(result("DOWNLOADED", intent));
            return;
        }
        broadcastManager.sendBroadcast(result("DOWNLOADING", intent));

        // The temporary file sits beside the target, so renameTo moves it within one directory.
        File part = new File(toPath + ".part");
        // outcome stays ERROR unless a later step sets it. message stays null for a cancel or a
        // success, so only failures carry ERROR_MESSAGE.
        String outcome = "ERROR";
        String message = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. A connection failure throws IOException, which
            // becomes an ERROR whose message is the exception text.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Keeps only the media type, in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". UNACCEPTABLE_MIME_TYPES entries match only in that form. A missing
            // Content-Type gives an empty string.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent
                    .getStringArrayListExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.UNACCEPTABLE_MIME_TYPES");

            // Any status outside 2xx fails without reading the body. Example: 404 gives "HTTP 404:
            // " followed by the uri.
            if (code < 200 || code > 299) {
                message = "HTTP " + code + ": " + fromUri;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                message = "Not a file of an accepted type (" + mimeType + "): " + fromUri;
            } else {
                // 0 when the server does not tell the length.
                long total = Math.max(0, connection.getContentLength());
                long done = 0;
                long lastProgress = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The read happens before the cancel check, so a cancel stops the copy within
                    // one buffer and that last buffer is dropped. The loop also ends at the end of
                    // the stream.
                    while ((n = in.read(buffer)) >= 0 && !isCancelled(fromUri, requested)) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always reports. After that
                        // there is at most one PROGRESS per 500 ms: after a report at t, chunks at
                        // t+200 and t+400 send nothing and one at t+600 sends.
                        if (now - lastProgress >= 500) {
                            lastProgress = now;
                            Intent progress = result("PROGRESS", intent);
                            progress.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PROGRESS_BYTES", done);
                            // total is 0 when the length is unknown, so a progress fraction can't
                            // be taken from it then.
                            progress.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TOTAL_BYTES", total);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                } finally {
                    // The output is closed before the input, and both are closed even when a write
                    // throws; that exception still reaches the IOException handler.
                    out.close();
                    in.close();
                }
                // Checked again after the copy, so a cancel that ended the loop early never lets
                // the partial file be renamed into place.
                if (isCancelled(fromUri, requested))
                    outcome = "CANCELLED";
                else if (part.renameTo(target))
                    outcome = "DOWNLOADED";
                else
                    message = "Unable to write " + toPath;
            }
        } catch (IOException e) {
            message = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // Every result except DOWNLOADED removes the .part file, including errors that happened
        // before it was created.
        if (!"DOWNLOADED".equals(outcome))
            part.delete();
        Intent broadcast = result(outcome, intent);
        if (message != null)
            broadcast.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** A broadcast, category DEFAULT, that echoes what the request carried. */
    private static Intent result(String name, Intent request) {
        // The action is the broadcast prefix plus the outcome name, for example ending in
        // broadcast.DOWNLOADED, so receivers choose outcomes by action.
        Intent intent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.broadcast." + name);
        // An IntentFilter matches only if it lists every category of the intent, so receivers'
        // filters must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI",
                request.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI"));
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH",
                request.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TO_PATH"));
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY",
                request.getBooleanExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra. A missing AUTOPLAY_INTENT is passed
        // on as null.
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT",
                (Parcelable) request.getParcelableExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT"));
        return intent;
    }
}
