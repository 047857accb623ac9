/*
 * Used where no tags are read. Like ShowLoadedTrackInfo, it closes dialog 3 and stops the progress
 * timer before dialog 2. It refreshes the adapter before the fields and showingTrackInfo are set.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

/**
 * Opens dialog 2 with only the item's title and description. All other track fields are cleared so
 * no earlier values remain.
 */
final class ShowPlainTrackInfo implements Runnable
{
    final Audio556675 audio;
    final AudioItem item;

    ShowPlainTrackInfo(Audio556675 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopProgressTimer();
        audio.refreshAdapter();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after all six fields are written, so the display takes this item's values.
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
