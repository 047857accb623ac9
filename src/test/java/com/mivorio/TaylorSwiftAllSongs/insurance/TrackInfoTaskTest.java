/*
 * Checks that both track-info tasks pass a track's tags to their listener in the order title,
 * album, artist, year. tag() registers tags with Robolectric's ShadowMediaMetadataRetriever under
 * a DataSource, and a task sees them only if it opens that same source. For the asset task that
 * source is an AssetFileDescriptor's descriptor, offset and length, and for the URL task it is the
 * URI with an empty header map. A cancelled task must reach no listener.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final AppHost host = new AppHost();
    private final List<List<String>> loaded = new ArrayList<>();
    /**
     * Each call adds one four-item list, and Arrays.asList keeps a null year as null.
     */
    private final TrackInfoTask.Listener listener = (title, album, artist, year) -> loaded.add(Arrays.asList(title, album, artist, year));

    private static void tag(DataSource source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        // A null year registers no year key, so the retriever has no year to return.
        if (year != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
        }
    }

    @Test
    public void assetTaskHandsOverTheAssetsTags() throws Exception {
        // As the screen opens it: the playlist's folder, then the track's file name.
        AssetFileDescriptor file = host.app.getAssets().openFd("Audio556675/playlist_999536_781143_556675/track_01.wav");
        // Metadata is keyed by this DataSource, so it must match exactly the descriptor, start
        // offset and length the task gives the retriever.
        tag(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                "Morning Tone", "Placeholder Album", "Placeholder Artist", "2001");

        new AssetTrackInfoTask(listener).execute(file);
        host.settle();

        assertEquals(Collections.singletonList(Arrays.asList("Morning Tone", "Placeholder Album", "Placeholder Artist", "2001")), loaded);
    }

    @Test
    public void uriTaskHandsOverTheTracksTagsAndNullForAMissingOne() {
        String uri = "http://127.0.0.1/tracks/evening.mp3";
        // The empty header map is part of the key, and no server listens here because the shadow
        // retriever answers from what tag() registered.
        tag(DataSource.toDataSource(uri, new HashMap<String, String>()), "Evening Tone", "Other Album", "Other Artist", null);

        new UrlTrackInfoTask(listener).execute(uri);
        host.settle();

        assertEquals(Collections.singletonList(Arrays.asList("Evening Tone", "Other Album", "Other Artist", null)), loaded);
    }

    @Test
    public void cancelledTasksCallNoListener() {
        String uri = "http://127.0.0.1/tracks/evening.mp3";
        tag(DataSource.toDataSource(uri, new HashMap<String, String>()), "Evening Tone", "Other Album", "Other Artist", "2002");
        List<ShoutcastInfo> statuses = new ArrayList<>();

        // The cancel comes before settle(), so the listener must get no result even though tags
        // are registered for this URI.
        new UrlTrackInfoTask(listener).execute(uri).cancel(true);
        // Nothing serves port 1, and the status callback must stay uncalled because the task is
        // cancelled, however its background work ends.
        new ShoutcastInfoTask(statuses::add).execute("http://127.0.0.1:1/stream").cancel(true);
        host.settle();

        assertEquals(Collections.emptyList(), loaded);
        assertEquals(Collections.emptyList(), statuses);
    }
}
