/*
 * Runs one request per intent on the IntentService's worker thread: onHandleIntent reads the item,
 * folder and type, addToMediaStore opens the track through open, writes it out with copy and
 * registers it through insert, then the returned uri becomes the default. Any failure along that
 * path turns into the ERROR broadcast. The outcome goes out through LocalBroadcastManager, so it
 * reaches only receivers registered in this process. Before Android Q the file is written directly
 * into the public folder; from Q on, MediaStore creates the file and the track is streamed into
 * it.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the matching
 * public folder of external storage, adds it to MediaStore's audio and sets it as the default of
 * its type. Broadcasts RINGTONE_SET when done, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item gives null here; open then throws NullPointerException inside the try,
        // which is reported as ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = addToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Added so that filters declaring the default category still match the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of its type, under the uri's last name, as an entry
     * of MediaStore's audio with its title and the flag of its type, and returns the entry's uri.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The type picks both the public folder and the MediaStore flag column; for example,
        // TYPE_ALARM stores the file under the alarms folder with IS_ALARM true.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // Opened first, so that a missing track leaves no entry behind.
        InputStream in = open(item, folder);
        try {
            // The file name is the uri's last segment, so "tracks/song.mp3" is stored as
            // "song.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore makes the file in the folder; the track is written into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = insert(values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            // Before Q the file is written by path, and the DATA column later tells MediaStore
            // where it is.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            // FileOutputStream truncates any file already of that name, so a second request for
            // the same track overwrites it.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return insert(values);
        } finally {
            // The input is closed here on every path; copy closes only the output.
            in.close();
        }
    }

    /** An asset under the playlist's folder, as the screen reads it, or the file at the uri. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "tracks" and uri "song.mp3" the asset read is "tracks/song.mp3"; a null
            // or empty folder reads "song.mp3" from the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Any other uri is opened as a URL, so it must carry a scheme that java.net.URL accepts.
        return new URL(item.uri).openStream();
    }

    /**
     * A null insert result is turned into an IOException, so onHandleIntent reports ERROR rather
     * than setting a null default.
     */
    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore took no entry for " + values);
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; it always closes the output, while the caller
     * stays responsible for the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
