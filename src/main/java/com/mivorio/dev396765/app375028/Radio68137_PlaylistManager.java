/*
 * An IntentService that loads a playlist from a file, expands the currently held playlist from
 * string-array resources, and saves a playlist back to a file. Each request runs on the service's
 * worker thread, and every outcome is reported through a local broadcast. Progress is kept as a
 * PlaylistStatus in a volatile field and also in private shared preferences, so static helpers
 * like readStatus can query it from other components. The last loaded or expanded playlist lives
 * in a static field that expand and save act on, so a load or setLoadedPlaylist must come first.
 * Cancel requests are caught in onStartCommand on the main thread, which sets flags and loader or
 * expander state that the worker checks after each step.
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

public class Radio68137_PlaylistManager extends IntentService {

	/**
	 * Shared preferences file that stores the persisted status under the PREF_STATUS key.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager";
	private static final String PREFS_PREFIX = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.";

	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.action.SAVE";
	/**
	 * These actions are sent with LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MSECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This default applies only when a load intent carries no
     * EXTRA_MAX_AGE_MSECS.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Shared by every instance of the service. It is set after a successful load or expand and by
	 * setLoadedPlaylist, and it is the input for both expand and save.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and polled by the worker. A new service instance
	 * starts with it false.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;


    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio68137_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MSECS, (long) 0);
        return intent;
    }

	public Radio68137_PlaylistManager() {
		super("Radio68137_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the age check
	 * passes. For example, with maxAge 86,400,000 and a timestamp two days old, age is
	 * 172,800,000, which exceeds maxAge, so the status becomes STALE and the method returns null.
	 * A timestamp in the future gives a negative age and is also STALE, unless maxAge is zero or
	 * less. If the loader failed or was cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The time is read before loading, so the time spent loading does not count toward
                // the age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    // Reads the same file that writeStatus commits to, so the status can be checked without a
	    // running service.
	    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// Returns UNKNOWN when nothing has been stored. valueOf throws
				// IllegalArgumentException for a stored name that is not a constant.
				final String savedValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(savedValue);
			}
		}
		return status;
	}

	public static String getPrefix() {
		return PREFS_PREFIX;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING and an error broadcast when the playlist is null, the filename is null
	 * or empty, or save throws IOException. The broadcast carries the filename, which may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously on the calling thread, so the new status is persisted before
		// this method returns.
		writeStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is assigned in onCreate, so every broadcast relies on onCreate having
		// run.
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void writeStatus(final String prefName, final PlaylistStatus status) {
	    final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
	        }
		}
	}

    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast error:
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status is current, so callers set the failure status
        // before calling this.
        loadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loadedIntent);
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field. A status such as EXPANDING
	 * therefore stays visible after the service instance is gone.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread, handling one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DEFAULT_MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns. It counts as cancelled if
					// the flag is set, the loader was cancelled, or an expander from an earlier
					// expand in this instance was cancelled.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Broadcast playlist loaded:
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is updated before the broadcast, so a receiver
								// calling getLoadedPlaylist sees the new playlist.
								Radio68137_PlaylistManager.loadedPlaylist = loadedPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Broadcast playlist not loaded:
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Radio68137_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or
							// still LOADING if the loader failed without an exception.
							notLoadedIntent.putExtra(Radio68137_PlaylistManager.EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(Radio68137_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once, so this request works on one playlist even if the static field
				// changes.
				final Playlist playlist = loadedPlaylist;
				final String parentId;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					parentId = playlist.id;
					expandedPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// No expansion done at all.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Returning here skips the expander entirely, so no expanded result or
                        // save follows.
                        return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in a field so onStartCommand or onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								// The four arrays are handed over as read, in files, titles,
								// descriptions, track types order.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building because onStartCommand can cancel the expander from
					// another thread while expand runs.
					if (expander != null && expander.isCancelled()) {
						// Playlist expanded, but then aborted, so this result is abandoned:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
					} else if (expandedPlaylist != null) {
						// Playlist expanded:
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// Broadcast playlist expanded:
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist here means a later ACTION_SAVE writes
							// the expanded version.
							Radio68137_PlaylistManager.loadedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// first and then a SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Failed to expand at all:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
					}
				} else {
					// Playlist null, so nothing to expand!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again if its inputs are valid, or ERROR_SAVING if not.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds, which may be null if nothing was loaded.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent reaches the worker queue, so a cancel takes
        // effect while onHandleIntent is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Needs to skip out of any loading/expanding work that's in progress:
                cancelled = true;
                if (loader != null) {
                    // The loader state is set directly, and the worker sees it through
                    // loader.isCancelled after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, and onDestroy then cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

}
