/*
 * Carries a stream's status out of a playlist load. It adds nothing to ShoutcastInfo and passes
 * all seven values, in status-page order, straight up.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * A loaded stream playlist as PlaylistLoader.PlaylistLoadListener receives it: the stream's status,
 * which TrackInfoPlaylistListener hands to showTrackInfo.
 */
class PlaylistData extends ShoutcastInfo {

    PlaylistData(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        super(currentListeners, onlineStatus, peakListeners, maxListeners, uniqueListeners, bitrate, songTitle);
    }
}
