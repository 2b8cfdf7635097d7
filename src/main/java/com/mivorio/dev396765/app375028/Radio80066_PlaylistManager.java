/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time.
 * Each phase is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can query it through the static getStatus and is… helpers. LOAD reads a file
 * through Playlist.PlaylistLoader. EXPAND builds a new playlist from four string-array resources
 * with Playlist.PlaylistExpander, starting from the static currentPlaylist, so a LOAD or
 * setCurrentPlaylist must come first. SAVE writes currentPlaylist back to a file. Results go out
 * as local broadcasts, and a CANCEL intent is caught early in onStartCommand to stop the running
 * loader or expander.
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

public class Radio80066_PlaylistManager extends IntentService {
	static final String KEY_STATUS = "STATUS";
	final static String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Each action and broadcast string is built from getActionPrefix, so a receiver must use these
	 * constants rather than retyping the prefix.
	 */
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Every broadcast sent here carries this category, so a receiver that filters on categories
	 * must include it.
	 */
	public final static String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	private LocalBroadcastManager broadcastManager;
	
	// Set when a CANCEL intent arrives, so that loading and expanding stop.
	private volatile boolean cancelled;
	
	// Stash these as globals, so they can be cancelled easily
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last status written to preferences. broadcastError and the NOT_LOADED broadcast
	 * read it, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy for as long
	 * as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	public Radio80066_PlaylistManager() {
		super("Radio80066_PlaylistManager");
	}
	
	/**
	 * The zero max age means the one-day default (86400000 ms) in onHandleIntent only applies to
	 * LOAD intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio80066_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of zero turns off the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the cache is stale, when the loader was cancelled or failed, or when an
	 * IOException is thrown. A cancel or failure without an exception leaves errorStatus null, so
	 * the LOADING status set by the caller stays. On success it sets FRESH and tells AudioService
	 * before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus errorStatus = null;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
		
				loader.load(this, filename);
				
				// It's possible that the loader has been stopped by someone else before it finished.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example with maxAgeMillis 86400000: a cache written 90000000 ms ago is
					// STALE, and so is a timestamp in the future, which gives a negative age.
					long cacheTimeMillis = now-loader.timestamp;
					
					// If more than 0 was passed for the maxAgeMillis, treat the cache as stale if it is older
					// than the maxAgeMillis.
					if (maxAgeMillis > 0 && (cacheTimeMillis < 0 || cacheTimeMillis > maxAgeMillis)) {
						errorStatus = PlaylistStatus.STALE;
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string goes through valueOf, so
	 * it must be an exact enum name, which putStatus ensures by writing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Strips the trailing dot from the prefix. This file name must match the one used in
		// putStatus or the stored status is never found.
		String preferenceName = getActionPrefix().substring(0, getActionPrefix().length()-1);
		SharedPreferences settings = contextWrapper.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;			
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. This replaces the loader field, so a CANCEL arriving now would mark the saver,
	 * although onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus errorStatus = null;
		if (playlist!=null && filename!=null && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					errorStatus = PlaylistStatus.ERROR_SAVING;
				}
			}
		} else {
			errorStatus = PlaylistStatus.ERROR_SAVING;
		}

		if (errorStatus != null) {
			setStatus(errorStatus);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field and the preferences together, so static readers in other components see the
	 * change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(BROADCAST_CATEGORY);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread, not the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries whatever the status field holds now, so each caller sets the
	 * failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(BROADCAST_CATEGORY);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also counts it, so during an expansion
	 * isExpanding, isLoading and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// A local broadcast manager is all that we need here. It's cheaper and more efficient than
		// one that sends to the whole system.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is still pending or running is marked cancelled unless a save is under way. A
	 * save is left to finish so the file is not cut short.
	 */
	@Override
	public void onDestroy() {
		// Don't stop the loader if it's already saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; a value of zero skips
				// the staleness check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Check the filename was valid
				if (!(filename == null || "".equals(filename))) {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Has it been cancelled?
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The cancelled flag is only ever set, never cleared, so once a CANCEL
						// arrives every later LOAD handled by this instance ends here. An expander
						// left over from an earlier EXPAND that was cancelled has the same effect.
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
							intentBroadcast.addCategory(BROADCAST_CATEGORY);
							
							// Assigned before the broadcast goes out, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;

							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(intentBroadcast);
						}
					} else {
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed without throwing.
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(BROADCAST_CATEGORY);
						
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(intentBroadcast);
					}
				} else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the current playlist. This should have already been loaded
				Playlist current = currentPlaylist;

				if (current != null) {
					String playlistId, filename;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					boolean saveAfterExpanding;

					playlistId = current.id;
					// The caller must supply all four array resource ids; their arrays are passed
					// to the expander together.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An explicitly empty filename disables saving. A missing (null) one does not,
					// and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist playlist = null;
					// Checked before any resources are read, so a CANCEL handled earlier stops the
					// expansion without doing any work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, current.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand, which runs on the main
							// thread, can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copy the playlist's details into the expander
								expander.description = current.description;
								expander.link = current.link;
								expander.imageUrl = current.imageUrl;
								
								// Builds a separate Playlist; current is left as it was until
								// currentPlaylist is replaced below.
								playlist = expander.
										expand(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					
					// If the task was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is passed the playlist from before the expansion, not
							// the newly built one.
							AudioService.onPlaylistExpanded(current);

							// Tell the UI that that it is expanded
							if (playlist != null) {
								// Create broadcast
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								intentBroadcast.addCategory(BROADCAST_CATEGORY);
								
								currentPlaylist = playlist;

								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(intentBroadcast);
							}

							// Save it straight away if necessary
							if (saveAfterExpanding) {
								// The save reports its own outcome through the saved or error
								// broadcast, after the expanded broadcast has already gone out.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					// No playlist has been loaded or set yet, so there is no playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist sets SAVING again and does its own checks for a null playlist or
				// filename.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here. The call to onStartCommand (which calls this method) 
				// will handle the cancellation.
				
			}
		}
	}
	
	// A CANCEL intent is handled here straight away instead of waiting in the queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent runs on the worker thread, which is
		// why the shared fields are volatile. stopSelf ends the service once the current intent
		// returns, and onDestroy then cancels whatever is still running.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Stop anything that can be stopped
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Immediately cycle down the service
			this.stopSelf();
		}
		// Queues every intent for the worker, CANCEL included; onHandleIntent ignores CANCEL when
		// it reaches it.
		return super.onStartCommand(intent,flags,startId);
	}
}
