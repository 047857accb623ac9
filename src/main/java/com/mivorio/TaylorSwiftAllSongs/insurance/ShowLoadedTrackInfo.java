/*
 * Shows one item's loaded tags in dialog 2. The title and description always come from the item,
 * and the artist, album and year come from the tags. It works as the TrackInfoListener for that
 * item and writes the screen's track-info fields before redrawing.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

final class ShowLoadedTrackInfo implements TrackInfoListener
{
    final Audio556675 audio;
    final AudioItem item;

    ShowLoadedTrackInfo(Audio556675 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the progress timer stopped before dialog 2 opens, so the two
        // dialogs are never shown together.
        audio.removeDialog(3);
        audio.stopProgressTimer();
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, so a stream status left from an earlier display does not stay.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        // Set before refreshAdapter, so the adapter redraws with the flag already on.
        audio.showingTrackInfo = true;
        audio.refreshAdapter();
        audio.showDialog(2);
    }
}
