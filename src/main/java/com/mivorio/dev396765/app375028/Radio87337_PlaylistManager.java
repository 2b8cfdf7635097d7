/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step is also written as a status name to
 * shared preferences, so the static query methods can read progress without a reference to the
 * service. A loaded or expanded playlist is kept in a static field that later expand and save
 * requests read. Cancel requests are caught in onStartCommand on the main thread. There they set a
 * flag and cancel the active loader or expander, which onHandleIntent checks once its work
 * returns.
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

public class Radio87337_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string here begins with the prefix returned by getActionPrefix().
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Receivers must match this exact string; it ends in "broadcast.ERROR", unlike the other
	 * broadcast names.
	 */
	static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix without the Radio87337 segment, so they do not begin with
	 * getActionPrefix().
	 */
	static final String EXTRA_FILENAME =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less accepts a saved playlist of any age; when the extra is absent,
	 * onHandleIntent uses 86400000 ms, which is one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the expand intent's filename is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Name of the preferences file; the key below holds a PlaylistStatus constant name as a
	 * string.
	 */
	private static final String PREF_NAME = "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	
	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The fields below are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and tested after loading and before expanding; nothing shown sets it
	 * back to false.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio87337_PlaylistManager() {
		// The name given to super is used for the worker thread.
		super("Radio87337_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio87337_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null unless the file loads without cancel or failure and is fresh enough.
     * FileNotFoundException and IOException set NOT_FOUND or ERROR_LOADING, a stale file sets
     * STALE, and a cancel or failure without an exception leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader == null) return playlist;
    	
    	try {
    		// Taken before load, so the age is measured from when the load started.
    		long now = System.currentTimeMillis();
    		loader.load(this, filename);
    		if (!loader.isCancelled() && !loader.hasFailed()) {
    			// Example: timestamp 1000 and now 5000 give an age of 4000, which is fresh under
    			// the one-day default. A future timestamp gives a negative age and counts as stale
    			// unless the max age is 0 or less.
    			long age = now - loader.timestamp;
	    		if (maxAgeInMilliseconds <= 0 ||
	    			(age >= 0 && age <= maxAgeInMilliseconds)) {
		    		playlist = loader.createPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
                    // Only the fresh path notifies AudioService, and it does so before
                    // onHandleIntent checks for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
	    		} else {
	    			setStatus(PlaylistStatus.STALE);
	    		}
    		}
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    public static String getActionPrefix() {
		return "com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist. onDestroy checks for SAVING so
     * that it does not mark this saving loader as cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null ||
    			filename == null || "".equals(filename)) {
    		// setStatus must come before broadcastError, because the error broadcast copies the
    		// current status.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step. commit() writes synchronously on the calling
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * EXTRA_STATUS holds whatever status was last set, so callers set the error status first. The
     * filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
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

    /**
     * These checks read the persisted value, so they show the last status written. If the service
     * stops mid-load, LOADING stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as busy in isBusy.
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so the broadcast methods rely on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. A pending or running load loader is marked
		// cancelled directly, and a running expander is cancelled.
		if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)	return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted even when the filename then proves invalid and ERROR_LOADING
			// follows.
			setStatus(PlaylistStatus.LOADING);

            Playlist playlist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked first, so a cancel overrides a successful load. The status
            // then moves from FRESH to CANCELLED_LOADING and currentPlaylist is not replaced.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before sending, so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status here may be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
                // the loader reported failure without throwing.
                broadcastIntent.putExtra(
                        EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

            // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change the
            // source halfway through expansion.
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            int files_res_id = 0;
            int titles_res_id = 0;
            int descriptions_res_id = 0;
            int track_types_res_id = 0;
            String filename = null;
            boolean saveAfterExpanding = false;
            Playlist newPlaylist = null;

            if (playlist != null) {
                playlistId = playlist.id;
                // Each id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id such as the default 0.
                files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptions_res_id = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                track_types_res_id = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test. In that case savePlaylist
                // later sets ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resource work, so a cancel that arrived earlier skips the
                // expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.
                                PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files =
                                    resources.getStringArray(files_res_id);
                            String[] titles =
                                    resources.getStringArray(titles_res_id);
                            String[] descriptions =
                                    resources.getStringArray(descriptions_res_id);
                            String[] trackTypes =
                                    resources.getStringArray(track_types_res_id);
                            // Copies the source metadata so that the built playlist keeps the
                            // category, author, description and image of the playlist it came
                            // from.
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            newPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // As with loading, a cancelled expander wins over a built playlist, and
            // currentPlaylist keeps the old value.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the pre-expansion snapshot; currentPlaylist switches to
                // newPlaylist just below.
                AudioService.onPlaylistExpanded(playlist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;

                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the broadcast, so the status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing filename makes savePlaylist set ERROR_SAVING and
            // broadcast the error.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running request. The intent is still passed to super, and
        // onHandleIntent ignores it.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then also cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
