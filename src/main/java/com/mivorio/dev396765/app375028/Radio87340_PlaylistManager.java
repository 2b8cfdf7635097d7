/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the latest result
 * in a static field and reports each outcome by local broadcast. onHandleIntent takes the LOAD,
 * EXPAND and SAVE intents one at a time; each step records a PlaylistStatus both in a volatile
 * field and in shared preferences named by PREFIX, so other components can poll it through
 * readStatus and the isX helpers. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it marks the running loader or expander cancelled and stops the service. Expand and save
 * work on whatever playlist an earlier load or setCurrentPlaylist left in currentPlaylist.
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

public class Radio87340_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist; a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager bm;
	
	/**
	 * Serves both as the prefix of the action names and as the name of the shared preferences file
	 * that holds the status.
	 */
	private static final String PREFIX = "com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST =
		PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
		PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
		PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST =
		PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = 
		PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String PREF_STATUS =
		"STATUS";
	
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE =
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPAND =
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	
	/* Intent fields. */
	public static final String EXTRA_STATUS = 
		"com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from the latest load or save so that cancel and onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Mirrors the last setStatus call; broadcastError reads it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio87340_PlaylistManager() {
		super("Radio87340_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because only maxAge > 0
	 * triggers it; an intent without the extra gets one day instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
			Radio87340_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * The isX helpers read the persisted status, not the field, so they can be called from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null when the loader was cancelled or failed, when the data is stale, or on a
	 * missing file or IO error. Only the fresh case builds the playlist and notifies AudioService.
	 * Example: maxAge 86400000 and a timestamp 90000000 ms old gives age > maxAge, so STALE; a
	 * timestamp in the future (age < 0) is stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Taken before load so that the time the load takes does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (   playlistStorage.isCancelled()
						|| playlistStorage.hasFailed())
					p = null;
				else {
					final long age = now - playlistStorage.timestamp;
					if (   maxAge > 0
							&&   (   age < 0
								|| age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
						p = playlistStorage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * A missing key gives UNKNOWN; a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFIX,
			Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast; an IOException from save takes the same path.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (   p != null
				&&   filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(p);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The return skips the error handling below after a successful save.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the field before writing the preference, so broadcastError and readStatus both see the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		putStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, filename);
		bm.sendBroadcast(i);
	}
	
	private void putStatusPref(String name, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFIX,
			Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(name, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the value
				// as soon as setStatus returns.
				edit.commit();
			}
		}
	}
	
	/**
	 * The reason comes from the status field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		bm.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		bm = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (   playlistStorage != null
					&&   (   playlistStorage.isPending()
						|| playlistStorage.isRunning()))
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (   playlistBuilder != null
				&& (   playlistBuilder.isRunning()
					|| playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Each action sets a status at once so that isLoadingOrExpanding and similar
				// helpers report the work in progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				final long age = intent.getLongExtra(EXTRA_MAX_AGE,
					86400000L);
				if (   filename == null
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					final Playlist p = loadPlaylist(filename, age);
					// Cancellation wins over any result that loadPlaylist returned.
					if (   cancelled
							|| (   playlistStorage != null
								&& playlistStorage.isCancelled())
							|| (   playlistBuilder != null
								&& playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (p == null) {
						// The status extra (STALE, NOT_FOUND, ERROR_LOADING and so on) tells
						// receivers why nothing was loaded.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						bm.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = p;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						bm.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist sourcePlaylist = currentPlaylist;
				// Expanding needs a playlist already loaded; without one the error broadcast has
				// neither a filename nor an id.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				// An absent extra yields 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
				final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int tTResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save = (   ! "".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND,
						false));
					
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						playlistBuilder = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.title);
						if (playlistBuilder != null) {
							final String[] files = res.getStringArray(
								filesResId);
							String[] titles = res.getStringArray(titlesResId);
							final String[] descs = res.getStringArray(
		                        descsResId);
							final String[] ttypes = res.getStringArray(
								tTResId);
							// The expander gets only the id and title from its constructor, so the
							// other metadata is copied before expand to keep it in the built
							// playlist.
							playlistBuilder.author = sourcePlaylist.author;
							playlistBuilder.album = sourcePlaylist.album;
							playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
							playlistBuilder.genre = sourcePlaylist.genre;
							expandedPlaylist = playlistBuilder.expand(files, titles, descs, ttypes)
								.build();
						} else {
							expandedPlaylist = null; 
						}
					} else {
						expandedPlaylist = null; 
					}
				} else {
					expandedPlaylist = null;
				}
				
				// A cancel during expand wins over a built result.
				if (   playlistBuilder != null
						&&  playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist here, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (expandedPlaylist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						bm.sendBroadcast(i);
					}
					// Saving runs after the expanded broadcast, and its SAVING and then SAVED or
					// ERROR_SAVING status replaces EXPANDED.
					if (save) 
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Lets callers seed the playlist that expand and save use without a load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

}
