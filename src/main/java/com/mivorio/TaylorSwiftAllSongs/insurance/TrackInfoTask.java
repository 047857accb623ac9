/*
 * Base type for the background fetches behind the track-info dialog, on top of AsyncTask. It
 * supplies the callback that passes four tags and helpers that read them from a
 * MediaMetadataRetriever and release it. Subclasses pick their own parameter and result types.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of one track's info for the track-info dialog. The screen keeps the running
 * task so that it can cancel it; a cancelled task calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year, in that order, from a retriever whose data source is
     * set. A tag the track lacks is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order must match Listener.onTrackInfoLoaded; UrlTrackInfoTask passes the entries by
        // index as title, album, artist, year.
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        // The catch is there because release declares IOException. A failed release is dropped, so
        // it can't replace a caller's result or exception in a finally block.
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
