/*
 * Tests AudioService playback against the screen's three-track playlist under Robolectric's media
 * player shadow. Setup registers one receiver that records each playback broadcast as its last
 * action segment plus an extra's value, binds the service through its LocalBinder, builds the
 * playlist from the Audio556675 resource arrays and passes it with setPlaylist. send() clears
 * events, errorCount and autoplay before each started action, so an assertion sees only that
 * action's broadcasts. end() advances the clock by one full track, 1000 ms, and reports which
 * track plays next.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Playback: the screen binds AudioService, hands it its playlist and starts it with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's extra names.
     */
    private static final String E = "com.mivorio.TaylorSwiftAllSongs.insurance.extra.";
    private final AppHost host = new AppHost();
    /** Each broadcast as "ACTION extra". */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithThePlaylist() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String extra = "";
                // When several of these extras are present, the later key in this list overwrites
                // the earlier one, so each event carries one value.
                for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(E + key)) {
                        extra = " " + intent.getExtras().get(E + key);
                    }
                }
                events.add(name + extra);
            }
        }, filter);
        Intent bind = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.audio.action.START", null, host.app, AudioService.class);
        service = (AudioService) ((LocalBinder<?>) host.service(AudioService.class).onBind(bind)).serviceRef.get();
        playlist = build();
        service.setPlaylist(playlist);
    }

    /** The screen's playlist when it is built from the resource arrays. */
    private Playlist build() {
        Resources res = host.app.getResources();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // Only the path and the resource track source are set; the four arrays supply the files,
        // titles, descriptions and types in parallel.
        builder.path = "Audio556675/playlist_999536_781143_556675";
        builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
        builder.setTracks(res.getStringArray(R.array.Audio556675_track_files), res.getStringArray(R.array.Audio556675_track_titles),
                res.getStringArray(R.array.Audio556675_track_descriptions), res.getStringArray(R.array.Audio556675_track_types));
        return builder.build();
    }

    private void send(String action, int track) {
        events.clear();
        // Resets the error count so a failure from an earlier action does not carry into this one.
        service.errorCount = 0;
        service.setAutoPlay(false);
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        // A negative track sends no TRACK_INDEX, so the service acts on its current track.
        if (track >= 0) {
            intent.putExtra(E + "TRACK_INDEX", track);
        }
        host.app.startService(intent);
        host.settle();
    }

    /** Lets the current track play to its end; returns the track then playing, -1 when stopped. */
    private int end() {
        // The tracks last 1000 ms, so this always runs the current one to its end.
        host.advance(1000);
        return service.isPlaying() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() {
        send(service.getPlayAction(), 1);
        // A fresh play sends text, track and two state changes, in this order.
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Evening Tone", "TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.state);
        assertFalse(service.isStreaming());

        host.advance(300);
        // Paused after 300 ms; the position then stays fixed while another 300 ms pass.
        send(service.getPauseAction(), -1);
        assertEquals(asList("STATE_CHANGED Paused"), events);
        int pausedAt = service.getCurrentPosition();
        host.advance(300);
        assertEquals(pausedAt, service.getCurrentPosition());
        // Playing the track already loaded resumes it and sends only the state change, not
        // TRACK_CHANGED.
        send(service.getPlayAction(), 1);
        assertEquals(asList("STATE_CHANGED Playing"), events);

        events.clear();
        service.seekTo(500);
        host.settle();
        assertEquals(asList("POSITION_CHANGED 500"), events);

        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("Quiet Chime", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());

        // After STOP no track is loaded and the position reads -1.
        send(service.getStopAction(), -1);
        assertEquals(asList("STATE_CHANGED Stopped"), events);
        assertFalse(service.hasTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aTrackEndFollowsTheRepeatAndShuffleModes() {
        send(service.getPlayAction(), 0);
        // With repeat off, track 0 ends into 1, 1 into 2, and the end of 2 stops playback.
        assertEquals(1, end());
        assertEquals(2, end());
        assertEquals(-1, end());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // ONE_TRACK replays track 1 at its end.
        assertEquals(1, end());
        // NEXT still moves on.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, 2, to the first, 0.
        assertEquals(0, end());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle follows this order: starting at 2, the ends lead to 0, then 1, then stop since
        // repeat is off.
        playlist.shuffleOrder = new ArrayList<>(asList(2, 0, 1));
        send(service.getPlayAction(), 2);
        assertEquals(0, end());
        assertEquals(1, end());
        assertEquals(-1, end());
    }

    @Test
    public void aFailingTrackReportsAnErrorAndIsSkippedOnlyWhenReachedByItself() {
        // A missing asset makes the play stop at once and report an error naming the track's
        // title.
        playlist.items.set(1, new AudioItem("missing.wav", "Evening Tone", "", AudioItem.Type.ASSET));
        send(service.getPlayAction(), 1);
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Evening Tone", "TRACK_CHANGED", "STATE_CHANGED Stopped",
                "ERROR Unable to play Evening Tone"), events);
        assertEquals(1, service.errorCount);

        send(service.getPlayAction(), 0);
        // Track 0 ends and reaches broken track 1 by itself, so playback goes on to 2 and
        // errorCount stays zero.
        assertEquals(2, end());
        assertEquals(0, service.errorCount);

        // A stream that fails while playing (an error event).
        String uri = "http://127.0.0.1:9/stream.mp3";
        // A 1000 ms stream set to fail with a server-died error 200 ms in; 300 ms of playback
        // reaches it.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        info.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
        playlist.items.set(0, new AudioItem(uri, "Live", "", AudioItem.Type.LIVE_STREAM));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        host.advance(300);
        assertTrue(events.contains("ERROR Unable to play Live"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAPlaylistNotHeldLoadsItThenPlays() {
        // Saves the playlist to the manager's file, then clears it from the service, so the PLAY
        // below finds no playlist held.
        Audio556675_PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.SAVE", null,
                host.app, Audio556675_PlaylistManager.class).putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME",
                "Audio556675_playlist.json"));
        host.settle();
        service.setPlaylist(null);

        // What the download-and-play item sends once the download is done.
        Intent play = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(E + "TRACK_INDEX", 2);
        play.putExtra(E + "PLAYLIST_ID", playlist.id);
        play.putExtra(E + "TITLE", "Quiet Chime");
        play.putExtra(E + "PLAYLIST_MANAGER_PREFIX", Audio556675_PlaylistManager.getPreferencePrefix());
        Intent load = Audio556675_PlaylistManager.createLoadIntent(host.app, "Audio556675_playlist.json");
        // The load intent travels with the PLAY; the service runs it, waits for the playlist with
        // the given id, and then plays track 2.
        play.putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.settle();

        assertTrue(service.isPlaying());
        assertTrue(playlist.matches(service.getPlaylist()));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Quiet Chime", service.getCurrentItem().title);
    }
}
