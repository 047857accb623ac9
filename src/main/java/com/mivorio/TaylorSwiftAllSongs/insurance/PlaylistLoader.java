/*
 * Declares only the pair of callbacks a playlist load reports through: onPlaylistReady with the
 * stream's status, and onFileNameReported with a file name and an int result code.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * Holds the listener that TrackInfoPlaylistListener implements; nothing loads through it yet.
 */
final class PlaylistLoader {

    interface PlaylistLoadListener {
        /** A stream's playlist is ready, with the stream's status. */
        void onPlaylistReady(PlaylistData playlistData);

        /** Reports a file name with a result code; TrackInfoPlaylistListener keeps it as lastBadHtml for -1 and -3. */
        void onFileNameReported(String fileName, int resultCode);
    }
}
