/*
 * Models a playlist and moves through it. next and previous walk a play order, either the item
 * order or shuffleOrder, and obey the repeat and advance modes. Builder makes a fresh playlist
 * from track arrays and shuffles it. FileTask reads and writes a JSON file whose playlist object
 * the reading constructor turns back into a Playlist. Builder and FileTask keep a volatile state
 * so the main thread can cancel work running on another thread. Play-order positions and item
 * indices differ only while shuffled, and positionOf and trackAt translate between them.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One playlist: its tracks, the current track and the modes that decide which track comes next.
 * The screen and AudioService share instances on the main thread; the playlist manager builds,
 * reads and writes them on its worker thread.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum AdvanceMode {
        /** At a track's end the next track starts by itself. */
        AUTOMATIC,
        /** At a track's end playback stops; only the user moves on. */
        MANUAL
    }

    /** What asks for the next track. */
    public enum Trigger {
        /** The user (next button), whatever the repeat mode. */
        MANUAL,
        /** The end of the current track. */
        AUTOMATIC
    }

    public String id;
    public String name;
    /** The asset folder that asset tracks are read from. */
    public String folder;
    /**
     * Positions in this list are the item indices that currentIndex and shuffleOrder hold.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices; the play order while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * toJson doesn't write it, so a playlist read from the file always starts Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    /**
     * null unless set; the file holds it only when set.
     */
    public Builder.TrackSource trackSource;
    /**
     * Builder(Context) fills it with the context's class name.
     */
    public String ownerClassName;
    public String artworkUrl;
    public String album;
    public String artist;
    public String genre;
    /**
     * An item index, not a play-order position. -1 means no current track, and build leaves it at
     * -1.
     */
    private int currentIndex = -1;

    /**
     * Used only by Builder.build; other playlists come from the file constructor.
     */
    private Playlist() {
    }

    /**
     * The playlist that a finished FileTask read. The context is the caller's; nothing more is
     * needed from it.
     *
     * @throws IOException when the file's playlist is not one this class wrote
     */
    public Playlist(FileTask task, Context context) throws IOException {
        try {
            // The task must have finished loading; before that playlistJson is null.
            final JSONObject json = task.playlistJson;
            // toJson's put of a null value removes the key, and optString with a null fallback
            // reads an absent key as null, so null fields come back as null rather than empty.
            this.id = json.optString("id", null);
            this.name = json.optString("name", null);
            this.folder = json.optString("folder", null);
            this.ownerClassName = json.optString("ownerClassName", null);
            this.artworkUrl = json.optString("artworkUrl", null);
            this.album = json.optString("album", null);
            this.artist = json.optString("artist", null);
            this.genre = json.optString("genre", null);
            // The three modes are required. A missing key throws JSONException and an unknown name
            // throws IllegalArgumentException from valueOf; the catch below turns both into
            // IOException.
            this.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            this.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            this.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            if (json.has("trackSource")) {
                this.trackSource = Builder.TrackSource.valueOf(json.getString("trackSource"));
            }
            // Taken as written. The accessors treat an out-of-range value as no current track.
            this.currentIndex = json.getInt("currentIndex");
            final JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject t = tracks.getJSONObject(i);
                // Each track needs a valid type name; uri, title and description may be absent and
                // read as null.
                final AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                this.items.add(item);
            }
            // If this order's length no longer matches the items, inShuffleOrder rejects it and
            // navigation uses item order.
            final JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                this.shuffleOrder.add(order.getInt(i));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Callers see one exception type for any bad playlist.
            throw new IOException("unreadable playlist", e);
        }
    }

    /**
     * The keys here must match those the file constructor reads; trackSource is left out when
     * null.
     */
    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("artworkUrl", artworkUrl);
        json.put("album", album);
        json.put("artist", artist);
        json.put("genre", genre);
        // Enums are stored by name, so a renamed constant makes files that hold the old name
        // unreadable.
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("advanceMode", advanceMode.name());
        if (trackSource != null) {
            json.put("trackSource", trackSource.name());
        }
        json.put("currentIndex", currentIndex);
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            final JSONObject t = new JSONObject();
            t.put("uri", item.uri);
            t.put("title", item.title);
            t.put("description", item.description);
            t.put("type", item.type.name());
            t.put("artist", item.artist);
            t.put("album", item.album);
            t.put("year", item.year);
            tracks.put(t);
        }
        json.put("items", tracks);
        // The integers are stored as JSON numbers and read back with getInt.
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /** Whether the app keeps its playlist in a file (see the manager) rather than building it at each start. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Whether playlists may be changed now: only on the main thread, where the screen and
     * AudioService share them.
     */
    public static boolean checkState() {
        // True only on the main thread; a worker thread without a looper gets null, which is not
        // equal.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The same playlist, whatever its tracks, modes or current track. */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && EqualityUtils.areEqual(id, other.id);
    }

    public int size() {
        return items.size();
    }

    /**
     * An empty list has no valid index.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 while no track is chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not checked: any int is stored, and -1 clears the current track.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    /**
     * A current index of -1 or out of range never matches.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one in play order; before the first only with
     * ALL_TRACKS (to the last). Returns whether the current track changed.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track positionOf gives -1, so position is -2 and only ALL_TRACKS wraps
        // it. Example: sequential with 3 items and current 0 gives position -1; ALL_TRACKS moves
        // to item 2, otherwise it returns false with nothing changed.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // The last play-order position; trackAt maps it to an item.
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track after the current one in play order (the first when none is current);
     * past the last only with ALL_TRACKS (to the first). At a track's end (AUTOMATIC) ONE_TRACK
     * keeps the current track and AdvanceMode.MANUAL stops. Returns whether there is a track to
     * play.
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track's end consults advanceMode and ONE_TRACK; the next button skips both.
        if (trigger == Trigger.AUTOMATIC) {
            if (advanceMode == AdvanceMode.MANUAL) {
                return false;
            }
            // Repeating one track needs a valid current index. With none, ONE_TRACK moves to the
            // first track like OFF.
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
        }
        // Example: sequential with 3 items and current 2 gives position 3, past the end. OFF and
        // ONE_TRACK return false and leave the current track, while ALL_TRACKS wraps to 0. With no
        // current track, position is 0, the first in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** A new random play order that starts with the current track, so every other one follows. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Shuffles the indices 0 to size-1 with the default random source.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop that value rather than the element at that
            // position. Example: current 2 turns [1, 2, 0] into [2, 1, 0], so next visits every
            // other track before reaching the end.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // The list is replaced, not edited. shuffleMode is left alone, so the order is used only
        // while SHUFFLE is set.
        this.shuffleOrder = order;
    }

    private boolean inShuffleOrder() {
        // A shuffleOrder whose size differs from items, for example after items changed, is
        // ignored and item order is used.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size();
    }

    /** The play-order position of a track, -1 for none. */
    private int positionOf(int index) {
        if (inShuffleOrder()) {
            // indexOf gives -1 for an index not in the order, including -1 itself.
            return shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    private int trackAt(int position) {
        // position must be in range; next and previous only pass 0 to size-1.
        return inShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /**
     * Makes a playlist from an asset path (its last segment is the id, the whole path the folder)
     * or from an id and name, and the four resource arrays of tracks.
     */
    public static class Builder {

        public enum TrackSource {
            /** The tracks come from the app's resource arrays at each start. */
            RESOURCES
        }

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * An asset path. When set, build takes the id from its last segment and ignores the
         * constructor's id: "music/live" gives id "live", and a path without a slash is its own
         * id.
         */
        public String path;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public TrackSource trackSource;
        public String artworkUrl;
        public String album;
        public String artist;
        public String genre;
        /**
         * volatile so a cancel set on another thread is seen by the addTracks loop and by build.
         */
        public volatile State state = State.PENDING;
        private String id;
        private String name;
        /**
         * build copies this list, so later setTracks calls don't change playlists already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /** A playlist owned by the given context's class. */
        public Builder(Context context) {
            // id and name stay null; build takes the id from path if it is set.
            this.ownerClassName = context.getClass().getName();
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Replaces the tracks with those of the four arrays (file, title, description, AudioItem.Type name). */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clears first, so the arrays replace the tracks rather than extend them.
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * All four arrays are read at each index of files, so each needs at least files.length
         * entries; an unknown type name throws IllegalArgumentException. State moves from PENDING
         * to RUNNING, and any other state is left as it is.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // A cancel stops adding at the next track; tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /** The playlist, stopped with no current track; null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist();
            if (path != null) {
                playlist.folder = path;
                playlist.id = path.substring(path.lastIndexOf('/') + 1);
            } else {
                playlist.id = id;
            }
            playlist.name = name;
            playlist.items = new ArrayList<>(items);
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.trackSource = trackSource;
            playlist.artworkUrl = artworkUrl;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            // A shuffle order is made even for SEQUENTIAL, so switching to SHUFFLE later finds one
            // ready. With currentIndex at -1, no track is moved to the front.
            playlist.shuffle();
            // A later cancel still moves the builder to CANCELLED, and build then returns null.
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            // May be called from another thread; addTracks and build both check it.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads (FileTask()) or writes (FileTask(Playlist)) the playlist file: a JSON object holding
     * savedTimeMillis and the playlist.
     */
    public static class FileTask {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set from the main thread to cancel, read on the manager's worker thread. */
        public volatile State state = State.PENDING;
        /**
         * Set by load from the file, or by write to the time of writing.
         */
        public long savedTimeMillis;
        /**
         * null for a reading task; write needs it set.
         */
        private final Playlist playlist;
        /**
         * Filled only by a load that gets past reading; the Playlist file constructor reads it.
         */
        private JSONObject playlistJson;

        public FileTask() {
            this.playlist = null;
        }

        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file; does nothing once cancelled.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         * @throws IOException when it can't be read or isn't a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            // A task loads at most once: any state but PENDING returns at once, so a cancel before
            // the start skips reading entirely.
            if (state != State.PENDING) {
                return;
            }
            state = State.RUNNING;
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads from the app's private files directory. A missing file throws
                // FileNotFoundException, an IOException, so the handler below marks the task
                // FAILED.
                final InputStream in = context.openFileInput(filename);
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    // The cancel flag is checked between reads, so reading a large file stops
                    // early.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // A cancel returns with state CANCELLED, no exception and playlistJson still
                    // null.
                    return;
                }
                // The whole file is decoded as UTF-8, matching write.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                this.savedTimeMillis = json.getLong("savedTimeMillis");
                this.playlistJson = json.getJSONObject("playlist");
                // Only RUNNING becomes FINISHED, so a cancel made during parsing stays CANCELLED
                // even though playlistJson is filled.
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("unreadable playlist file " + filename, e);
            }
        }

        /** Writes the playlist with the current time as its saved time. */
        public void write(DataOutputStream out) throws IOException {
            try {
                // Set before serializing, so it changes even if toJson throws. The caller owns
                // out, which is neither flushed nor closed here, and state is not touched.
                this.savedTimeMillis = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("playlist", playlist.toJson());
                // Only the raw UTF-8 JSON text is written, with no length prefix, so load can read
                // the whole file back as one object.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
