/*
 * Lists how web tracks are played; streaming is the only mode.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * How tracks on the web are played; they are streamed.
 */
enum PlayMode {
    STREAM
}
