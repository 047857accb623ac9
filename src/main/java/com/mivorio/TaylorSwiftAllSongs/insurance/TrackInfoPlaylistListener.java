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
    public final void onPlaylistReady(PlaylistData playlistdata)
    {
        audio.showTrackInfo(item, playlistdata);
    }

    @Override
    public final void onFileNameReported(String s, int i)
    {
        // Only result codes -3 and -1 are remembered
        if (i != -3 && i != -1)
        {
            return;
        }
        // Any other code leaves the earlier lastBadHtml value in place.
        audio.lastBadHtml = s;
    }
}
