/*
 * Reads the four tags of a remote or local track off the main thread and hands them to the
 * listener. The retriever is released on every path.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at its uri. A track that can't be read still reaches the listener,
 * with every tag null, so the dialog shows the playlist's title.
 */
class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes http and https addresses.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // On success a missing tag is null, as readTags returns it.
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or reading yields four nulls, so onPostExecute
            // can always index 0 to 3.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Runs on the main thread, and only when the task was not cancelled.
        this.listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
