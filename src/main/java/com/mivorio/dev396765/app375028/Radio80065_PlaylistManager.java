/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker, and
 * reports each outcome through local broadcasts. The current playlist is kept in a static field.
 * Every step records a PlaylistStatus both in a volatile field and in shared preferences, so other
 * components can poll it through the static helpers without binding to the service. A load fills
 * the current playlist, an expand builds a larger one from string-array resources around it, and a
 * save writes it to a file. A cancel intent is caught in onStartCommand on the main thread, where
 * it flags the running loader or expander and stops the service.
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

public class Radio80065_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String STATUS_KEY = "STATUS";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; volatile keeps those
	 * reads current across threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance and makes later load or expand jobs report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; load and expand both replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel the same loader that
	 * the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Radio80065_PlaylistManager() {
		super("Radio80065_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent lacking the
	 * extra gets the default set in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio80065_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		PlaylistStatus newStatus;
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age compares the start of this load
				// against the timestamp the loader reports for the stored playlist.
				long timeStamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null without touching the status, which the
				// caller left at LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a stored timestamp 90000000 ms
					// before now, age is 90000000, above the limit, so the status becomes STALE
					// and null is returned; a timestamp in the future gives a negative age and is
					// rejected the same way.
					long age = timeStamp - playlistLoader.timestamp;
					// a positive max age rejects playlists that are older than it
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}
					newPlaylist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				return newPlaylist;
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return newPlaylist;
	}

	/**
	 * Returns the status the worker last committed, or UNKNOWN when none was ever stored; enum
	 * valueOf throws if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager", 0);
		if (settings != null) {
			if (settings.contains(STATUS_KEY))
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker goes
				// on to broadcast the outcome.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the in-memory value and the persisted one stay
	 * equal.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(STATUS_KEY, newStatus);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = false;
		// No playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
			error = true;
		else
			setStatus(PlaylistStatus.SAVING);
		if (!error && (playlistLoader = new Playlist.PlaylistLoader(playlist)) != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred; filename and id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running; otherwise a running or pending loader is
		// marked cancelled, and a busy expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a cancel that arrived mid-load wins and
					// any playlist produced is discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					// Reached when loadPlaylist returned null. The status extra tells STALE,
					// NOT_FOUND and ERROR_LOADING apart, and still reads LOADING if the loader
					// failed or was cancelled without an exception.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				final String playlistId;
				Playlist newPlaylist = null;
				boolean saveAfterExpanding = false;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;

				if (playlist != null) {
					playlistId = playlist.id;
					// Missing resource id extras read as 0, which names no resource, so callers
					// must pass all four arrays.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving can still be requested;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								// The expander is seeded with the current playlist's id, title,
								// description, image and author, then builds a new playlist from
								// the four parallel resource arrays.
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel from onStartCommand during the expand discards the built playlist even
				// if one was produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener receives the playlist as it was before expansion; the expanded
					// one replaces the current playlist just below.
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs only after the expanded broadcast, so receivers hear of the new
					// playlist before any saved or error broadcast.
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
