/*
 * Loads, expands and saves a playlist on the IntentService worker thread, which handles one intent
 * at a time, and reports each outcome through local broadcasts. The current playlist lives in a
 * static field shared by all instances. LOAD and EXPAND replace it; EXPAND and SAVE read it, and
 * they end with an error broadcast when nothing was loaded, expanded or set before. Each step
 * writes a PlaylistStatus both to a field and to private SharedPreferences, which lets the static
 * readers answer from other components. CANCEL acts in onStartCommand on the main thread, and
 * volatile fields carry its flags to the worker.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556675_PlaylistManager extends IntentService {

	/**
	 * Task for the current file operation. loadPlaylist and savePlaylist both store their task
	 * here, so CANCEL and onDestroy can mark whichever one is running.
	 */
	private volatile Playlist.FileTask loadTask;
	private volatile Playlist.Builder expandTask;
	/**
	 * Set by CANCEL and never cleared. It stays true for the life of this service instance, so any
	 * later LOAD or EXPAND that the instance handles ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a playlist outlives the service instance that produced it and is visible to
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio556675_PlaylistManager() {
	   super("Audio556675_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent for filename; passing it to startService queues the load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	   final Intent intent = new Intent(context, Audio556675_PlaylistManager.class);
	   intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.LOAD");
	   intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME", filename);
	   // A max age of 0 turns off the staleness check. An intent without this extra uses
	   // DAY_IN_MILLIS, which is 24 h.
	   intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);        
	   
	   return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, stale, failed or
	 * cancelled. Each null case sets its own status, except a task that failed or was cancelled
	 * without an exception, which leaves the caller's LOADING status in place.
	 */
	private Playlist loadPlaylist(final String fromFilename, final long maxAgeMillis) {
	   Playlist playlist = null;
	   loadTask = new Playlist.FileTask();
	   if (loadTask != null) {
	      try {
	         // The time is taken before loading, so a slow read does not add to the file's age.
	         final long now = System.currentTimeMillis();
	         loadTask.load(this, fromFilename);
	         if (!loadTask.isCancelled() && loadTask.state != Playlist.FileTask.State.FAILED) {
	            final long millisecondsRead = now - loadTask.savedTimeMillis; 
	            // Example: with maxAgeMillis of one day (86,400,000) and a file saved 25 hours
	            // ago, the age of 90,000,000 is too old and the status becomes STALE. A negative
	            // age, from a save time in the future, also counts as stale.
	            if (maxAgeMillis > 0 && (millisecondsRead < 0  || millisecondsRead > maxAgeMillis)) {
	            	setStatus(PlaylistStatus.STALE);
	            } else {
	            	playlist = new Playlist(loadTask, this);
	            	setStatus(PlaylistStatus.FRESH);
	            	// AudioService is told here, before onHandleIntent checks for cancellation.
	            	AudioService.playlistLoaded(playlist);
	            }
	         }
	      } catch (final FileNotFoundException fnf) {
	    	  // FileNotFoundException is a subclass of IOException, so it must be caught first to
	    	  // report NOT_FOUND rather than ERROR_LOADING.
	    	  setStatus(PlaylistStatus.NOT_FOUND);
	      } catch (final IOException e) {	         
	         e.printStackTrace();
	         setStatus(PlaylistStatus.ERROR_LOADING);
	      } 
	   }
	   return playlist;      
	}
	
	/**
	 * Reads the status last persisted by setStatus, possibly written by another instance, and
	 * returns UNKNOWN when none is stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Equals the preference file name used by readStatus and setStatus, followed by a dot.
	 */
	public static String getPreferencePrefix() {
		return "com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	   // savePlaylist reuses loadTask for its write, so the task is left alone while SAVING.
	   // Otherwise a pending or running load is marked CANCELLED, and a pending or running expand
	   // is cancelled.
	   if (status != PlaylistStatus.SAVING && loadTask != null 
	         && (loadTask.state == Playlist.FileTask.State.PENDING
	         || loadTask.state == Playlist.FileTask.State.RUNNING))
	   {
	      loadTask.state = Playlist.FileTask.State.CANCELLED;
	   }
	   if (expandTask != null
	         && (expandTask.state == Playlist.Builder.State.PENDING
	         || expandTask.state == Playlist.Builder.State.RUNNING))
	   {
	      expandTask.cancel();
	   }
	   super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
	   return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
	   currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String toFilename) {
	   // A missing playlist or a null or empty name ends at once with ERROR_SAVING; when the name
	   // is null, the error broadcast carries no FILENAME.
	   if (null == playlist || null == toFilename || "".equals(toFilename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(toFilename, null);
	   } else {
         setStatus(PlaylistStatus.SAVING);
         // A FileTask built from the playlist does the writing; storing it in loadTask lets CANCEL
         // and onDestroy see it.
         loadTask = new Playlist.FileTask(playlist);
         if (loadTask != null) {
            DataOutputStream out = null;
            loadTask.state = Playlist.FileTask.State.RUNNING;
            try {
               try {
                  // MODE_PRIVATE replaces any existing file of that name in app-private storage.
                  out = new DataOutputStream(
                        new BufferedOutputStream(
                              openFileOutput(toFilename, Context.MODE_PRIVATE)));
                  loadTask.write(out);
                  loadTask.state = Playlist.FileTask.State.FINISHED;
               } catch (IOException e) {
                  // The task is marked FAILED before the exception goes on to the outer catch.
                  loadTask.state = Playlist.FileTask.State.FAILED;
                  throw e;
               } finally {
                  if (out != null) {
                     // close sits in its own finally, so the stream is closed even if flush
                     // throws. An exception from either also reaches the outer catch, and then the
                     // task can read FINISHED while the status becomes ERROR_SAVING.
                     try {
                        out.flush();
                     } finally {
                        out.close();
                     }
                  }
               }
               setStatus(PlaylistStatus.SAVED);
               final Intent intent = new Intent();
               intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME", toFilename);
               broadcastManager.sendBroadcast(intent);
               // Returning here skips the error reporting below, which runs only after an
               // IOException.
               return;
            } catch (IOException e2) {
               e2.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
         }
	   }
	}
	
	/**
	 * Updates the in-memory status and persists it. commit writes synchronously, so the stored
	 * status is in place before any broadcast that follows the call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must set the failing status first.
	 */
	private void broadcastError(String filename, String id) {
	   final Intent intent = new Intent();
	   intent.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.ERROR");
	   intent.addCategory(Intent.CATEGORY_DEFAULT);
	   intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.STATUS", status.name());
	   if (filename != null) {
	      intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME", filename);
	   }
	   if (id != null) {
	      intent.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.PLAYLIST_ID", id);
	   }
	   broadcastManager.sendBroadcast(intent);	         
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so readers see a load in progress
			// for the whole call.
			setStatus(PlaylistStatus.LOADING);
			final String toFilename = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis = intent.getLongExtra(
					"com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (null == toFilename || "".equals(toFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(toFilename, null);
			} else {
				final Playlist playlist = loadPlaylist(toFilename, maxAgeMillis);
	            // Cancellation is checked first, so a playlist that did load is still reported as
	            // CANCELLED_LOADING and is not stored in currentPlaylist.
	            if (cancelRequested
	                  || (loadTask != null && loadTask.isCancelled())
	                  || (expandTask != null && expandTask.isCancelled()))
	            {
	               setStatus(PlaylistStatus.CANCELLED_LOADING);
	               broadcastError(toFilename, null);
	            } else if (playlist != null) {
	               if (playlist != null) {
	                  final Intent result = new Intent();
	                  result.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                  result.addCategory(Intent.CATEGORY_DEFAULT);
	                  // currentPlaylist is set before the broadcast, so receivers can fetch it
	                  // with getCurrentPlaylist.
	                  currentPlaylist = playlist;
	                  result.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME", toFilename);
	                  result.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                  broadcastManager.sendBroadcast(result);
	               }
	            } else {
					final Intent result = new Intent();
					result.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					result.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.STATUS", status.name());
					result.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME", toFilename);
					broadcastManager.sendBroadcast(result);					
				}
			}
		} else if ("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.EXPAND".equals(action)) {
	      setStatus(PlaylistStatus.EXPANDING);
	      // EXPAND builds a new playlist from the current one plus tracks from four string-array
	      // resources, each named by an id in the intent.
	      final Playlist oldPlaylist = currentPlaylist;
	      final Playlist newPlaylist;
	      if (oldPlaylist == null) {
	         setStatus(PlaylistStatus.ERROR_EXPANDING);
	         broadcastError(null, null);
	      } else {
	         final String playlistId = oldPlaylist.id;
	         final Resources resources;
	         // The ids default to 0 when absent, and the four arrays go together to addTracks.
	         int filesId = intent.getIntExtra(
	               "com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILES_RES_ID", 0);
	         int titlesId = intent.getIntExtra(
	               "com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.TITLES_RES_ID", 0);
	         int descriptionsId = intent.getIntExtra(
	               "com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	         int trackTypesId = intent.getIntExtra(
	               "com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	         final String filename =
	               intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME");
	         // A null filename passes the empty-string test, so with the flag set the later
	         // savePlaylist call reports ERROR_SAVING.
	         final boolean saveAfterExpand =
	               !"".equals(filename) && intent.getBooleanExtra(
	                     "com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
	         if (cancelRequested) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, oldPlaylist.id);
	            newPlaylist = null;
	         } else if (oldPlaylist != null
	               && (resources = getResources()) != null
	               && (expandTask = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name)) != null)
	         {
	            final String[] files = resources.getStringArray(filesId);
	            final String[] titles = resources.getStringArray(titlesId);
	            final String[] descriptions = resources.getStringArray(descriptionsId);
	            final String[] trackTypes = resources.getStringArray(trackTypesId);
	            // The builder takes the old playlist's id and name, and these lines copy its
	            // metadata, with folder carried over as path.
	            expandTask.artworkUrl = oldPlaylist.artworkUrl;
	            expandTask.album = oldPlaylist.album;
	            expandTask.artist = oldPlaylist.artist;
	            expandTask.genre = oldPlaylist.genre;
	            expandTask.path = oldPlaylist.folder;
	            newPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
	         } else {
	            newPlaylist = null;
	         }
            // A cancel that arrives while the builder runs is reported even if build returned a
            // playlist, and currentPlaylist then keeps the old one.
            if (expandTask != null && expandTask.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the expanded playlist, and any PLAY that waits for it starts.
               AudioService.playlistExpanded(newPlaylist);
               if (newPlaylist != null) {
                  final Intent result = new Intent();
                  result.setAction("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  result.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = newPlaylist;
                  result.putExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                  broadcastManager.sendBroadcast(result);
               }
               // The save runs after EXPANDED is stored, so its SAVING and then SAVED or
               // ERROR_SAVING statuses replace EXPANDED.
               if (saveAfterExpand) {
                  savePlaylist(newPlaylist, filename);
               }                              
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
	      }			
	   } else if ("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.SAVE".equals(action)) {
	      // SAVE writes whatever currentPlaylist holds; savePlaylist sets SAVING again and reports
	      // its own errors.
	      setStatus(PlaylistStatus.SAVING);
	      final Playlist playlist = currentPlaylist;
	      final String filename = intent.getStringExtra("com.mivorio.TaylorSwiftAllSongs.insurance.PlaylistManager.extra.FILENAME");
	      savePlaylist(playlist, filename);	      
		} else if ("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread right away,
		// whereas onHandleIntent only reaches a queued CANCEL after the current intent finishes.
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.TaylorSwiftAllSongs.insurance.Audio556675.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loadTask != null) {
				   loadTask.state = Playlist.FileTask.State.CANCELLED;
				}
				if (expandTask != null) {
				   expandTask.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any task still pending or
				// running.
				stopSelf();
			}
		}
		// super still queues the intent, so onHandleIntent also receives CANCEL and does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
