/*
 * Reads a track's tags with a MediaMetadataRetriever from a slice of an asset descriptor, then
 * hands the four-slot result to the listener in onPostExecute. The retriever and the descriptor
 * are released whether the read succeeds or fails.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets and closes its descriptor. A track that can't be
 * read still reaches the listener, with every tag null, so the dialog shows the playlist's title.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed in is used.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's bytes within the packed file.
            // setDataSource throws IllegalArgumentException, a RuntimeException, when it can't
            // read them.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
