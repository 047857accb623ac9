/*
 * Drives SetRingtoneService with a start intent and checks three outcomes: the MediaStore audio
 * rows it writes, the default sound RingtoneManager then reports, and the local broadcasts it
 * sends back. listen() records every RINGTONE_SET or ERROR broadcast before each test.
 * setAsSound() starts the service and calls host.settle() before returning, and every check reads
 * state only after that. onlyEntry() reads back the single audio row, compares its file byte for
 * byte with the source, and returns the row's content URI so it can be compared with the default.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** MediaStore is Robolectric's FakeMediaProvider, which keeps its entries and files like Android's. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name is this prefix plus a suffix, so the trailing dot matters, and
     * changing this string renames everything the test sends and listens for.
     */
    private static final String SERVICE = "com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.";
    private static final String FOLDER = "Audio556675/playlist_999536_781143_556675";
    private final AppHost host = new AppHost();
    /**
     * The receiver fills this in arrival order, and actions() turns it into the list of action
     * names the tests compare.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // Makes Environment.getExternalStorageState() report mounted storage before any service
        // start in the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen's filter.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // Intents that carry the default category still match, and one with no category matches
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with the app's LocalBroadcastManager, so only broadcasts sent through that
        // same local manager reach the list, not system-wide ones.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the service with the intent Audio556675.setAsSound sends. */
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        host.settle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private List<ContentValues> entries() {
        List<ContentValues> entries = new ArrayList<>();
        // With no projection or selection, every column of every external audio row is read, and
        // try-with-resources closes the cursor even if copying a row fails.
        try (Cursor cursor = host.app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues entry = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, entry);
                entries.add(entry);
            }
        }
        return entries;
    }

    /** The only entry, with its file holding the given bytes, in the given folder and flagged. */
    private Uri onlyEntry(String title, String directory, String flag, byte[] bytes) throws Exception {
        List<ContentValues> entries = entries();
        assertEquals(1, entries.size());
        ContentValues entry = entries.get(0);
        assertEquals(title, entry.getAsString(Media.TITLE));
        assertEquals(directory, entry.getAsString(Media.RELATIVE_PATH));
        // The type flag must read back as the string 1, e.g. IS_RINGTONE for a ringtone, so a row
        // flagged only for another type fails here.
        assertEquals("1", entry.getAsString(flag));
        // DATA holds the file's path on disk, so this proves the full contents were written and
        // not just the row.
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(entry.getAsString(Media.DATA))));
        // Builds the row's content URI from its _ID, e.g. id 3 gives the external audio URI ending
        // in /3, which is the form the defaults are compared against.
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, entry.getAsLong(Media._ID));
    }

    private byte[] asset(String name) throws Exception {
        // Reads the source straight from the app's assets in the same folder passed as
        // AUDIO_FOLDER, giving the bytes the copy must equal.
        return host.app.getAssets().open(FOLDER + "/" + name).readAllBytes();
    }

    @Test
    public void setsTrackOneAsRingtone() throws Exception {
        setAsSound(new AudioItem("track_01.wav", "Morning Tone", "", AudioItem.Type.ASSET), TYPE_RINGTONE);

        Uri uri = onlyEntry("Morning Tone", Environment.DIRECTORY_RINGTONES, Media.IS_RINGTONE, asset("track_01.wav"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
        assertEquals(Collections.singletonList(SERVICE + "RINGTONE_SET"), actions());
    }

    @Test
    public void setsTrackTwoAsAlarm() throws Exception {
        setAsSound(new AudioItem("track_02.wav", "Evening Tone", "", AudioItem.Type.ASSET), TYPE_ALARM);

        Uri uri = onlyEntry("Evening Tone", Environment.DIRECTORY_ALARMS, Media.IS_ALARM, asset("track_02.wav"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        // Setting the alarm must leave the ringtone default unset, so only the requested type
        // changes.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
        assertEquals(Collections.singletonList(SERVICE + "RINGTONE_SET"), actions());
    }

    @Test
    public void aMissingAssetGivesErrorAndChangesNoDefault() {
        // The test expects no asset by this name in FOLDER, so opening it fails, and the service
        // must send ERROR with a message, write no row and set no default.
        setAsSound(new AudioItem("track_09.wav", "No Such Tone", "", AudioItem.Type.ASSET), TYPE_RINGTONE);

        assertEquals(Collections.singletonList(SERVICE + "ERROR"), actions());
        assertNotNull(received.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertEquals(Collections.emptyList(), entries());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    @Test
    public void copiesAWebTrackFromItsUri() throws Exception {
        byte[] track = "placeholder audio".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort(), and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracks/chime.mp3", exchange -> {
            // The declared length equals the body, so the response ends exactly at its last byte.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/chime.mp3";
            setAsSound(new AudioItem(uri, "Quiet Chime", "", AudioItem.Type.WEB_FILE), TYPE_NOTIFICATION);
        } finally {
            // The server is stopped before the checks, so the download must already be on disk
            // when setAsSound() returns.
            server.stop(0);
        }

        // The downloaded body must land unchanged in the notifications folder, because the type
        // sent is TYPE_NOTIFICATION.
        Uri uri = onlyEntry("Quiet Chime", Environment.DIRECTORY_NOTIFICATIONS, Media.IS_NOTIFICATION, track);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
        assertEquals(Collections.singletonList(SERVICE + "RINGTONE_SET"), actions());
    }
}
