/*
 * Drives the launched screen through its options menu and its rows' context menus with AppHost. It
 * checks what reaches Android: share intents, stored preferences, service state, dialogs and their
 * sections, settings and permission requests, and default sounds. A local HTTP server, started
 * before each test, serves a status page whose numbers and song title reappear in the live
 * stream's track info. writePlaylist stores a six-track playlist file before launch; without it,
 * launch shows three tracks. Helpers tap menus and rows as a user would, and the tests then call
 * settle() so background and service work has run before asserting.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's options menu and a row's context menu, through the activity as the launcher starts
 * it. Android's part (opening a menu, answering a dialog, granting a permission, the settings
 * screen's result, the telephony type) is the test's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio556675MenusTest {
    /**
     * Asset folder holding the tracks; writePlaylist's asset names resolve against it.
     */
    private static final String FOLDER = "Audio556675/playlist_999536_781143_556675";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Built with each test instance, so its constructor's resets happen before every test.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;
    private ActivityController<Audio556675> controller;
    private Audio556675 activity;

    /** The live stream's server, with its status page. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The numbers and title in this body are what the stream's track info shows, as the
            // assertions below spell out: 12 listeners, 9 unique, peak 40, max 100, 128 kbps.
            byte[] body = "<html><body>12,1,40,100,9,128,Placeholder Song</body></html>".getBytes(StandardCharsets.UTF_8);
            // The length passed is the byte count of the encoded body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The playlist file the manager loads at start: the three asset tracks, a tagged web track
     * (3), a live stream of the local server (4) and an asset that is missing (5).
     */
    private void writePlaylist() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(null, null);
        builder.path = FOLDER;
        // Positions 0 to 5: three assets, the web file, the stream, and track_09.wav, which
        // playing reports as unplayable.
        builder.addTracks(new String[] {"track_01.wav", "track_02.wav", "track_03.wav", base + "/tracks/web.mp3", base + "/stream", "track_09.wav"},
                new String[] {"Morning Tone", "Evening Tone", "Quiet Chime", "Web Tone", "Test Radio", "Missing Tone"},
                new String[] {"A one-second tone at 440 Hz.", "", "", "", "A placeholder stream.", ""},
                new String[] {"ASSET", "ASSET", "ASSET", "WEB_FILE", "LIVE_STREAM", "ASSET"});
        Playlist playlist = builder.build();
        // Tags set on the built item are written with it, so share and info texts can include
        // them.
        AudioItem web = playlist.getItem(3);
        web.artist = "Placeholder Artist";
        web.album = "Placeholder Album";
        web.year = "2001";
        // Written to the app's private files with mode 0 before launch, so the manager finds it at
        // start.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio556675_playlist.json", 0))) {
            new Playlist.FileTask(playlist).write(out);
        }
    }

    private void launch() {
        controller = host.launch();
        activity = controller.get();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private Menu options() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Selects an entry of the options menu (or of its submenus) as a tap on it does. */
    private void choose(int id) {
        // performIdentifierAction also reaches entries inside submenus and runs the activity's
        // item handling as a tap does.
        options().performIdentifierAction(id, 0);
    }

    /** Whether the entry shows checked when the options menu is opened again. */
    private boolean checkedWhenOpened(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).showOverflowMenu();
        // settle runs whatever opening the overflow posted, so the check state read next is the
        // one the opened menu shows.
        host.settle();
        return options().findItem(id).isChecked();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        RecyclerView list = list();
        // Measured and laid out by hand so the adapter binds view holders; a position that is not
        // bound gives null here.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row: the context menu's dialog, whose list holds the entries. */
    private AlertDialog longPress(int index) {
        assertTrue(row(index).performLongClick());
        // The context menu appears as an AlertDialog, so the latest alert dialog is the menu just
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Each list item's string form is the entry title as shown.
            titles.add(menu.getListView().getItemAtPosition(i).toString());
        }
        return titles;
    }

    /** Long-presses the row and taps the entry with that title. */
    private void pick(int index, String title) {
        AlertDialog menu = longPress(index);
        // A title the menu does not offer gives index -1.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(title));
    }

    private String sent() {
        // Consumes the next started activity, so consecutive calls check consecutive shares.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A section's text, null when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE, GONE or INVISIBLE, yields null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /** What the switch on the system's "modify system settings" screen sets. */
    private void setCanWrite(boolean allowed) {
        // Write-settings access is an app op: MODE_ALLOWED grants it and MODE_ERRORED refuses it.
        shadowOf((AppOpsManager) host.app.getSystemService("appops")).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Answers the pending storage permission request as the system's dialog does when the user
     * allows it, and returns the request's code.
     */
    private int allowStorage() {
        // The permission request shows up as an activity started for result that carries the names
        // asked for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(names));
        // Granted before the result is delivered, so the activity's check on receiving it finds
        // the permission held.
        shadowOf(host.app).grantPermissions(STORAGE);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        // The request code tells which sound entry asked: the sound test expects 1, 2 and 3 for
        // ringtone, notification and alarm.
        return request.requestCode;
    }

    /** The title of MediaStore's entry that is the default sound of that type, or null. */
    private String defaultSound(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (sound == null) {
            return null;
        }
        // Scans the external media table for the id at the end of the default's URI; a default
        // with no matching row gives the empty string, which differs from null.
        try (Cursor cursor = host.app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getLong(cursor.getColumnIndex(Media._ID)) == ContentUris.parseId(sound)) {
                    return cursor.getString(cursor.getColumnIndex(Media.TITLE));
                }
            }
        }
        return "";
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentOneElseTheTitle() throws Exception {
        writePlaylist();
        launch();
        choose(R.id.share);
        // With nothing played yet, the share text falls back to the list's title.
        assertEquals("Listening to All Tracks", sent());

        // Row 3 is the web track; while it plays, the text is its title and URL only.
        row(3).performClick();
        host.settle();
        assertTrue(player().isPlaying());
        choose(R.id.share);
        assertEquals("Listening to Web Tone " + base + "/tracks/web.mp3", sent());

        choose(R.id.stop);
        host.settle();
        // Once stopped, the same track is still current, and the text now adds artist, album and
        // year.
        choose(R.id.share);
        assertEquals("Listening to Web Tone (Placeholder Artist, Placeholder Album, 2001) " + base + "/tracks/web.mp3", sent());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileTheSpinnerShows() throws Exception {
        writePlaylist();
        launch();
        // Six rows come from the written file.
        assertEquals(6, list().getAdapter().getItemCount());
        MenuItem refresh = options().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        choose(R.id.refresh);
        // The refresh entry's action view expands at once, before the reload has run.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        // After settle the spinner collapses and the list is back to three tracks; the second
        // one's description replaces the written file's empty one, and the manager records SAVED.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("A one-second tone at 660 Hz.", ((TextView) row(1).findViewById(R.id.item_description)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio556675_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void gotoCurrentTrackToastsAndStopStopsTheService() {
        // No playlist is written here, so the list holds three tracks.
        launch();
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        host.settle();
        assertTrue(player().isPlaying());
        choose(R.id.stop);
        host.settle();
        // The stop entry makes the service stop itself, not merely pause.
        assertTrue(player().isStopped());
        assertTrue(shadowOf(player()).isStoppedBySelf());
    }

    @Test
    public void shuffleAndRepeatChoicesAreStoredAppliedAndCheckedNextTime() {
        launch();
        // The adapter's playlist is the object the menu choices change.
        Playlist playlist = ((AudioListAdapter) list().getAdapter()).playlist;
        assertTrue(checkedWhenOpened(R.id.shuffle_mode_off));
        assertTrue(checkedWhenOpened(R.id.repeat_mode_off));

        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_all);
        // Each choice is stored, applied to the adapter's playlist and passed to the service, all
        // without a settle in between.
        SharedPreferences stored = host.app.getSharedPreferences("com.mivorio.TaylorSwiftAllSongs.insurance.AudioActivity", 0);
        assertEquals("SHUFFLE", stored.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", stored.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertTrue(checkedWhenOpened(R.id.shuffle_mode_on));
        assertTrue(checkedWhenOpened(R.id.repeat_mode_all));

        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_single);
        // Off maps to SEQUENTIAL and single to ONE_TRACK.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertTrue(checkedWhenOpened(R.id.shuffle_mode_off));
        assertTrue(checkedWhenOpened(R.id.repeat_mode_single));
        // The repeat entries form a single choice: choosing one unchecks the other.
        assertFalse(options().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsProgressThenTheSectionsThatHaveAValue() throws Exception {
        // The screen opens its own descriptor of the asset: tags are keyed by the asset's place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is track_01.wav's offset inside the package, the same offset the screen's own
        // descriptor of that asset has.
        AssetFileDescriptor file = host.app.getAssets().openFd(FOLDER + "/track_01.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
        writePlaylist();
        launch();

        pick(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shows while the tags are read in the background, which runs only on
        // settle.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.settle();
        assertFalse(progress.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tagged Tone", section(dialog, R.id.title_text));
        assertEquals("Placeholder Artist", section(dialog, R.id.artist_text));
        // Without an album tag, the heading hides along with the text.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertNull(section(dialog, R.id.album_text));
        assertNull(section(dialog, R.id.year_text));
        assertNull(section(dialog, R.id.shoutcast_text));
        // The description comes from the playlist, not from the tags.
        assertEquals("A one-second tone at 440 Hz.", section(dialog, R.id.description_text));
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        host.settle();
        assertFalse(dialog.isShowing());

        pick(4, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        // Managed dialogs reuse one instance per id, so the earlier dialog object shows again,
        // refilled with the stream's sections.
        assertTrue(dialog.isShowing());
        // The stream's title is followed by the song title read from the status page.
        assertEquals("Test Radio\n\nPlaceholder Song", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.artist_text));
        assertNull(section(dialog, R.id.album_text));
        assertNull(section(dialog, R.id.year_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                section(dialog, R.id.shoutcast_text));
        assertEquals("A placeholder stream.", section(dialog, R.id.description_text));
    }

    @Test
    public void soundEntriesAskForSettingsThenStorageThenSetTheDefault() {
        // Setting a sound needs mounted external storage, write-settings access and the storage
        // permission, each requested in turn.
        ShadowEnvironment.setExternalStorageState("mounted");
        setCanWrite(false);
        launch();
        pick(0, "Set as ringtone");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming without write-settings access opens the system's settings screen for this
        // package with request code 50.
        confirm.findViewById(android.R.id.button1).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.mivorio.TaylorSwiftAllSongs.insurance", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // The first pass continues the ringtone request begun above, so it picks nothing; the
        // other passes start from their own rows.
        String[] entries = {null, "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] titles = {"Morning Tone", "Evening Tone", "Quiet Chime"};
        for (int i = 0; i < 3; i++) {
            if (entries[i] != null) {
                pick(i, entries[i]);
            }
            // Nothing is set until the storage permission is granted.
            assertNull(defaultSound(types[i]));
            // The request code for pass i is i + 1.
            assertEquals(i + 1, allowStorage());
            host.settle();
            assertEquals(titles[i], defaultSound(types[i]));
            // Denied again so the next entry must ask anew.
            shadowOf(host.app).denyPermissions(STORAGE);
        }
    }

    @Test
    public void aLiveStreamIsNoSoundAndWithoutTelephonyNoRingtoneIsOffered() throws Exception {
        ShadowEnvironment.setExternalStorageState("mounted");
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        writePlaylist();
        launch();
        pick(4, "Set as alarm sound");
        // Row 4 is the stream, so the alarm entry is refused with a toast and nothing is requested
        // or set.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), entries(longPress(0)));
        // Without telephony the ringtone entry drops out, and the next long press already shows
        // the shorter menu.
        shadowOf((TelephonyManager) activity.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), entries(longPress(0)));
    }

    @Test
    public void shareOfARowSendsThatTracksText() throws Exception {
        writePlaylist();
        launch();
        pick(3, "Share");
        // A row's share includes the tags even though the track is not playing.
        assertEquals("Listening to Web Tone (Placeholder Artist, Placeholder Album, 2001) " + base + "/tracks/web.mp3", sent());
        pick(1, "Share");
        // A track without tags gives just its title.
        assertEquals("Listening to Evening Tone", sent());
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoAndTheStatusText() throws Exception {
        writePlaylist();
        launch();
        // Row 5 is the missing asset; playing it fails and the status text says so.
        row(5).performClick();
        host.settle();
        assertEquals("Unable to play Missing Tone", status());
        pick(4, "Track info");
        host.settle();
        Dialog before = ShadowDialog.getLatestDialog();

        // Recreation rebuilds the shown dialog and keeps the status text; a new dialog instance is
        // expected.
        controller.recreate();
        host.settle();
        activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Test Radio\n\nPlaceholder Song", section(dialog, R.id.title_text));
        assertNull(section(dialog, R.id.artist_text));
        assertTrue(section(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
        assertEquals("Unable to play Missing Tone", status());
    }

    @Test
    public void recreationWhileAnAssetsTrackInfoIsFetchedAndThePlaylistLoadsFetchesItAgain() {
        launch();
        // No settle before recreating, so the info fetch and the playlist load are still queued
        // when the activity goes.
        pick(0, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        controller.recreate();
        activity = controller.get();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With no tags added, the title section shows the playlist's title for the asset.
        assertEquals("Morning Tone", section(dialog, R.id.title_text));
    }

    @Test
    public void comingBackLoadsOrExpandsThePlaylistAsTheManagerLeftIt() throws Exception {
        launch();
        assertEquals(3, list().getAdapter().getItemCount());
        controller.pause().stop();
        host.settle();
        // Stopping lets the manager save; SAVED is what the restart reads.
        assertEquals(PlaylistStatus.SAVED, Audio556675_PlaylistManager.readStatus(host.app));
        writePlaylist();
        // A file written while stopped is loaded on restart, giving six rows.
        controller.restart().resume();
        host.settle();
        assertEquals(6, list().getAdapter().getItemCount());

        controller.pause().stop();
        host.settle();
        // With the status marked EXPANDED, the restart expands the playlist again instead of
        // loading the file, leaving three rows.
        host.app.getSharedPreferences("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart().resume();
        host.settle();
        assertEquals(3, list().getAdapter().getItemCount());
    }
}
