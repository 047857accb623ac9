package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * A track's artist, album and year tags, as Audio556675$17 shows them.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
