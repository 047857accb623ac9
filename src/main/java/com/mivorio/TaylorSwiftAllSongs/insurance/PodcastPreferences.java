/*
 * Reads the play mode from a private preferences file, where it is kept under PLAY_MODE as the
 * constant's name.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored play mode, STREAM when none is stored.
     */
    static PlayMode getPlayMode(Context context) {
        String name = context.getSharedPreferences("com.mivorio.TaylorSwiftAllSongs.insurance.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAY_MODE", PlayMode.STREAM.name());
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no PlayMode
        // constant, so a stale or edited value fails here.
        return PlayMode.valueOf(name);
    }
}
