/*
 * Exercises AudioCacheService as the app does: DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE intents
 * started through AppHost, plus direct calls after binding as the screen binds. A loopback
 * HttpServer on a free port serves a 20000-byte audio body and a small HTML page. One local
 * receiver records the last segment of each AudioCache broadcast and each STATUS_CHANGE status, so
 * tests can assert the order of events. setUp clears both cache file names from the service's
 * static table and tearDown destroys every service; without these steps one test's map entries and
 * receivers would carry into the next.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache's jobs, started as the app starts AudioCacheService; AppHost runs the services
 * and a local HTTP server serves the files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the cache's action, broadcast and extra names.
     */
    private static final String X = "com.mivorio.TaylorSwiftAllSongs.insurance.";
    /**
     * Served as the track body; setUp fills all 20000 bytes with 7, and the slow handler writes it
     * in two halves of 10000.
     */
    private static final byte[] BODY = new byte[20000];

    private AppHost host;
    private HttpServer server;
    /** The last segment of every AudioCache broadcast, and the statuses of STATUS_CHANGE. */
    private final List<String> actions = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // The table of maps is static, so a map of an earlier test would be found.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio556675_cache.dat", null);
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", BODY));
        // An HTML reply, which a download must refuse and end in ERROR.
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<p>".getBytes()));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(X + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps the text after the last dot, e.g. "...AudioCache.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            actions.add(action.substring(action.lastIndexOf('.') + 1));
            if (action.endsWith("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(X + "extra.STATUS"));
        }
    };

    /** LocalBroadcastManager outlives a test, so the services' receivers must go with them. */
    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        for (android.app.Service service : host.services.values())
            service.onDestroy();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed Content-Length equal to the body size; headers must go out before the body
        // is written.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String uri) {
        // The explicit component makes startService reach AudioCacheService; a null uri leaves out
        // FROM_URI for actions that act on the whole cache file.
        Intent intent = new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        return uri != null ? intent.putExtra(X + "extra.FROM_URI", uri) : intent;
    }

    private void start(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Throws on an empty list, so a test using it needs at least one broadcast first.
     */
    private String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    /** Binds as Audio556675 does and makes audio_cache.dat current, as its cacheConnection does with no current file. */
    private AudioCacheService bindAndSwitch() {
        LocalBinder<?> binder = (LocalBinder<?>) host.service(AudioCacheService.class).onBind(new Intent(host.app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        service.switchCurrent("audio_cache.dat", true);
        return service;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheThenFindsItThere() throws IOException {
        String uri = url("/track.mp3");
        // The autoplay extras ask for this PendingIntent to be sent when the download finishes;
        // its action makes it easy to find.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(cacheIntent("DOWNLOAD", uri).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", autoplay));

        AudioCacheService service = host.service(AudioCacheService.class);
        // Exactly three status changes, in this order, for a fresh download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(actions.contains("DOWNLOADED"));
        assertTrue(service.isItemCached(uri));
        String path = service.getItemPath(uri);
        assertTrue(path.startsWith(service.cache.getDirectory()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // LocalBroadcastManager does not go through the context, so the shadow's list holds only
        // real broadcasts, and the autoplay intent is its first.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD of a cached uri fetches nothing: ALREADY_IN_CACHE, the same path, and
        // no foreground work left.
        start(cacheIntent("DOWNLOAD", uri));
        assertEquals("ALREADY_IN_CACHE", last(actions));
        assertEquals(path, service.getItemPath(uri));
        assertTrue("nothing is downloading", shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches it again into a new file; the map deletes the old one.
        start(cacheIntent("DOWNLOAD", uri).putExtra(X + "extra.OVERWRITE", true));
        assertTrue(actions.containsAll(Arrays.asList("DELETED", "DOWNLOADED")));
        assertFalse(new File(path).exists());
        assertTrue(service.isItemCached(uri));
        assertTrue(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void downloadRefusesHtmlNeedsANetworkAndCanBeCancelled() {
        String page = url("/page");
        // The HTML reply ends in an ERROR item, and no file is left at the item's path.
        start(cacheIntent("DOWNLOAD", page));
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals("ERROR", last(actions));
        assertFalse(new File(service.getItemPath(page)).exists());

        // Android hands the cancel to the downloader on the main thread while its worker fetches;
        // here the test thread waits in settle(), so the server does that part halfway through.
        String slow = url("/slow.mp3");
        // Writes the first half and flushes so the client is mid-read, starts CANCEL on
        // FileDownloader directly with start id 100, then writes the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream body = exchange.getResponseBody();
            body.write(BODY, 0, 10000);
            body.flush();
            Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
            cancel.putExtra(X + "extra.FROM_URI", slow).putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis());
            host.services.get(FileDownloader.class).onStartCommand(cancel, 0, 100);
            body.write(BODY, 10000, 10000);
            exchange.close();
        });
        start(cacheIntent("DOWNLOAD", slow));
        // The cancelled item is not cached and its partial file is removed.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        assertFalse(service.isItemCached(slow));
        assertFalse(new File(service.getItemPath(slow)).exists());

        // With no active network, download() returns false before starting any service or making a
        // cache entry.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String track = url("/track.mp3");
        assertFalse(service.download(track, false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(service.hasCacheEntry(track));
        assertTrue("nothing is downloading", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String uri = url("/track.mp3");
        start(cacheIntent("DOWNLOAD", uri));
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        start(cacheIntent("DELETE", uri));
        assertFalse(file.exists());
        assertEquals("DELETED", last(actions));
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        // The download starts while audio_cache.dat is current and finishes after the switch to
        // another file; the entry must still land in audio_cache.dat, read back here from disk.
        AudioCacheService service = bindAndSwitch();
        host.settle();
        String uri = url("/track.mp3");
        assertTrue(service.download(uri, false, false, null));
        service.switchCurrent("Audio556675_cache.dat", false);
        host.settle();
        assertTrue(actions.contains("DOWNLOADED"));
        AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
    }

    @Test
    public void aBoundClientLoadsMergesAndSavesItsCacheFile() {
        AudioCacheService service = bindAndSwitch();
        host.settle();
        // Setting a status and a flag changes the map, so the SAVE_CACHE below writes and
        // broadcasts SAVED.
        service.setItemStatus("http://host/a.mp3", CacheItem.Status.PAUSED);
        service.setItemFlag("http://host/a.mp3", true);
        start(cacheIntent("SAVE_CACHE", null));
        assertEquals("SAVED", last(actions));

        int count = actions.size();
        // Nothing changed since the last save, so with ONLY_IF_CHANGED no SAVED broadcast is sent
        // and the count stays the same.
        start(cacheIntent("SAVE_CACHE", null).putExtra(X + "extra.ONLY_IF_CHANGED", true));
        assertEquals(count, actions.size());

        // A new process: the service and the maps it kept in memory are gone.
        service.onDestroy();
        host.services.remove(AudioCacheService.class);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = bindAndSwitch();
        // Set before settle() lets the load finish; after the merge b keeps PLAYING while a
        // returns from the file with PAUSED and still counts as cached.
        fresh.setItemStatus("http://host/b.mp3", CacheItem.Status.PLAYING);
        host.settle();
        assertEquals("LOADED", last(actions));
        assertEquals(CacheItem.Status.PAUSED, fresh.getItem("http://host/a.mp3").status);
        assertTrue(fresh.isItemCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.PLAYING, fresh.getItem("http://host/b.mp3").status);
    }

    @Test
    public void aLoadOfANamedCacheFileMakesItCurrent() {
        AudioCacheService service = bindAndSwitch();
        host.settle();
        service.setItemFlag("http://host/a.mp3", true);
        // FILENAME saves the current map under that name, and loading a named file makes it
        // currentFile.
        start(cacheIntent("SAVE_CACHE", null).putExtra(X + "extra.FILENAME", "Audio556675_cache.dat"));
        start(cacheIntent("LOAD_CACHE", null).putExtra(X + "extra.FILENAME", "Audio556675_cache.dat"));
        assertEquals("LOADED", last(actions));
        assertEquals("Audio556675_cache.dat", service.currentFile);
        assertTrue(service.isItemCached("http://host/a.mp3"));
    }
}
