/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a file, expands
 * the loaded playlist with track arrays taken from app resources, and saves it back to a file. The
 * intent action chooses the job. Each job updates a status that is kept in a volatile field and
 * also written to shared preferences, then reports its outcome through local broadcasts. The
 * current playlist sits in a static field, and both expand and save work on whatever that field
 * holds, so a load or a setLoadedPlaylist call must come first. Cancel requests arrive in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * checks between steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio80074_PlaylistManager extends IntentService  {
    /**
     * Actions handled by onHandleIntent; CANCEL takes effect in onStartCommand, and its queued
     * copy is then ignored by the worker.
     */
    static final String ACTION_LOAD = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts; FILENAME, PLAYLIST_ID
     * and STATUS appear in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager.broadcast.ERROR";

    /**
     * Shared-preferences file that storeStatus writes and readStatus reads.
     */
    private final static String PREFERENCES_NAME = "com.mivorio.dev396765.app375028.Radio80074.PlaylistManager";

    private final static String PREF_STATUS = "STATUS";

    /**
     * These are replaced for each job on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and not cleared in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service run and is shared with the static accessors below.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio80074_PlaylistManager() {
        super("Radio80074_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file.
     */
    static Intent createIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // accepted; without this extra, onHandleIntent would use a one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio80074_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms (24 h) default applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename skips loading and sends an error carrying
                // ERROR_LOADING and no filename extra.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel during the blocking load only flips flags, so it is checked here
                    // afterwards; any loaded playlist is then not published, and the error carries
                    // CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left, e.g. STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
                        // cancel or failure without throwing.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared loaded playlist; if there is none, an error with
                // ERROR_EXPANDING and no extras is sent.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Callers must supply all four ids, because getStringArray throws
                    // Resources.NotFoundException for the default of 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    		EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Catches a cancel that arrived before expanding started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it while
                            // expand runs; author, category, description and image URL are copied
                            // from the loaded playlist.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                            	final String[] files = res.getStringArray(filesResId);
                            	final String[] titles = res.getStringArray(titlesResId);
                            	final String[] descriptions = res.getStringArray(descriptionsResId);
                            	final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                		.build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread during expand, so this
                    // check runs before the result is published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // AudioService is handed the playlist from before expansion, while
                    // loadedPlaylist is replaced by the expanded one just below.
                    if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        // Reuses the same filename; on success the status ends as SAVED rather
                        // than EXPANDED.
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
            	playlistExpander.cancel();
            }
            // stopSelf without a start id asks for the whole service to stop, not just this
            // request.
            stopSelf();
        }
        // The cancel intent is still passed to super and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save is not flagged cancelled; a running
        // or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns null on every failure path; the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
            	// Taken before the load, so the time spent loading is not counted in the age.
            	final long now = System.currentTimeMillis();
            	playlistLoader.load(this, filename);
            	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                	final long age = now - playlistLoader.timestamp;
					// With a max age of 86400000 and a timestamp 1000 ms before now, age is 1000
					// and the playlist is fresh; a timestamp in the future gives a negative age,
					// which counts as stale unless max age is 0 or less.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                		playlist = playlistLoader.createPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// AudioService is told here, before onHandleIntent's cancel check has run.
                		AudioService.onPlaylistLoaded(playlist);
					} else {
                		setStatus(PlaylistStatus.STALE);
					}
            	}
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean valid = playlist != null && filename != null && !"".equals(filename);
        if (valid) {
	        setStatus(PlaylistStatus.SAVING);
	        // Saving goes through a loader that wraps the playlist, and it replaces the
	        // playlistLoader field, so a cancel sent now would flag this saving loader.
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader == null) {
	        	return;
	        }
	        try {
	            playlistLoader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastSaved(filename);
	            // Returning here skips the error path, so an invalid argument and an IOException
	            // both end in ERROR_SAVING.
	            return;
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Every change is saved to preferences as well, so readStatus can see it from any context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
	}

	private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the status before calling this.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call right
				// after sees the new value.
				prefEdit.commit();
			}
		}
	}

	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN when nothing is stored; valueOf would throw for a string that is not an enum
		// name, but storeStatus only writes name() values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the saved status, not the live field, so it reports the last recorded state; e.g. it
	 * stays LOADING if the process died mid-load.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE jobs act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
