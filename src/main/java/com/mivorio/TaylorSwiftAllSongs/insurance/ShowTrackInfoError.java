/*
 * Error path of the track-info flow: it ends the waiting dialog and shows a long toast. Dialog 2
 * and the track-info fields stay as they were.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable
{
    final Audio556675 audio;

    ShowTrackInfoError(Audio556675 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
