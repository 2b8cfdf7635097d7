/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent's action. Each step writes a PlaylistStatus both to a volatile
 * field and to private SharedPreferences under the key "STATUS", so the static isLoading, isSaving
 * and isExpanding checks can read progress from any context. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which later expand and save requests work from, and cancel
 * requests are caught in onStartCommand before they are queued.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio169582_PlaylistManager extends IntentService {
	
	/**
	 * PREFIX names the action and broadcast strings and also the SharedPreferences file that holds
	 * the persisted status; extras use EXTRA_PREFIX, which differs from it.
	 */
	private static final String PREFIX = "com.mivorio.dev396765.app375028.Radio169582.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app375028.PlaylistManager";
	
	public static final String PLAYLIST_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED_ACTION = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_SAVED_ACTION = PREFIX + ".broadcast.PLAYLIST_SAVED",
		PLAYLIST_EXPANDED_ACTION = PREFIX + ".broadcast.PLAYLIST_EXPANDED",
		ERROR_ACTION = PREFIX + ".broadcast.ERROR";
	
	public static final String ACTION_LOAD = PREFIX + ".action.LOAD",
		ACTION_SAVE = PREFIX + ".action.SAVE",
		ACTION_EXPAND = PREFIX + ".action.EXPAND",
		ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and not reset anywhere in this class, so it affects every later
	 * request handled by this instance.
	 */
	private volatile boolean cancelled;

	public Radio169582_PlaylistManager() {
		super("Radio169582_PlaylistManager");
	}
	
	/**
	 * Create the Intent to start an asynchronous load of a Playlist from a file
	 * @param context The context
	 * @param filename Name of the file
	 * @return The Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio169582_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the one-day default in onHandleIntent instead.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}
	
	/**
	 * Synchronously load a Playlist
	 * @param filename Name of the file
	 * @param maxAgeMillisecs If greater than 0, a Playlist older than this many milliseconds
	 * is treated as stale and not loaded.
	 * @return The Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while load() is
		// still running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, and the age is measured from it against the
				// loader's timestamp.
				long time_now = System.currentTimeMillis();
				loader.load(this, filename);
				
				//Nothing is returned if the loader was cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = time_now - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a timestamp one hour old
					// gives FRESH, while one 25 hours old or one in the future (negative age)
					// gives STALE and a null result.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED_ACTION.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Only the status is recorded; onHandleIntent reports it in the
				// PLAYLIST_NOT_LOADED broadcast because the result stays null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences persistent = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// constant name.
		if ((persistent != null) && persistent.contains("STATUS"))
			result = PlaylistStatus.valueOf(persistent.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Same as PREFIX but with a trailing dot.
	 */
	public static String getPrefix() { return PREFIX + "."; }

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Saving reuses the loader field; because status is SAVING during save(), onDestroy
			// leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		// Every status change is persisted, so readStatus in another context reflects it.
		persistStatus("STATUS", value);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences persistent = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (persistent != null) {
			SharedPreferences.Editor editor = persistent.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the value is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}		
		
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers set the error status first, as every
		// call in this class does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		//A loader that is saving is not cancelled
		if ((status != PlaylistStatus.SAVING) && (loader != null))
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
			
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel from onStartCommand may set the flag, the loader state or the expander,
				// so all three are checked.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// A null playlist covers STALE, NOT_FOUND, ERROR_LOADING or a failed loader;
					// the status extra tells receivers which applied.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
						
			Playlist playlist = null,
				workingCopy = currentPlaylist;
			if (workingCopy == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = null;
			if (workingCopy != null)
				playlistId = workingCopy.id;
			// Missing resource ids default to 0, which getStringArray would reject with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this test and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, workingCopy.id);
				return;
			}
			else if (workingCopy != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander keeps only the working copy's id and title; the tracks come
					// from the four string-array resources.
					expander = new Playlist.PlaylistExpander(workingCopy.id, workingCopy.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, workingCopy.id);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the working copy, while currentPlaylist below is replaced
				// by the expanded playlist.
				AudioService.onPlaylistExpanded(workingCopy);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the expanded broadcast, so status moves from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist unless the playlist or filename is
			// missing.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			//Nothing to do here, the handling is in onStartCommand()
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand already running; the queued cancel intent then does nothing in
		// onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf stops the service, and onDestroy then cancels whatever loader or expander
			// is still pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
