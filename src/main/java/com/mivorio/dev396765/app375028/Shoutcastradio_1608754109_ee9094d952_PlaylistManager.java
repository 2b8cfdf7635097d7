/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The loaded or expanded playlist is kept in a
 * static field that other components read through the accessors. Each state change is saved to
 * private SharedPreferences as well as to a field, so the static status queries can read it
 * without a reference to the service. Cancel requests act in onStartCommand, on the main thread,
 * by flagging the loader or expander that the worker thread is using.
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

public class Shoutcastradio_1608754109_ee9094d952_PlaylistManager extends IntentService {
	/**
	 * Prefix for the request actions and the outbound broadcast actions; getActionPrefix exposes
	 * it to callers.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.";
	
	/**
	 * Extras use this prefix, not ACTION_PREFIX, so their keys differ from the action strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app375028.PlaylistManager.";
	
	/**
	 * SharedPreferences file that holds only the persisted status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager";
	
	/**
	 * An intent to load a playlist and broadcast when fresh
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Acted on in onStartCommand, not in onHandleIntent, so it can reach work already running on
	 * the worker thread.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * An intent to save a playlist
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * An intent to expand a playlist and broadcast when fresh
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Playlist file to load in a LOAD intent
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Max age (millisecs) of a playlist to be considered fresh
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * A resource ID to find an array of filenames in a EXPAND intent
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/**
	 * A resource ID to find an array of titles in a EXPAND intent
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/**
	 * A resource ID to find an array of descriptions in a EXPAND intent
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * A resource ID to find an array of track types in a EXPAND intent
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Save playlist after expanding it in a EXPAND intent
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference key for the last status that setStatus wrote.
	 */
	private static final String STATUS = "STATUS"; 

	/**
	 * Action for intent broadcast when a playlist is successfully loaded
	 */
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when loading ends without a playlist and without cancellation; EXTRA_STATUS tells which
	 * case it was.
	 */
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Action for intent broadcast when a playlist is successfully saved
	 */
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Action for intent broadcast when a playlist is successfully expanded
	 */
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Error broadcast for a cancelled or failed load, expand or save; the status name goes in
	 * EXTRA_STATUS.
	 */
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives the service instance and is shared by the LOAD, EXPAND and SAVE
	 * handlers.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status, read by onDestroy and copied into broadcast extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Held in a field so onStartCommand and onDestroy can mark it cancelled from another thread;
	 * savePlaylist also reuses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	public Shoutcastradio_1608754109_ee9094d952_PlaylistManager() {
		super("Shoutcastradio_1608754109_ee9094d952_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy that loads
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1608754109_ee9094d952_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a saved copy of the playlist. Returns null if none could be loaded,
	 * loading was cancelled or the saved copy is older than maxAge.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		//Load the playlist
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before the load starts, so the age is measured from when the request
				// began.
				long currentTime = System.currentTimeMillis();
				//This may throw a FileNotFoundException or an
				//IOException if something goes wrong.
				loader.load(this, filename);
				
				if (loader.isCancelled())
					return result;
				
				if (!loader.hasFailed()) {
					//If the playlist is not yet too old to be considered up to date 
					//(or if max. age == 0 playlists never need updating) then load it
					long age = currentTime - loader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms earlier give an age
					// of 90,000,000, which is over the limit, so the result is STALE and null. A
					// negative age (a timestamp in the future) is also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// valueOf needs the exact constant name; putStatus stores value.name(), so stored
				// values match.
				String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, so they reflect the last state written even
		// after the service instance is gone.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status ==  PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_1608754109_ee9094d952_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is one day (24 * 60 * 60 * 1000 =
				// 86,400,000 ms); createLoadIntent always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename != null && !"".equals(filename)) {
					//Try to load the playlist from the file
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first, so a playlist that loaded before the cancel
					// arrived is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);	
						}
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion works on the playlist already loaded; without one it fails at once
				// with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				Resources resources = getResources();
				// Each ID defaults to 0 if the extra is absent; the four arrays are read from
				// resources and passed to the expander in the same order.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// False for an empty filename or a missing flag. A null filename passes this
				// check, then savePlaylist rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null && resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist keeps the metadata of the playlist it was built
						// from.
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.genre = playlist.genre;
						expander.imageUrl = playlist.imageUrl;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				//Cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// On success the expanded playlist replaces the current one before the
						// broadcast, and before any save.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before it is queued, so it can
		// stop a load or expansion in progress. The CANCEL intent is still passed to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty inputs skip the write, leave status unchanged and fall through to the
		// error branch below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt around the playlist to write it out; this replaces any loader
			// from an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Status is SAVED only when the write succeeded; an IOException or a rejected input lands
		// here.
		if (status != PlaylistStatus.SAVED) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure kinds apart by this status name; filename and playlist ID are
		// added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
}
