/*
 * Declares what a client asks of the download cache: changing a track's status, progress and
 * downloaded flag, starting and deleting downloads, and querying a track's item, cache entry and
 * file path.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.PendingIntent;

/**
 * What a client of the download cache asks of it: each track is keyed by its uri.
 */
public interface AudioCacheController {

    /** Told of every change of a track's status. */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this only when the status really changes, and only after
         * its lock is released.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    /** Sets whether the track is downloaded. */
    void setItemFlag(String key, boolean flag);

    boolean downloadNow(String file);

    /**
     * Starts downloading the track; overwrite fetches it again even if it is cached. When autoplay
     * is set, autoplayIntent is sent once the file is there. False if nothing was started.
     */
    boolean download(String file, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /** Deletes the downloaded file of the track. False if there was nothing to delete. */
    boolean delete(String file);

    CacheItem getItem(String file);

    boolean hasCacheEntry(String file);

    boolean isItemCached(String file);

    /** The path of the track's file, or empty text. */
    String getItemPath(String file);
}
