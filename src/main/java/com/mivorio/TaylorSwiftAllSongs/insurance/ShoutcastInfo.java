/*
 * Holds one server status, seven values long. Values are set once in the constructor and never
 * change. ShoutcastInfoTask builds it from the page, and PlaylistData reuses it for a playlist's
 * status.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * A Shoutcast server's status, as its /7.html page gives it. {@link #empty()} stands for a status
 * that could not be had; the screen tells it apart by identity.
 */
class ShoutcastInfo {
    /**
     * The single shared empty instance; a page that reads as zeros and "" still yields a new
     * object, so only a failed fetch is identical to it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is up, 0 while it is down. */
    final int onlineStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * Private, unlike the numbers, and read only through getSongTitle.
     */
    private final String songTitle;

    /** The values in the order of the status page. */
    ShoutcastInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; empty when the server names none. */
    String getSongTitle() {
        return this.songTitle;
    }
}
