/*
 * Runs playlist work one intent at a time on an IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist with entries from string-array resources, and saves it
 * to a file. Each step records its progress through setStatus, which keeps a volatile field and
 * also commits the value to SharedPreferences, so the static status queries can answer from any
 * component without a service instance. Results go out as local broadcasts that carry the
 * filename, playlist id or status name. The static currentPlaylist links the actions: a successful
 * load or expand replaces it, and expand and save read it. Cancel intents are caught in
 * onStartCommand on the main thread so they can flag the loader or expander the worker is still
 * using.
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

public class Radio87339_PlaylistManager extends IntentService {

    // Actions.
    private static final String ACTION_LOAD   ="com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND ="com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL ="com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.action.CANCEL";

    // Broadcasts.
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.ERROR";

    // Parameters.
    private static final String EXTRA_FILENAME      = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MSECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file that holds the persisted status under PREF_STATUS, the only key saveStatus
     * is called with.
     */
    private static final String PREFS_FILE_NAME = "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final long ONE_HOUR = 60L * 60L * 1000L;
    /**
     * Default maximum playlist age, used when a load intent has no EXTRA_MAX_AGE_MSECS extra.
     */
    private static final long ONE_DAY = 24L * ONE_HOUR;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives one service instance and can be read through the static accessors;
     * load and expand write it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
	
	/**
	 * These volatile fields are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
    /**
     * Returns a new load Intent
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String param) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87339_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, param);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started with
        // this intent accepts the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
	    return intent;
    }

	private Playlist loadPlaylist(
        String p_filename,
        long p_maxAgeMillis
    ) {
		Playlist playlist = null;
		// Kept in a field so that a cancel arriving in onStartCommand or onDestroy can mark this
		// loader cancelled in the middle of a load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is read, so the age is measured from when
				// loading began.
				long now = System.currentTimeMillis();
				loader.load(this, p_filename);
				// A cancelled or failed load returns null and leaves the status unchanged (LOADING
				// when called from onHandleIntent); the caller decides what to broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to read.
				} else {
                    long ageMillis = now - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000
					// ms old gives STALE, and a timestamp in the future (negative age) also gives
					// STALE; a max age of 0 or less skips the check.
					if ((p_maxAgeMillis > 0) &&
                        ((ageMillis < 0) ||
                            (ageMillis > p_maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is built and handed to AudioService; a stale one
						// makes the method return null.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file sets NOT_FOUND and any other I/O error sets ERROR_LOADING; both
				// return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a running service; it
	 * gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Matches the prefix of the action, broadcast and preference-file names, but not the extra
	 * keys.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist p_playlist, String p_filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING before any
		// loader is created.
		if ((p_playlist == null) || (p_filename == null) || "".equals(p_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(p_filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader for writing; onDestroy does not cancel it while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(p_playlist);
		if (loader != null) {
			try {
				loader.save(this, p_filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(p_filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(p_filename, null);
			}
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy stay in step; commit
	 * writes synchronously, on the worker thread.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREF_STATUS, value);
	}
	
	private void broadcastSaved(String p_filename) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, p_filename);
	    broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String p_sourceId, String p_playlistId) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the current status name, so callers set the failure status before calling; ids
	    // that are null are left out of the intent.
	    intent.putExtra(EXTRA_STATUS, status.name());
        if (p_sourceId != null) {
	        intent.putExtra(EXTRA_FILENAME, p_sourceId);
        }
        if (p_playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
        }
	    broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two queries below read the persisted status, so they reflect whatever the
	 * service last committed.
	 */
	static boolean isExpanding(
	    ContextWrapper context
    ) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
	    ContextWrapper context
    ) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(
        ContextWrapper context
    ) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

    public Radio87339_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio87339_PlaylistManager");
    }

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Created before any intent is handled, because every result path broadcasts through it.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A save in progress is left to finish; otherwise a pending or running loader is marked
	    // cancelled, and an active expander is cancelled in either case.
	    if (status != PlaylistStatus.SAVING) {
	    	if ((loader != null) && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    }
	    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
	    }
	    super.onDestroy();
	}

	/**
     * Called when IntentService is created and IntentService must compute intent
     * on separate thread (worker thread).
     *
     * @param intent passed to {@link #startService(Intent intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first so that isLoadingOrExpanding reports true while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always passes
                // 0.
                final long maxAgeMills = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, ONE_DAY);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                	playlist = loadPlaylist(filename, maxAgeMills);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                // Cancellation is checked after the load and wins over a loaded playlist, which is
                // then reported as CANCELLED_LOADING.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                } else if (playlist != null) {
            		if (playlist != null) {
            		    Intent broadcast = new Intent();
            		    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		    // The shared playlist is replaced before the broadcast, so receivers that
            		    // call getCurrentPlaylist see the new one.
            		    currentPlaylist = playlist;
            		    broadcast.putExtra(EXTRA_FILENAME, filename);
            		    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		    broadcaster.sendBroadcast(broadcast);
            		}
                } else {
            		// Reached for stale, missing or unreadable files; the status extra tells which
            		// (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed load).
            		Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcast.putExtra(EXTRA_STATUS, status.name());
            		broadcast.putExtra(EXTRA_FILENAME, filename);
            		broadcaster.sendBroadcast(broadcast);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion works on currentPlaylist from an earlier load or setCurrentPlaylist;
            	// without one it ends in ERROR_EXPANDING with no ids.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist original = currentPlaylist;
            	if (original != null) {
	            	String sourceId = original.id;
	                // Each resource id defaults to 0 when its extra is absent.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns off saving after expansion; a null filename does
	                // not, and savePlaylist then rejects it with ERROR_SAVING.
	                boolean expandedSaved = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	Playlist expanded = null;
	            	// A cancel flagged before expansion starts ends here without building
	            	// anything.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
	            	} else if (original != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
		            		expander = new Playlist.PlaylistExpander(original.id, original.title);
		            		if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
			            		// Copies the original's image, description and category so the
			            		// expanded playlist keeps them; the id and title come through the
			            		// constructor.
			            		expander.imageUrl = original.imageUrl;
			            		expander.description = original.description;
			            		expander.category = original.category;
								expanded = expander.expand(
	            	                files,
	            	                titles,
	            	                descriptions,
	            	                types
			            		).build();
		            		}
	            		}
	            	}
	            	// A cancel during expansion wins over any result it produced.
	            	if ((expander != null) && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
		        		// AudioService is given the original playlist, before currentPlaylist
		        		// switches to the expanded one.
		        		AudioService.onPlaylistExpanded(original);
		        		if (expanded != null) {
		        		    Intent broadcast = new Intent();
		        		    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		    currentPlaylist = expanded;
		        		    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		        		    broadcaster.sendBroadcast(broadcast);
		        		}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion first, then of SAVED or an error.
						if (expandedSaved) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
            	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again unless its arguments are rejected.
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
    	// a loader or expander that the worker is still using; super still queues the cancel
    	// intent, and onHandleIntent ignores it.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		// The shown code only ever sets this to true; a new service instance starts with it
    		// false.
    		cancelled = true;
			if (loader != null) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
	    		expander.cancel();
			}
    		// Stopping the service runs onDestroy, which checks the loader and expander again.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
