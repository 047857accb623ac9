/*
 * Owns a single MediaPlayer and the current playlist, all on the main thread. onStartCommand turns
 * action intents into play, pause, stop, previous and next, and playlists read on other threads
 * reach the main thread through the static running instance. startTrack prepares the current track
 * asynchronously, onPrepared starts it, onCompletion moves on by the playlist's modes, and
 * failures go through trackFailed. Every change of state or now-playing text is mirrored into the
 * playlist and sent as a local broadcast.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: asset tracks from the playlist's folder, others by
 * their uri (streaming). The screen binds it for its state and starts it with the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions; it reports through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Full names are built by appending, for example ACTION + "PLAY" for the play action and
     * BROADCAST + "STATE_CHANGED" for state broadcasts.
     */
    private static final String ACTION = "com.mivorio.TaylorSwiftAllSongs.insurance.audio.action.";
    private static final String BROADCAST = "com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.";
    private static final String EXTRA = "com.mivorio.TaylorSwiftAllSongs.insurance.extra.";

    /** The running instance, for the playlist manager's hand-off. */
    private static volatile AudioService running;

    /**
     * Failures in a row; a track that plays resets it. The screen sets it to 0 before each
     * request.
     */
    public int errorCount;
    /** On while the service moves on by itself; then a failed track is skipped. */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /** A PLAY that waits for the playlist with this id to be loaded. */
    private String pendingPlaylistId;
    /**
     * The track to start once the awaited playlist arrives; -1 until a PLAY has to wait.
     */
    private int pendingTrackIndex = -1;
    /**
     * Bound to the main looper, so playlists handed over from any thread are applied on the same
     * thread as the start commands and the MediaPlayer callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** Hands a playlist the manager has just read to the running service (any thread). */
    static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a playlist the manager has just expanded to the running service (any thread). */
    static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // running is read once, so the playlist goes to the instance seen at that moment. With no
        // running service or a null playlist, nothing happens.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has taken its place.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so it only drops a waiting PLAY.
        final String action = intent != null ? intent.getAction() : null;
        // Any request drops a PLAY that still waits for its playlist; such a PLAY sets it again.
        pendingPlaylistId = null;
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // For example, with playlist "a" loaded, a PLAY naming "b" waits for it, while a PLAY
            // naming "a" or no playlist plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause while Preparing or Stopped is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                startTrack();
            }
        }
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Milliseconds into the loaded track, -1 without one. */
    public int getCurrentPosition() {
        // Guarded because MediaPlayer reports positions only once it is prepared.
        return hasTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The loaded track's length in milliseconds, -1 without one. */
    public int getDuration() {
        return hasTrackLoaded() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the current track plays from its uri rather than from the app's assets. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Whether a track is prepared (playing or paused). */
    public boolean hasTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track last started, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        if (hasTrackLoaded()) {
            player.seekTo(millis);
            // The broadcast carries the requested millis, not the position the player actually
            // lands on.
            final Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Resumes the paused current track, else starts the track at index (the current or first one when invalid). */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, PLAY with index -1 while track 2 is paused resolves to 2 and resumes
            // below; PLAY with 4 starts track 4 afresh.
            index = playlist.getCurrentIndex();
        }
        // The same-track check stops a replaced playlist, which may hold another track at that
        // index, from resuming the old audio.
        if (state == State.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.next(Playlist.Trigger.MANUAL)) {
            return;
        }
        startTrack();
    }

    /** Keeps the request and fires the intent that loads the named playlist. */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        final String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            // The title shows at once, before the playlist has loaded.
            setNowPlayingText(title);
        }
        final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Without a load intent, the request still waits for a hand-over of that playlist.
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent means the playlist will not come, so the wait is
                // dropped.
                pendingPlaylistId = null;
            }
        }
    }

    private void playlistArrived(Playlist arrived) {
        // Any other playlist, or one without the awaited index, is ignored.
        if (arrived.id != null && arrived.id.equals(pendingPlaylistId) && arrived.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(arrived);
            arrived.setCurrentIndex(pendingTrackIndex);
            startTrack();
        }
    }

    /** Prepares the playlist's current track; onPrepared starts it. */
    private void startTrack() {
        // Requires playlist to be set; every caller checks or sets it first. The old player is
        // released first so that only one exists.
        releasePlayer();
        final AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        streaming = !item.isAsset();
        setNowPlayingText(item.title);
        // Listeners hear of the new track before preparing starts, and again through STATE_CHANGED
        // once the state is Preparing.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks live under the playlist's folder, so folder "songs" and uri "a.mp3"
                // open "songs/a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The caller must close the descriptor; setDataSource has already taken what
                    // it needs from it.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing asynchronously keeps a slow stream from blocking the main thread. Errors
            // found while preparing arrive in onError.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            // IOException covers a missing asset or an unreadable source.
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends any run of failures.
        errorCount = 0;
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end: the next by the playlist's modes, else stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            // Once the service is moving on by itself, a later failed track is skipped instead of
            // stopping the service.
            autoPlay = true;
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    /**
     * Reports the failure and stops; with auto-play on, goes on to the next track until every
     * track has failed in a row.
     */
    private void trackFailed() {
        errorCount++;
        releasePlayer();
        setState(State.Stopped);
        final Intent intent = broadcast("ERROR");
        // nowPlayingText still holds the failed track's title at this point.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
        // For example, with three tracks and auto-play on, the first and second failures each try
        // the next track, and the third failure stops the service.
        if (autoPlay && playlist != null && errorCount < playlist.size() && playlist.next(Playlist.Trigger.MANUAL)) {
            startTrack();
        } else {
            stopSelf();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the service; onDestroy then finds no player left to release.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Set to null so that a second release, such as the one in onDestroy after stop, does
            // nothing.
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // Mirrored into the playlist so that whoever holds the playlist sees the state too.
            playlist.state = state;
        }
        final Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Never null, so getNowPlayingText and the broadcast always carry text.
        nowPlayingText = text != null ? text : "";
        final Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
