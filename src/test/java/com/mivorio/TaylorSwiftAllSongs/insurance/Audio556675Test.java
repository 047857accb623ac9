/*
 * Drives the Audio556675 activity as a launch does and checks three jobs end to end: expanding the
 * playlist on the first run and loading it on later runs, playing tracks through AudioService, and
 * the repeat and shuffle indicators. Each test launches through the shared AppHost, gets the
 * running AudioService from it, and calls settle() after each action before asserting on the
 * results. rows() forces a layout before the list is read, because a RecyclerView attaches no row
 * views until it has been measured and laid out.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen's own jobs, through the activity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio556675Test {
    /**
     * Prefix of the manager's broadcast actions; the receiver strips it, so the list holds bare
     * names such as PLAYLIST_EXPANDED.
     */
    private static final String MANAGER = "com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.";
    private final AppHost host = new AppHost();

    /**
     * Returns the titles of the rows the RecyclerView has attached, after measuring and laying out
     * the whole window at exactly 720 by 1280. Only attached rows are read, so a list taller than
     * that height would come back short; three tracks fit.
     */
    private static List<String> rows(Audio556675 activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return rows;
    }

    private static String text(Audio556675 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Settles after the click so the asserts that follow see the service's reaction, not just the
     * click.
     */
    private void click(Audio556675 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Reads an indicator's tint; the cast fails if the image has no color filter or a filter of
     * another kind.
     */
    private static int tint(Audio556675 activity, int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        final List<String> broadcasts = new ArrayList<>();
        // Registered before the launch so the broadcast the first start sends is caught.
        IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_LOADED");
        filter.addAction(MANAGER + "PLAYLIST_EXPANDED");
        // An intent matches only if all of its categories are in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);

        ActivityController<Audio556675> first = host.launch();
        List<String> tracks = rows(first.get());
        assertEquals(List.of("Morning Tone", "Evening Tone", "Quiet Chime"), tracks);
        // No playlist file exists yet, so the first start expands and does not load.
        assertEquals(List.of("PLAYLIST_EXPANDED"), broadcasts);
        assertTrue(host.app.getFileStreamPath("Audio556675_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio556675_PlaylistManager.readStatus(first.get()));
        // The first activity is torn down fully before the second launch, which must then find the
        // file the first one saved.
        first.pause().stop().destroy();
        host.settle();

        // Cleared so only the second start's broadcasts are checked: LOADED and no second
        // EXPANDED.
        broadcasts.clear();
        ActivityController<Audio556675> second = host.launch();
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
        assertEquals(tracks, rows(second.get()));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsDriveTheService() {
        Audio556675 activity = host.launch().get();
        AudioService service = host.service(AudioService.class);
        // Lays the list out so getChildAt(1), the "Evening Tone" row, exists.
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(service.getNowPlayingText(), text(activity, R.id.track_title));
        assertTrue(text(activity, R.id.track_title).contains("Evening Tone"));
        // The 1000 ms track length shown as minutes and seconds: 1000 ms gives "0:01".
        assertEquals("0:01", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        click(activity, R.id.next);
        // NEXT from track 1 goes to 2; PREV below returns to 1.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(text(activity, R.id.track_title).contains("Quiet Chime"));
        click(activity, R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as in a drag; progress 600 becomes service position 600, one to one.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.settle();
        assertEquals(600, service.getCurrentPosition());
    }

    @Test
    public void theShuffleAndRepeatButtonsCycleStoreAndTintTheirModes() {
        Audio556675 activity = host.launch().get();
        AudioService service = host.service(AudioService.class);
        // The tint of a mode that is off, taken before any click.
        int off = tint(activity, R.id.indicator_repeat);

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; both "on" modes share one
        // tint, and OFF returns to the first tint.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        int on = tint(activity, R.id.indicator_repeat);
        assertNotEquals(off, on);
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(on, tint(activity, R.id.indicator_repeat));
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(activity, R.id.indicator_repeat));

        // Shuffle off uses the same tint as repeat off, and shuffle on the same as repeat on.
        assertEquals(off, tint(activity, R.id.indicator_shuffle));
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(on, tint(activity, R.id.indicator_shuffle));
        // Modes are stored by enum name in one preferences file: shuffle under PLAYLIST_MODE,
        // repeat under REPEAT_MODE.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.mivorio.TaylorSwiftAllSongs.insurance.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(activity, R.id.indicator_shuffle));
        assertEquals("OFF", activity.getSharedPreferences("com.mivorio.TaylorSwiftAllSongs.insurance.AudioActivity", 0).getString("REPEAT_MODE", null));
    }
}
