/*
 * Holds an unchangeable snapshot of one cached track: its key, whether its file is downloaded, and
 * one download or playback status.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * What the cache holds about one track, as read at one moment.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STREAMING, STOPPED
    }

    /**
     * Every empty() call returns this one instance, with an empty key, not cached and status NONE,
     * so callers can compare it by reference.
     */
    private static final CacheItem EMPTY = new CacheItem("", false, Status.NONE);

    /** The track's key in the cache (its uri); AudioCacheController.getItemPath gives its file. */
    public final String fileName;
    /** Whether the track's file is downloaded. */
    public final boolean cached;
    public final Status status;

    public CacheItem(String fileName, boolean cached, Status status) {
        this.fileName = fileName;
        this.cached = cached;
        this.status = status;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
