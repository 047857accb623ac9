/*
 * Links one item to the track-info screen. A ready playlist goes to showTrackInfo along with that
 * item. A reported file name may be kept as the screen's lastBadHtml.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * Bound to one item. A ready playlist is passed on to show that item's track info.
 */
final class TrackInfoPlaylistListener implements PlaylistLoader.PlaylistLoadListener
{
    final Audio556675 audio;
    final AudioItem item;

    TrackInfoPlaylistListener(Audio556675 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPlaylistReady(PlaylistData playlistData)
    {
        // The item is fixed at construction, so each load needs its own listener.
        audio.showTrackInfo(item, playlistData);
    }

    @Override
    public final void onFileNameReported(String fileName, int resultCode)
    {
        // Only result codes -3 and -1 are remembered
        if (resultCode != -3 && resultCode != -1)
        {
            return;
        }
        // Any other code leaves the earlier lastBadHtml value in place.
        audio.lastBadHtml = fileName;
    }
}
