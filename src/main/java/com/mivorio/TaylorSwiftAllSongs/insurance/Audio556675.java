/*
 * Shows a fixed list of audio tracks in a RecyclerView with a play-control bar. From it the user
 * can play, pause, seek, shuffle, repeat, share or cache tracks, view track details, and set a
 * track as a ringtone, notification or alarm sound. The playlist comes either straight from
 * resource arrays in onCreate or, when expandable, from the playlist-manager service, which
 * answers by local broadcast to PlaylistManagerReceiver; each new playlist goes to the bound
 * AudioService through applyPlaylist. onStart binds AudioService and AudioCacheService and
 * registers three local receivers, and onStop saves the playlist, unbinds both services and
 * unregisters the receivers, so service-backed actions only take effect between the two. Shuffle
 * and repeat modes live in a shared preferences file whose values replace the modes a loaded
 * playlist brings, while the list scroll position sits in the activity's own preferences.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The RecyclerView's AudioListAdapter receives this activity as its selection and context-menu
 * listener, so row taps reach onAudioItemSelected and long presses reach onAudioItemContextMenu.
 * Both callbacks identify a track only by its index in the current playlist.
 */
public class Audio556675 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemSelectedListener, AudioListAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentReachability reachabilityChecker = new MivorioActivity.ParentReachability();
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. Task callbacks use it to run dialog changes through that looper.
     */
    private final Handler handler;
    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array, and stays -1 if
     * no entry matches. Share texts pass it to ActivityTitles.getTitle as a fallback title.
     */
    int activityIndex = -1;
    /**
     * Restored from saved state under "LastBad7Html". isNewBadHtml compares a live-stream uri with
     * it; when they are equal, onPrepareDialog shows empty Shoutcast info instead of starting a
     * fetch.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It is replaced by the service's own instance when the two
     * match on connection, and by the manager's instance when a LOADED or EXPANDED broadcast
     * arrives, so other code must not keep a stale reference to it.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The request code (menu group 1 to 3) and track index of a sound-setting request that waits
     * for a permission step; -1 in both means nothing is pending. They outlive the settings screen
     * and the permission dialog, and every end of the chain resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Starting tint until applyToolbarColor runs at the end of onCreate. iconColor tints play,
     * pause, prev, next and the time and title texts, and marks an active shuffle or repeat mode.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyToolbarColor
     * derives it from iconColor.
     */
    private int accentColor = -536870913;
    /**
     * serviceStarted means a bind to AudioService was requested, and serviceBound means the
     * connection arrived. onStop unbinds when either is set, so a bind still in flight is also
     * released.
     */
    private boolean serviceStarted = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Runs on each connection to AudioService. It reconciles the activity's playlist with the
     * service's, refreshes the control bar, and runs any autoplay request that was waiting for the
     * service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The null checks further down cover
            // the case where that reference yields null.
            Audio556675.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audio556675.this.serviceBound = true;
            // The controls are drawn before the playlist reconciliation below; the later playTrack
            // call redraws them again if autoplay fires.
            Audio556675.this.updateControls();
            // A Paused broadcast sent while the activity was not bound never reached the receiver,
            // so the blink of the current-time label is started here when the service is already
            // paused on this playlist.
            if (Audio556675.this.audioService != null && Audio556675.this.isPlaylistActive() && Audio556675.this.audioService.getState() == AudioService.State.Paused && Audio556675.this.blinkTask != null) {
                BlinkTimer timer = Audio556675.this.blinkTask;
                if (!timer.running) {
                    timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                    timer.running = true;
                }
            }
            if (Audio556675.this.playlist != null && Audio556675.this.audioService != null) {
                Playlist servicePlaylist = Audio556675.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's playlist without
                // starting playback. Example: first launch, the service was just created with no
                // playlist, so it simply receives ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio556675.this.audioService.setPlaylist(Audio556675.this.playlist);
                    Audio556675.this.audioService.errorCount = 0;
                    Audio556675.this.audioService.setAutoPlay(false);
                } else if (Audio556675.this.playlist.matches(servicePlaylist)) {
                    Audio556675.this.playlist = servicePlaylist;
                    Audio556675.this.audioService.errorCount = 0;
                    Audio556675.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio556675.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the AutoPlayTrack extra wins over a pending start at
                // track 0. Both flags are reset here, so each request plays at most once. With no
                // playlist yet, neither fires here, and refreshAdapter handles them once the
                // playlist arrives.
                if (Audio556675.this.autoPlayTrack >= 0) {
                    Audio556675.this.playTrack(Audio556675.this.autoPlayTrack);
                    Audio556675.this.autoPlayTrack = -1;
                    Audio556675.this.autoPlayPending = false;
                } else if (Audio556675.this.autoPlayPending) {
                    Audio556675.this.playTrack(0);
                    Audio556675.this.autoPlayPending = false;
                }
            }
            // The indicators are read back from preferences, not from the service's playlist, so
            // the stored modes are what the user sees.
            Audio556675.this.updateShuffleIndicator(Audio556675.this.getShuffleMode());
            Audio556675.this.updateRepeatIndicator(Audio556675.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy, so
            // code that checks only audioService for null can still call it after a disconnect.
            Audio556675.this.serviceBound = false;
        }
    };
    /**
     * Runs when AudioCacheService connects. It makes "audio_cache.dat" the service's current cache
     * file and then asks for this screen's own cache file to be folded in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio556675.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio556675.this.cacheServiceBound = true;
            AudioCacheService audioCacheService = Audio556675.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // If the service already holds a cache under another file name, that cache is
                // stored in the static map and saved to its own file before switching, so its
                // entries are not lost. With no current file name, switchCurrent is called with
                // true instead of false.
                if (audioCacheService.cache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchCurrent("audio_cache.dat", true);
                        } else {
                            AudioCacheService.putCacheMap(audioCacheService.currentFile, audioCacheService.cache);
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.switchCurrent("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCurrent("audio_cache.dat", false);
                }
            }
            String activityCacheFile = "Audio556675_cache.dat";
            // Runs only when the per-activity file is not reported as not found and is not the
            // file the service is already using. The loader service then receives the file name
            // with the merge-and-delete flag set.
            if (activityCacheFile.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityCacheFile) && !activityCacheFile.equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FILENAME", activityCacheFile);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheListener is dropped together with the connection.
            Audio556675.this.cacheServiceBound = false;
            Audio556675.this.cacheListener = null;
        }
    };
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Background colour for the music-controls bar, set from onToolbarSwatchReady whenever the
     * swatch is not -1.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so quick repeated taps replace its text instead of queuing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * These four flags gate both the context-menu entries added in onAudioItemContextMenu and the
     * matching branches of onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Kept only while refreshNeeded is true; it is null whenever onCreateOptionsMenu removed the
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh action should show its progress but the menu item does not exist yet;
     * onCreateOptionsMenu expands it once the item is created. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean showRefresh;
    /**
     * Whether the options menu keeps the refresh item. It is set from playlistExpandable in
     * onCreate and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private boolean retainedInstance;
    /**
     * Whether the playlist is loaded through the manager service instead of being built from
     * resources. It decides the onCreate path, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Phase of the paused-state blink: false means the next tick hides the current-time label,
     * true means it shows it again.
     */
    private boolean titleBlinkOn = false;
    /**
     * Request to start track 0 once both a playlist and the service exist. onCreate resets it to
     * false, and the connection callback and refreshAdapter reset it once consumed.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested through the AutoPlayTrack intent extra; -1 means none. It is consumed
     * once by the service connection or by refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Updates the seek bar and the current-time label from the service once per second. It reposts
     * itself only while the service reports playing, so the loop ends on the first tick after
     * playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio556675.this.audioService != null && Audio556675.this.seekBar != null) {
                int position = Audio556675.this.audioService.getCurrentPosition();
                // -1 means the service has no position. The seek bar clamps the negative value to
                // 0, and the label is forced to "0:00" instead of formatting -1.
                if (position != -1) {
                    Audio556675.this.seekBar.setProgress(position);
                    Audio556675.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio556675.this.seekBar.setProgress(position);
                    Audio556675.this.setCurrentTimeText("0:00");
                }
                if (Audio556675.this.audioService.isPlaying()) {
                    Audio556675.this.seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    private AudioCacheService audioCacheService;
    private AudioCacheListener cacheListener;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio556675.CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation recorded in onCreate from the default display; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog, updateTrackInfoDisplay and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open. OK and cancel clear it, and it is saved so a
     * recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info scroll view, saved when the screen goes down and reapplied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the content of the track-info dialog. showTrackInfo and the TrackInfoTask
     * listener fill them, and they are saved and restored under the TrackInfo* keys; an empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up. A non-null
     * value in saved state makes onCreate treat track info as pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running detail fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    private BlinkTimer blinkTask;
    /**
     * Mirror of the text in the track-title view. It is set even when the view is missing, saved
     * as "StatusText", and decides in several places whether the title shows a real status or the
     * "no track" text.
     */
    private String statusText;

    /**
     * The Handler and the blink timer are made here, before onCreate, so both exist for the whole
     * life of the activity.
     */
    public Audio556675() {
        super();
        this.handler = new Handler();
        // Toggles the current-time label while playback is paused.
        this.blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label alternates between INVISIBLE and VISIBLE. INVISIBLE keeps the
                // label's space, so the controls row does not shift while it blinks.
                int visibility = View.INVISIBLE;
                if (Audio556675.this.currentTimeView != null) {
                    TextView view = Audio556675.this.currentTimeView;
                    // Example: the first tick sees titleBlinkOn false and hides the label, then
                    // flips the flag; the second tick shows it again. stopProgressTimer resets the
                    // label to VISIBLE but leaves the flag as it is.
                    if (Audio556675.this.titleBlinkOn)
                        visibility = View.VISIBLE;
                    view.setVisibility(visibility);
                    Audio556675.this.titleBlinkOn = !Audio556675.this.titleBlinkOn;
                }
            }
        });
    }

    /**
     * Builds "audio_event" from the lower-cased "Audio" plus "_event". The call sites discard the
     * result.
     */
    private static String getEventName() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Audio".toLowerCase());
        stringBuilder.append("_event");
        return stringBuilder.toString();
    }

    /**
     * Accepts only the RingtoneManager types that setAsSound receives. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        // The parameter is reused to hold the string resource id. Example: TYPE_ALARM becomes
        // R.string.alarm_sound, which getString then resolves.
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                i = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                i = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
        }
        return getString(i);
    }

    private SharedPreferences getPrefs() {
        // This file holds REPEAT_MODE and PLAYLIST_MODE, separate from the
        // per-activity preferences used for list position.
        return getSharedPreferences("com.mivorio.TaylorSwiftAllSongs.insurance.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with Enum.valueOf, which throws IllegalArgumentException for a
     * name that is not a RepeatMode constant. A missing key gives OFF, and the fallback to the
     * playlist, then the service, is reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode valueOf = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (valueOf == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        } else
            return valueOf;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key: a missing key gives SEQUENTIAL,
     * and a stored name that is not a ShuffleMode constant throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode valueOf = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (valueOf == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        } else
            return valueOf;
    }

    /**
     * True only when a service reference exists and the service's playlist matches this screen's.
     * It gates seeking, the pause button, the prev/next routing and every AudioServiceReceiver
     * broadcast.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then asks the user to open the system WRITE_SETTINGS screen.
     * onActivityResult picks the request up again under code 50 and moves on to the storage
     * permission step.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_POSITIVE:
                        // Every outcome except the positive button clears the pending pair.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The settings screen is opened for this app's package. The pending
                            // pair is left in place here, because onActivityResult still needs it.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.TaylorSwiftAllSongs.insurance"));
                            Audio556675.this.startActivityForResult(intent, 50);
                            return;
                        }
                        Audio556675.this.pendingRequestCode = -1;
                        Audio556675.this.pendingTrackIndex = -1;
                        return;
                    default:
                        Audio556675.this.pendingRequestCode = -1;
                        Audio556675.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio556675.this.pendingRequestCode = -1;
                Audio556675.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager counts as
        // having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * requestCode is the menu group, 1 to 3, and doubles as the permission request code, so
     * onRequestPermissionsResult can dispatch on it. Group 3 maps to TYPE_ALARM.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_POSITIVE:
                                if (which != DialogInterface.BUTTON_POSITIVE) {
                                    Audio556675.this.pendingRequestCode = -1;
                                    Audio556675.this.pendingTrackIndex = -1;
                                    return;
                                }
                                // Uses the stored pendingRequestCode, read when the button is
                                // pressed, so the permission result comes back with the same 1 to
                                // 3 code.
                                ActivityCompat.requestPermissions(Audio556675.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio556675.this.pendingRequestCode);
                                return;
                            default:
                                Audio556675.this.pendingRequestCode = -1;
                                Audio556675.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio556675.this.pendingRequestCode = -1;
                        Audio556675.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // A request code outside 1 to 3 sets nothing but still clears the pending pair below.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid item index, item
     * not a live stream, and for ringtones a phone radio; each failure shows its own toast.
     * Example: a ringtone request on a device without a phone radio ends in the
     * unable_to_set_ringtone_on_wifi toast, while an alarm request on the same device goes on to
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                // The work runs in SetRingtoneService, which receives the item, the playlist
                // folder and the RingtoneManager type. Its RINGTONE_SET or ERROR broadcast goes to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state and current index, in the
     * activity-private preferences. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // An empty or not yet laid-out list has no fully visible row. Position 0 is stored
            // instead, so refreshAdapter never scrolls to -1.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than inside the
     * intent; only the file name is an extra. The manager answers with PLAYLIST_SAVED or an ERROR
     * carrying ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.SAVE", null, this, Audio556675_PlaylistManager.class);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME", "Audio556675_playlist.json");
        Audio556675_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view right away when the menu item exists. Otherwise it records
     * the wish in showRefresh, and onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        boolean showLater = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            showLater = false;
        }
        this.showRefresh = showLater;
    }

    /**
     * Collapses the refresh action and drops any delayed request, so a later menu creation does
     * not expand it again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.showRefresh = false;
    }

    /**
     * Hands the manager a playlist shell carrying only path, advance, shuffle, repeat and owner.
     * The resource array ids sent as extras let the service fill in the tracks, and
     * SAVE_AFTER_EXPANDING asks it to write the result to the same JSON file. The refresh action
     * shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556675_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio556675/playlist_999536_781143_556675";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio556675_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays are files, titles, descriptions and types, the same order the
        // non-expandable path in onCreate passes to setTracks.
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556675_track_files);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556675_track_titles);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556675_track_descriptions);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556675_track_types);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME", "Audio556675_playlist.json");
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Callers pass one day from onCreate and onRestart, or 0 from onCreate when track info was
     * showing or pending. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.LOAD", null, this, Audio556675_PlaylistManager.class);
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME", "Audio556675_playlist.json");
        // A PLAYLIST_NOT_LOADED reply makes the receiver expand the playlist from resources
        // instead.
        intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the saved list index and, if an autoplay request is waiting, starts it once the service is
     * known.
     */
    void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Reads the index savePosition stored; with no saved value the list starts at row
                // 0.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean sameAsService;
                if (this.autoPlayTrack >= 0) {
                    sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                    // Playback starts only when the service is stopped, or paused on another
                    // playlist. A track already playing or paused on this playlist is not
                    // restarted. Example: the service is paused on this playlist, so the request
                    // is dropped and the paused track stays.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                        playTrack(this.autoPlayTrack);
                    }
                    // autoPlayTrack is cleared whether or not it played. autoPlayPending is
                    // cleared below only when a playlist and a service are both present.
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is waiting, so nothing below applies.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set even when no item exists there. Playback is requested only if the
            // adapter's playlist has an item at index and a service is bound.
            this.playlist.setCurrentIndex(index);
        }
        // The item check uses the adapter's playlist, which refreshAdapter and the connection
        // callback keep in step with this.playlist. An index the adapter cannot resolve sends no
        // play request.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            // The service supplies its own play action string, and the track index travels as an
            // extra.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateControls take the branch that rewrites
            // the title from the service's now-playing text.
            this.trackTitleView = null;
            if (this.serviceBound) {
                // When already bound, the controls are refreshed now; otherwise the connection
                // callback refreshes them once the bind completes.
                updateControls();
            } else {
                this.serviceStarted = true;
                // The play intent doubles as the bind intent when no
                // binding exists yet.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Redraws the control bar from the service's state. It is called on every start, on
     * connection, after a new playlist and after playback begins.
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no active playlist, everything resets to 0:00 and "no track", but a status
            // restored on recreation stays while the service or the playlist is still missing. The
            // list is redrawn so no row stays marked as playing.
            if (this.audioService == null || !isPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(this.statusText != null && (this.audioService == null || this.playlist == null) ? this.statusText : getString(R.string.no_track));
                stopProgressTimer();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // With a loaded track, the seek bar's max is the duration, and the labels show
            // position and duration as formatted by TimeFormatter, or "0:00" when the service
            // returns -1.
            if (this.audioService.hasTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten from the service when the view was just dropped, when no
                // status is set, or when the status is the "no track" text, so a restored error
                // message survives otherwise.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }
                String text;
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The once-per-second progress loop is started only while the service is playing;
                // a paused track keeps its last drawn position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Reinstalled on each call. Only user drags seek, and only on the active playlist; the
            // time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio556675.this.audioService != null) {
                        if (Audio556675.this.isPlaylistActive()) {
                            Audio556675.this.audioService.seekTo(progress);
                        }
                        Audio556675.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The view is looked up once and cached; the text is silently dropped when the layout has no
     * time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Stops the paused-state blink: the pending tick is removed, the timer is marked idle, and the
     * label is made visible so it cannot stay hidden. Nothing happens before currentTimeView has
     * been looked up.
     */
    void stopProgressTimer() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinkTask;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = true;
        // The pause button shows only while playing on this playlist. Exactly one of the two
        // buttons is GONE.
        if (!playing || !isPlaylistActive()) {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with iconColor to mark the mode as on. Every
     * other mode sets the plain shuffle icon in accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF uses the repeat icon in accentColor, ALL_TRACKS the same icon in iconColor, and
     * ONE_TRACK the repeat-one icon in iconColor. In the ALL_TRACKS branch the second
     * setColorFilter replaces the first, so iconColor is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so saved state and later title checks see the
     * new text even when the layout has no title view.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * A null uri gives false, so a live stream without a uri takes the empty-info branch in
     * onPrepareDialog.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved through getItemPath and checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Fills the track-info fields for an item and opens the info dialog. It is called with
     * Shoutcast data for live streams and with the empty instance when no fetch runs. The task
     * references are cleared first, so the progress dialog's cancel listener no longer cancels a
     * finished task.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio556675.this.removeDialog(3);
                    String shoutcastText;
                    // No usable Shoutcast data leaves the shoutcast text empty, which hides that
                    // section in onPrepareDialog.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        Audio556675.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune". An empty song title leaves only "Radio".
                        if (info.getSongTitle().length() > 0) {
                            Audio556675.this.trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio556675.this.trackInfoTitle = audioItem.title;
                        }
                        // Five lines, joined by the system line separator: online or offline,
                        // current and unique listeners, peak listeners, max listeners, then
                        // bitrate.
                        String status = Audio556675.this.getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        status = status + Audio556675.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        status = status + Audio556675.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        status = status + Audio556675.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcastText = status + Audio556675.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Audio556675.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set to empty strings, so those sections are
                    // hidden for streams.
                    Audio556675.this.trackInfoArtist = "";
                    Audio556675.this.trackInfoAlbum = "";
                    Audio556675.this.trackInfoYear = "";
                    Audio556675.this.trackInfoDescription = audioItem.description;
                    Audio556675.this.trackInfoScrollY = 0;
                    Audio556675.this.showingTrackInfo = true;
                    // The progress dialog was removed just above, so only the info dialog remains
                    // on screen.
                    Audio556675.this.showDialog(2);
                    Audio556675.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Puts the track-info fields into the open track-info view; showing dialog 2 then sets which
     * sections are visible.
     */
    void updateTrackInfoDisplay() {
        if (this.trackInfoView != null) {
            // ids and values are paired by position, so the two arrays must stay the same length
            // and order.
            int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
            String[] values = {this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription};
            for (int i = 0; i < ids.length; i++) {
                TextView text = this.trackInfoView.findViewById(ids[i]);
                if (text != null) {
                    text.setText(values[i]);
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "A", artist "B", no album, year "2000"
     * gives "A (B, 2000)"; with no artist, album or year it is just "A"; a sharable uri is then
     * appended after a space. With no title, the uri alone is used, and the result is always
     * wrapped in the listening_to string.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String str = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            // str is reused: it first holds the artist, then grows into the full text.
            str = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = str != null && str.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                String prefix = audioItem.title + " (";
                if (hasArtist) {
                    str = prefix + str;
                    if (hasAlbum) {
                        str = str + ", " + album;
                    }
                    if (hasYear) {
                        str = str + ", " + year;
                    }
                } else if (hasAlbum) {
                    str = prefix + album;
                    if (hasYear) {
                        str = str + ", " + year;
                    }
                } else if (hasYear) {
                    str = prefix + year;
                }
                str = str + ")";
            } else
                str = audioItem.title;
            if (audioItem.hasSharableUri()) {
                if (str.length() > 0) {
                    str = str + " ";
                }
                str = str + audioItem.uri;
            }
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            str = audioItem.uri;
        }
        return getString(R.string.listening_to, str);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio556675_activity_title);
        // The controls bar is inflated from a ViewStub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to NO_ID, the inflated layout keeps its own id.
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached and wired here; later lookups reuse the cached play and pause views.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip a relayout of itself when only its rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Finds this class's position in activity_000_classes by comparing the full class name
        // with package name plus "." plus each entry; the first match wins and no match leaves -1.
        if (this.activityIndex == -1) {
            int index = -1;
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = classNames.length;
            for (int i = 0; i < length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo;
        // A pending detail fetch (gettingTrackInfo present) counts like an open info dialog, which
        // later sets the load age to 0. A restored status is shown at once so the title survives
        // recreation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.showRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already busy, no second load is started; the running one answers
        // through the receiver that onStart registers. Only a fresh start derives the expandable
        // flags here, because a recreated screen restored them above.
        boolean isLoading = Audio556675_PlaylistManager.isLoading(this);
        if (isLoading) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio556675_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The max age is one day. It drops to 0 when the track-info dialog is
                // showing or a track-info fetch was pending at save time.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with modes taken from preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio556675/playlist_999536_781143_556675";
                builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio556675_track_files),
                        resources.getStringArray(R.array.Audio556675_track_titles),
                        resources.getStringArray(R.array.Audio556675_track_descriptions),
                        resources.getStringArray(R.array.Audio556675_track_types));
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        }
        // With STREAM_MUSIC, the volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into the contentAdLayout view on each creation.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor derive colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
        // service if it is not running, and serviceStarted keeps a second onStart from binding
        // again while the first bind is pending.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // Set from the request on, so that onStop releases a bind still waiting for its
            // connection.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so start and stop stay balanced across repeated visits.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Drawn right away, usually in the reset state; the connection callback redraws once the
        // service is bound.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when a fetch is pending, so on restore a missing key leaves gettingTrackInfo
        // null.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefresh);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position on every pause, so refreshAdapter can restore it even after the
     * process ends.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        // Reset on pause and set true by onRetainCustomNonConfigurationInstance, which runs while
        // the screen is torn down for a configuration change.
        this.retainedInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so two writes of the same file are not started.
        if (this.playlistExpandable && !Audio556675_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These two are nulled so the next updateControls or playTrack call looks them up fresh.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus readStatus = Audio556675_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColour, int iconColour) {
        // -1 means no toolbar colour; iconColour is passed on.
        if (toolbarColour != -1) {
            this.toolbarColor = toolbarColour;
            // The bar is found by the layout's own id, which the NO_ID inflated id in onCreate
            // leaves in place.
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(iconColour);
    }

    /**
     * With -1, iconColor comes from the toolbar theme's foreground colour; if the theme attribute
     * resolves to 0, the previous iconColor stays. accentColor is then the theme's secondary
     * colour for that iconColor, or iconColor itself when no theme resolves.
     */
    private void applyToolbarColor(int color) {
        int themeId;
        if (color == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.iconColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapWithTheme(this, themeId));
            }
        } else {
            this.iconColor = color;
        }
        this.accentColor = this.iconColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapWithTheme(this, themeId), this.iconColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted with accentColor here, so they start in the inactive look
        // until updateShuffleIndicator or updateRepeatIndicator marks an active mode.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView2 = findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(this.iconColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556675_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (this.shareMenuEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists, and a progress request recorded
        // earlier is applied now that the item exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showRefresh) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled is true once the item has been handled here. Repeat items count as handled only
        // when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshAdapter can
                // scroll back after PLAYLIST_EXPANDED.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Without a playlist, the repeat items stay unhandled and fall through to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                // Text sources, in order: the service's now-playing text (unless it is the "no
                // track" text) plus the current item's sharable uri; otherwise the playlist's
                // current item through buildTrackTitle; and if the text is still empty, the
                // activity title from ActivityTitles.
                String str = "";
                if (this.audioService != null && this.audioService.hasTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasSharableUri()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = buildTrackTitle(this.playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                }
                // A plain-text ACTION_SEND intent, sent through startActivity without a chooser.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop is marked handled even when no service exists.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                findItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                findItem = subMenu.findItem(checkedId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;
            AudioItem audioItem;
            String text;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // WRITE_SETTINGS is asked for first when it is missing; the storage step
                        // follows from onActivityResult.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            // A null item shows an error toast and no intent is sent.
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                text = buildTrackTitle(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads it to start the fetch.
                            this.gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download then play: the play request is wrapped in a PendingIntent and handed to
                // the cache service, which can fire it after the download. Each PendingIntent gets
                // a fresh code from RequestCodes.next, because intents differing only in extras
                // would otherwise resolve to the same PendingIntent.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            text = audioItem.title;
                            intent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PLAYLIST_MANAGER_PREFIX", Audio556675_PlaylistManager.getPreferencePrefix());
                            if (!(text == null || text.isEmpty())) {
                                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TITLE", text);
                            }
                            // A PendingIntent for reloading this playlist from its JSON file
                            // travels along with the play request.
                            Intent loadIntent = Audio556675_PlaylistManager.createLoadIntent(this, "Audio556675_playlist.json");
                            intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise it is
                                // started with a DOWNLOAD intent carrying the uri, the autoplay
                                // flag and the play PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        // Download only, for cacheable items that are not live streams; the
                        // autoplay flag is false on the intent path.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadNow(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Needs a bound cache service. A cancel is sent to FileDownloader only while
                    // the item is queued or downloading, with the uri, the current time and the
                    // cache file name.
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            AudioCacheService cacheService = this.audioCacheService;
                            String uri = audioItem.uri;
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.cache.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop apply only to the track the service is playing from this
                // playlist; other indexes are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Resets a track's stored progress to 0. For the current track on the active
                // playlist, the service also seeks to the start. The list is redrawn only when
                // something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    // Deletion goes to the bound cache service, or to a DELETE intent when it is
                    // not bound.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.TaylorSwiftAllSongs.insurance.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted
                // and counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog,
                // updateTrackInfoDisplay and onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears showingTrackInfo, so saved state no longer
                        // reports it open and loadPlaylist keeps the one-day age.
                        Audio556675.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio556675.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Indeterminate progress shown while track details are fetched. Cancelling it
                // stops the running task and removes the dialog, so the next request builds a
                // fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio556675.this.trackInfoTask != null) {
                            Audio556675.this.trackInfoTask.cancel(true);
                            Audio556675.this.trackInfoTask = null;
                            Audio556675.this.gettingTrackInfo = null;
                            Audio556675.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a line and a text view; a null or empty value hides
                // all three with GONE so no blank gap remains.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description's new text has
                        // been laid out; done earlier, the offset could exceed the old content
                        // height.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio556675.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                // Live streams fetch Shoutcast info only when the uri differs from lastBadHtml;
                // otherwise the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                Audio556675.this.showTrackInfo(item, info);
                            }
                        });
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                // Shared by the asset and URL tasks. The fetched title wins when non-empty,
                // otherwise the item's title, and the description always comes from the item.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        Audio556675.this.trackInfoTask = null;
                        Audio556675.this.gettingTrackInfo = null;
                        Audio556675.this.removeDialog(3);
                        Audio556675.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio556675.this.trackInfoAlbum = album;
                        Audio556675.this.trackInfoArtist = artist;
                        Audio556675.this.trackInfoYear = year;
                        Audio556675.this.trackInfoShoutcast = "";
                        Audio556675.this.trackInfoDescription = item.description;
                        Audio556675.this.trackInfoScrollY = 0;
                        Audio556675.this.showingTrackInfo = true;
                        Audio556675.this.showDialog(2);
                    }
                };
                // Asset tracks are read through an asset file descriptor; everything else is
                // fetched by uri.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A screen recreated while its playlist still loads has no playlist yet;
                        // the folder is then the one this screen builds and expands it with.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio556675/playlist_999536_781143_556675";
                        // Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio556675.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // No item was stored, so the progress dialog is removed through the handler instead of
            // waiting forever.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio556675.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is handed this screen's playlist and started at its current
                    // index, or index 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and the service's, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the toast if one is given. The menu path
     * passes null and shows none.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            // Switching to SHUFFLE reshuffles this screen's playlist, so each switch gives a new
            // order.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist p = null;
        if (this.audioService != null) {
            p = this.audioService.getPlaylist();
        }
        if (p != null) {
            boolean b = false;
            p.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                b = true;
                // Reuse this activity's shuffle order when it fits the service's playlist.
                if (!(this.playlist == null || this.playlist.shuffleOrder == null || (p.items != null && p.items.size() != 0 && this.playlist.shuffleOrder.size() != p.items.size()))) {
                    p.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    b = false;
                }
                if (b) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode first, then this screen's playlist, the indicator and the
     * REPEAT_MODE preference, so getRepeatMode returns the new mode at once.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The first call creates the single Toast; later calls change its text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button id; back or an outside
     * tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public final void onAudioItemSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onAudioItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.TaylorSwiftAllSongs.insurance.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is dropped unless this screen's playlist is the service's, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio556675.this.isPlaylistActive()) {
                return;
            }
            String text;
            if ("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.STATE");
                intent.getIntExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.PLAYER_TYPE", 0);
                // The state extra must be a State constant name; valueOf throws on any other name
                // and on null.
                switch (AudioService.State.valueOf(text)) {
                    case Stopped:
                        if (Audio556675.this.seekBar == null) {
                            Audio556675.this.seekBar = Audio556675.this.findViewById(R.id.seekbar);
                        }
                        if (Audio556675.this.seekBar != null) {
                            Audio556675.this.seekBar.setProgress(0);
                        }
                        Audio556675.this.setCurrentTimeText("0:00");
                        Audio556675.this.updatePlayPauseButtons(false);
                        Audio556675.this.stopProgressTimer();
                        // On stop, a real status text is cleared to empty, while null or the "no
                        // track" text stays.
                        if (!(Audio556675.this.statusText == null || Audio556675.this.statusText.equals(Audio556675.this.getString(R.string.no_track)))) {
                            Audio556675.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio556675.this.updateControls();
                        Audio556675.this.updatePlayPauseButtons(true);
                        Audio556675.this.stopProgressTimer();
                        break;
                    case Paused:
                        Audio556675.this.updatePlayPauseButtons(false);
                        // Paused starts the label blink once; the running flag keeps a repeated
                        // Paused broadcast from queueing a second tick.
                        if (Audio556675.this.blinkTask != null) {
                            BlinkTimer timer = Audio556675.this.blinkTask;
                            if (!timer.running) {
                                timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                                timer.running = true;
                            }
                        }
                        break;
                    case Preparing:
                        if (Audio556675.this.audioService != null) {
                            Audio556675.this.setTrackTitleText(Audio556675.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time display,
                        // before playback starts.
                        Audio556675.this.updatePlayPauseButtons(true);
                        Audio556675.this.stopProgressTimer();
                        if (Audio556675.this.seekBar != null) {
                            Audio556675.this.seekBar.setProgress(0);
                        }
                        Audio556675.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row state follows the service.
                RecyclerView.Adapter adapter = Audio556675.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio556675.this.seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int seek = intent.getIntExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.SEEK_POSITION", 0);
                    Audio556675.this.seekBar.setProgress(seek);
                    Audio556675.this.setCurrentTimeText(TimeFormatter.format(seek));
                }
            } else if ("com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" text. Non-empty text is blanked while the
                // service is stopped and the title shows a status other than "no track".
                if (text != null && text.length() != 0) {
                    if (Audio556675.this.audioService != null && Audio556675.this.audioService.getState() == AudioService.State.Stopped
                            && Audio556675.this.statusText != null
                            && !Audio556675.this.statusText.equals(Audio556675.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio556675.this.getString(R.string.no_track);
                }
                Audio556675.this.setTrackTitleText(text);
            } else if (!"com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.TaylorSwiftAllSongs.insurance.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves it as it was.
                text = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio556675.this.setTrackTitleText(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService service = Audio556675.this.audioService;
            // LOADED adopts the manager's playlist, applies the stored modes, hands it to the
            // service, redraws, saves it back and restarts the blink if the service is paused on
            // it.
            if ("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService = false;
                if (service != null) {
                    if (service.getPlaylist() == null) {
                        handToService = true;
                    } else if (service.getPlaylist().matches(Audio556675.this.playlist)) {
                        handToService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Audio556675.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio556675.this.getShuffleMode();
                Playlist playlist = Audio556675_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio556675.this.playlist = playlist;
                    // The modes read from preferences replace whatever the loaded file held, so
                    // the user's last choice wins.
                    Audio556675.this.playlist.repeatMode = repeatMode;
                    Audio556675.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio556675.this.playlist);
                    Audio556675.this.refreshAdapter();
                    Audio556675.this.updateShuffleIndicator(Audio556675.this.getShuffleMode());
                    Audio556675.this.updateRepeatIndicator(Audio556675.this.getRepeatMode());
                    Audio556675.this.savePlaylist();
                    if (handToService) {
                        // handToService was computed before this.playlist was replaced. It records whether
                        // the service held no playlist or the previous one, so a service playing
                        // another playlist is never switched over.
                        Audio556675.this.audioService.setPlaylist(Audio556675.this.playlist);
                        Audio556675.this.audioService.errorCount = 0;
                    }
                    Audio556675.this.updateControls();
                    if (Audio556675.this.audioService != null && Audio556675.this.isPlaylistActive() && Audio556675.this.audioService.getState() == AudioService.State.Paused && Audio556675.this.blinkTask != null) {
                        BlinkTimer timer = Audio556675.this.blinkTask;
                        if (!timer.running) {
                            timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                            timer.running = true;
                        }
                    }
                }
            } else if ("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio556675.this.expandPlaylist();
            } else if ("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean expandedIsLoaded = false;
                if (service != null) {
                    if (service.getPlaylist() == null) {
                        expandedIsLoaded = true;
                    } else if (service.getPlaylist().matches(Audio556675.this.playlist)) {
                        expandedIsLoaded = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Audio556675.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio556675.this.getShuffleMode();
                Playlist playlist = Audio556675_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio556675.this.playlist = playlist;
                    Audio556675.this.playlist.repeatMode = repeatMode;
                    Audio556675.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio556675.this.playlist);
                    Audio556675.this.refreshAdapter();
                    Audio556675.this.updateShuffleIndicator(Audio556675.this.getShuffleMode());
                    Audio556675.this.updateRepeatIndicator(Audio556675.this.getRepeatMode());
                    if (expandedIsLoaded) {
                        Audio556675.this.audioService.setPlaylist(Audio556675.this.playlist);
                        Audio556675.this.audioService.errorCount = 0;
                    }
                }
                Audio556675.this.hideRefreshAction();
            } else if (!"com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name. Only ERROR_EXPANDING changes anything,
                // by ending the refresh progress.
                String status = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio556675.this.hideRefreshAction();
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }

        // Hands the new playlist to the service, keeping the current track when the playlist changed.
        private void applyPlaylist(Playlist newPlaylist) {
            // Callers have already stored newPlaylist in the activity's playlist field, so current
            // below is the new playlist and is compared with the service's playlist field by
            // field.
            AudioService service = Audio556675.this.audioService;
            if (service != null && newPlaylist != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkState();
                    Playlist current = Audio556675.this.playlist;
                    boolean unchanged = true;
                    if (current != servicePlaylist) {
                        if (current instanceof Playlist) {
                            if (!EqualityUtils.areEqual(servicePlaylist.name, current.name)
                                    || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
                                    || !EqualityUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                                    || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                                    || !EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                    || !EqualityUtils.areEqual(servicePlaylist.advanceMode, current.advanceMode)
                                    || !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                    || !EqualityUtils.areEqual(servicePlaylist.trackSource, current.trackSource)
                                    || !EqualityUtils.areEqual(servicePlaylist.items, current.items)
                                    || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                                unchanged = false;
                            }
                        } else {
                            unchanged = false;
                        }
                    }
                    if (!unchanged) {
                        // A changed playlist that does not match the service's returns early
                        // without handing anything to the service.
                        if (!servicePlaylist.matches(newPlaylist)) {
                            return;
                        }
                        // The service's index is kept when its item is the track the service is
                        // playing. Otherwise the playing item is searched in the new playlist,
                        // first by equals and then by uri. Example: the playing item sat at index
                        // 3 and now sits at index 5, so index 5 becomes current.
                        int nowPlayingIndex = servicePlaylist.getCurrentIndex();
                        if (nowPlayingIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(nowPlayingIndex), service.getCurrentItem())) {
                            AudioItem nowPlaying = service.getCurrentItem();
                            if (nowPlaying != null) {
                                nowPlayingIndex = playlistIndexOf(newPlaylist, nowPlaying);
                                if (nowPlayingIndex == -1) {
                                    nowPlayingIndex = playlistIndexOfUrl(newPlaylist, nowPlaying.uri);
                                }
                            } else {
                                nowPlayingIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                            newPlaylist.setCurrentIndex(nowPlayingIndex);
                        }
                    }
                    // The service's play state is copied so the list and the service agree.
                    newPlaylist.state = service.getState();
                }
                service.setPlaylist(newPlaylist);
                service.errorCount = 0;
            }
        }

        /**
         * Returns the first index whose item equals the given one, or -1 for a null list, a null
         * item or no match.
         */
        private int playlistIndexOf(Playlist playlist, AudioItem item) {
            if (!(playlist.items == null || item == null)) {
                int length = playlist.items.size();
                for (int i = 0; i < length; i++) {
                    if (item.equals(playlist.items.get(i))) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Returns the first index whose uri matches ignoring case, or -1. Items with a null uri
         * never match.
         */
        private int playlistIndexOfUrl(Playlist playlist, String url) {
            if (!(playlist.items == null || url == null)) {
                int length = playlist.items.size();
                for (int i = 0; i < length; i++) {
                    if (url.equalsIgnoreCase(playlist.items.get(i).uri)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Checks each playlist item's cache entry against the files on disk and the service's play
     * state. The activity field must be set before execute, because doInBackground reads the
     * activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio556675 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Audio556675 a = this.activity;
            Playlist playlist = a.playlist;
            boolean changed = false;
            if (playlist != null && a.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Storage counts as available when mounted read-write or read-only, since cached
                // files only need to be readable.
                boolean storageAvailable = "mounted".equals(state) || "mounted_ro".equals(state);
                boolean connected = ConnectivityCheck.isConnected();
                if (a.audioService != null) {
                    boolean active = a.playlist.matches(a.audioService.getPlaylist());
                    AudioItem current;
                    if (active) {
                        current = a.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = a.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = a.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isCurrent;
                            if (current != null && item.uri != null && current.uri != null) {
                                // The current item is matched by normalized uris compared ignoring
                                // case.
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (a.audioCacheService.hasCacheEntry(itemPath)) {
                                CacheItem cacheItem = a.audioCacheService.getItem(itemPath);
                                // A cached flag without a readable file is cleared. A DOWNLOADED
                                // entry gets the flag when its file exists, or falls back to
                                // status NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && a.cacheFileExists(cacheItem.fileName))) {
                                        a.audioCacheService.setItemFlag(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && a.cacheFileExists(cacheItem.fileName)) {
                                        a.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        a.audioCacheService.setItemStatus(itemPath, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // With connectivity, queued cacheable items that are not live
                                // streams are downloaded now. A PLAYING or STREAMING status left
                                // on any item that is not the current track of the active playlist
                                // is set to STOPPED.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        a.audioCacheService.downloadNow(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!active || !isCurrent)) {
                                    a.audioCacheService.setItemStatus(itemPath, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its status as it is.
                            if (active && isCurrent) {
                                CacheItem.Status newStatus;
                                if (a.audioService.isPlaying()) {
                                    if (a.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!a.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                a.audioCacheService.setItemStatus(itemPath, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and DOWNLOADED statuses are checked
                    // against the disk.
                    int count = a.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = a.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (a.audioCacheService.hasCacheEntry(itemPath)) {
                                CacheItem cacheItem = a.audioCacheService.getItem(itemPath);
                                if (cacheItem.cached) {
                                    if (storageAvailable && a.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    a.audioCacheService.setItemFlag(itemPath, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && a.cacheFileExists(cacheItem.fileName)) {
                                        a.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        a.audioCacheService.setItemStatus(itemPath, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
