/*
 * Tests Audio556675_PlaylistManager through the intents the screen starts: EXPAND, SAVE, LOAD and
 * CANCEL, each naming the same JSON file in app storage. The manager works on a static current
 * playlist, so listen() clears it before each test and tests set it with setCurrentPlaylist.
 * Replies arrive as local broadcasts whose STATUS extra holds a PlaylistStatus name. run() starts
 * one action and returns the newest broadcast.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's jobs, started with the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String M = "com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.";
    /**
     * Extra names have no Audio556675 segment, unlike the action and broadcast names in M.
     */
    private static final String X = "com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.";
    private static final String FILE = "Audio556675_playlist.json";
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Audio556675_PlaylistManager.setCurrentPlaylist(null);
    }

    /** What the screen's expandPlaylist() does. */
    private void expand() {
        // The builder gets only a path and advance mode; the tracks come from the resource ids in
        // the extras, and SAVE_AFTER_EXPANDING causes the second broadcast, PLAYLIST_SAVED.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = "Audio556675/playlist_999536_781143_556675";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        Audio556675_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(M + "action.EXPAND", null, host.app, Audio556675_PlaylistManager.class);
        intent.putExtra(X + "FILES_RES_ID", R.array.Audio556675_track_files);
        intent.putExtra(X + "TITLES_RES_ID", R.array.Audio556675_track_titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio556675_track_descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio556675_track_types);
        intent.putExtra(X + "FILENAME", FILE);
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(intent);
        host.settle();
    }

    private Intent run(String action, long maxAge) {
        Intent intent = new Intent(M + "action." + action, null, host.app, Audio556675_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", FILE);
        // A negative maxAge leaves the extra out.
        if (maxAge >= 0) {
            intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        }
        host.app.startService(intent);
        host.settle();
        // Throws if no broadcast has arrived at all.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static void assertReply(String action, PlaylistStatus status, Intent reply) {
        assertEquals(M + "broadcast." + action, reply.getAction());
        assertEquals(status.name(), reply.getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() {
        expand();
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(M + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio556675_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath(FILE).length() > 0);
        Playlist saved = Audio556675_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, saved.size());
        assertEquals("Evening Tone", saved.getItem(1).title);
        assertEquals(AudioItem.Type.ASSET, saved.getItem(1).type);

        // The screen moves on and changes modes, then saves on pause.
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        assertEquals(M + "broadcast.PLAYLIST_SAVED", run("SAVE", -1).getAction());

        Audio556675_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(Audio556675_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        Intent reply = broadcasts.get(broadcasts.size() - 1);
        assertEquals(M + "broadcast.PLAYLIST_LOADED", reply.getAction());
        // The reported id is the last segment of the builder's path.
        assertEquals("playlist_999536_781143_556675", reply.getStringExtra(X + "PLAYLIST_ID"));
        // After a load the status reads FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio556675_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio556675_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a new object whose content matches the saved one.
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals("Audio556675/playlist_999536_781143_556675", loaded.folder);
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAPlayThatWaitsForIt() {
        AudioService service = host.service(AudioService.class);
        // Started without settling, so this PLAY is waiting when EXPAND produces the playlist with
        // that id; the expand ends with track 2 playing.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TRACK_INDEX", 2);
        play.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PLAYLIST_ID", "playlist_999536_781143_556675");
        host.app.startService(play);
        expand();
        assertTrue(service.isPlaying());
        assertEquals("Quiet Chime", service.getCurrentItem().title);
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndCancelledFilesAndSaveNeedsAPlaylist() throws Exception {
        assertReply("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run("LOAD", -1));

        expand();
        // With the file 30 ms old, a max age of 10 gives STALE, while a max age of 0 loads it, so
        // 0 sets no age limit.
        Thread.sleep(30);
        assertReply("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run("LOAD", 10));
        assertEquals(M + "broadcast.PLAYLIST_LOADED", run("LOAD", 0).getAction());

        // CANCEL reaches the queued LOAD.
        host.app.startService(Audio556675_PlaylistManager.createLoadIntent(host.app, FILE));
        assertReply("ERROR", PlaylistStatus.CANCELLED_LOADING, run("CANCEL", -1));
        // A later manager works again.
        assertEquals(M + "broadcast.PLAYLIST_LOADED", run("LOAD", -1).getAction());

        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A readable JSON whose playlist has only an id; with max age 0 the old time does not
            // matter, and the load fails with ERROR_LOADING.
            out.write("{\"savedTimeMillis\": 1, \"playlist\": {\"id\": \"x\"}}".getBytes("UTF-8"));
        }
        assertReply("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run("LOAD", 0));

        // With no current playlist, SAVE has nothing to write and replies ERROR_SAVING.
        Audio556675_PlaylistManager.setCurrentPlaylist(null);
        assertReply("ERROR", PlaylistStatus.ERROR_SAVING, run("SAVE", -1));
    }
}
