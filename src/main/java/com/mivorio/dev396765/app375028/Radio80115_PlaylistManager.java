/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through the static status helpers without binding to the service. A successful
 * load or expansion replaces the static currentPlaylist, which EXPAND and SAVE then read, so a
 * load (or setCurrentPlaylist) has to come first. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander and stops the service.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app375028.Playlist.PlaylistExpander;
import com.mivorio.dev396765.app375028.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio80115_PlaylistManager extends IntentService {

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string below, but not the PARAM_ extra
	 * keys, which use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.";
	}
	
	/**
	 * Name of the preferences file holding the status under STATUS_KEY; the service writes it and
	 * the static helpers read it, so both sides must use this same name.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Radio80115.PlaylistManager";
	
	public static final String PARAM_FILENAME = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	public static final String PARAM_MAX_AGE_MILLISECS = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PARAM_FILES_RES_ID = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String PARAM_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PARAM_PLAYLIST_ID = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_LOAD = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.mivorio.dev396765.app375028.Radio80115.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Kept private; it carries the status name on error and not-loaded broadcasts.
	 */
	private static final String PARAM_STATUS = 
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
	
	protected static final String STATUS_KEY = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a LOAD intent has no max-age
	 * extra; createLoadIntent always supplies 0 instead.
	 */
	private static long DEFAULT_MAX_AGE_MILISECS = 1000 * 60 * 60 * 24; //24 Hours
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, which is why these fields are volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist is shared by every instance of the service and lasts as long as the
	 * process, not the service.
	 */
	private static Playlist currentPlaylist;
	
	public Radio80115_PlaylistManager() {
		super("Radio80115_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Those missing, or an IOException from
	 * save, end in ERROR_SAVING and an error broadcast carrying the filename. Storing the loader
	 * in the field lets onDestroy see it, and the SAVING status keeps onDestroy from cancelling
	 * it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path that follows the if block.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent=new Intent(Radio80115_PlaylistManager.ACTION_LOAD, null, 
				context, Radio80115_PlaylistManager.class);
		intent.putExtra(Radio80115_PlaylistManager.PARAM_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept stored data of any age, so a load from this
		// intent never reports STALE.
		intent.putExtra(Radio80115_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0l);

		return intent;
	}
	
	/**
	 * Receivers tell the failure kind from the status name; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(PARAM_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist, or null when it is stale, missing, unreadable, cancelled or failed.
	 * When the loader is cancelled or failed without an exception, the status stays as the caller
	 * set it, LOADING. FileNotFoundException is caught before IOException because it is a
	 * subclass.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load runs, so the age is measured from the start of the request.
				long currTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
	
					long dataAgeMsecs = currTime - loader.timestamp;
					// && binds tighter than ||, so this reads maxAge <= 0 || (0 <= age <= maxAge).
					// Example: max 86,400,000 and data stamped one hour ago gives age 3,600,000,
					// so FRESH. A timestamp in the future gives a negative age, which is STALE
					// unless max <= 0.
					if(maxAgeMillisecs<=0 || dataAgeMsecs >= 0 && dataAgeMsecs <= maxAgeMillisecs) {
						Playlist result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
						return result;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call on another thread right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		saveStatusValue(STATUS_KEY, status);
	}
	
	private void saveStatusValue(String key, PlaylistStatus statusValue) {
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS_KEY)) {
				String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return result;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		
		// While saving, the loader field holds the saving loader, so it is left alone; otherwise a
		// running or pending loader is marked CANCELLED. A live expander is cancelled in either
		// case.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
				
				// With no extra, the 24-hour default applies.
				long maxAgeMilliseconds = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILISECS);
				
				if(playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				Playlist result = loadPlaylist(playlistFilename, maxAgeMilliseconds);

				// Cancellation takes precedence over a result, so even a loaded playlist is
				// dropped. A cancelled expander left from an earlier EXPAND in this same instance
				// also counts.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING); 
					broadcastError(playlistFilename, null);
				} else if(result != null) {
					if(result != null) {
						// Send the broadcast
						Intent loadedIntent=new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is set before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = result;
						loadedIntent.putExtra(PARAM_FILENAME, playlistFilename);
						loadedIntent.putExtra(PARAM_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status sent here can be STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the loader was cancelled or failed without an exception.
					Intent loadedIntent=new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(PARAM_STATUS, status.name());
					loadedIntent.putExtra(PARAM_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);


				Playlist expandedPlaylist = null;

				int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);

				int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);

				int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);

				int trackTypeResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

				// This local shadows the static field. The pre-expansion playlist passed to
				// AudioService.onPlaylistExpanded below comes from it, while the static is
				// replaced by the expanded one.
				Playlist currentPlaylist = Radio80115_PlaylistManager.currentPlaylist;
				
				if(currentPlaylist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = currentPlaylist.id;
				
				String playlistFilename = intent.getStringExtra(PARAM_FILENAME);

				boolean saveAfterExpanding = false;
				
				// Saving is considered only when the filename is not the empty string;
				// savePlaylist still rejects null and empty names.
				if(!"".equals(playlistFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) { 
					// Playlist expansion cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					broadcastError(null, currentPlaylist.id);
					return;
				} else if(currentPlaylist != null) {

					Resources resources = this.getResources();
					if(resources != null) {

						// The expander takes the id and title here and the other metadata just
						// below, then builds from the four string arrays handed to expand
						// together.
						expander = new PlaylistExpander(
								currentPlaylist.id, currentPlaylist.title);

						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);

							String[] titles = resources.getStringArray(titlesResId);

							String[] descriptions = resources.getStringArray(descriptionsResId);

							String[] trackTypes = resources.getStringArray(trackTypeResId);

							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.author = currentPlaylist.author;
							expander.imageUrl = currentPlaylist.imageUrl;
							expandedPlaylist = 
									expander.expand(files, titles, descriptions, trackTypes).
									build();
						}
					}
				} 

				// Checked before success, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					// Playlist expansion cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					broadcastError(null, playlistId);
				} else if(expandedPlaylist != null) {
					// Playlist expanded OK
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);

					// Send the broadcast
					if(expandedPlaylist != null) {
						Intent loadedIntent=new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is replaced before the broadcast so receivers see the
						// expanded playlist.
						Radio80115_PlaylistManager.currentPlaylist = expandedPlaylist;
						loadedIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}

					// savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING, so
					// the stored status ends as the save result, not EXPANDED.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					// Error expanding playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(PARAM_FILENAME);

				// Uses the static playlist; if nothing is loaded or expanded yet, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent!=null) {
			final String action=intent.getAction();

			// This runs on the main thread while the worker may be busy with another intent.
			// Setting the flag and cancelling the live loader and expander here is how
			// cancellation reaches work already in progress.
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;

				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent, which does
		// nothing further with CANCEL.
		return(super.onStartCommand(intent, flags, startId));
	}
}
