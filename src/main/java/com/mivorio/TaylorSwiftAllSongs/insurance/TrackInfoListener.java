/*
 * One callback, taking the tags of a single track.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * Receives a track's tags; ShowLoadedTrackInfo implements it. A null info means none could be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
