/*
 * Three mutable tag strings for a track, each null until set.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * A track's artist, album and year tags, as ShowLoadedTrackInfo shows them.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
