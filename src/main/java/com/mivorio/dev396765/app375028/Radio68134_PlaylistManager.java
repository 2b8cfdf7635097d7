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
 * Service to manage loading, expansion and saving of our playlists.
 * <p>
 * Run other operations, like expanding or saving the playlist, in this background service.
 */
public class Radio68134_PlaylistManager extends IntentService {
    /**
     * The currently loaded playlist, shared as a static member.
     */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The name of the intent action used to indicate we should
	 * load the playlist file.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.action.LOAD";
	
	/**
	 * The name of the intent action used to indicate we should
	 * expand the current playlist with track data from resources.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.action.EXPAND";
	
	/**
	 * The name of the intent action used to indicate we should
	 * save the current playlist to a file.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.action.SAVE";
	
	/**
	 * The name of the intent action used to indicate we should
	 * cancel any operations for the current playlist.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.action.CANCEL";

	/**
	 * The name of the shared preferences used to persist the service status.
	 */
	private static final String PM_PREFIX = "com.mivorio.dev396765.app375028.Radio68134.PlaylistManager";

	/**
	 * Extra keys for service and broadcast intents; these use a different prefix from the action
	 * names, so senders and receivers must use these exact constants.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 *  The key for the current status of the playlist manager, as enumerated in PlaylistStatus.
	 */
	private static final String PM_STATUS_KEY = "STATUS";
	
	/**
	 * This is the local instance of the broadcast manager we will use to send broadcasts.
	 * It is a member variable because we need to set it in onCreate().
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The loader we use to load and save playlist files.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The expander we use to add track data to the playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set to true if the user wants to cancel any activities in this service.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The last operation status for the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService runs each queued intent one at a time on a single worker thread named by this
     * string.
     */
    public Radio68134_PlaylistManager() {
		super("Radio68134_PlaylistManager");
	}
	
	/**
	 * Creates an intent that starts this service to load the playlist. If
     * the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 * @param context - the context used to address this service
	 */
    static Intent createLoadIntent(Context context, String playlistFilename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio68134_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlistFilename);
    	// A max age of zero turns off the staleness check in loadPlaylist, so an explicit load
    	// accepts a file of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    	return intent;
    }
    
    /**
     * Attempt to load a playlist record from file.
     *
     * @return The loaded playlist record; null if we can't load the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// New instance of the playlist object
    	loader = new Playlist.PlaylistLoader();
    	// A constructor never yields null, so this branch cannot run; the same holds for the
    	// checks on the saving loader and the expander.
    	if (loader == null) {
    		return null;
    	}
    	Playlist p = null;
    	try {
    		// The time is taken before the load, so a slow load counts toward the file's age.
    		long currentTimestamp = System.currentTimeMillis();
			// The loader is stored in a field before loading so onStartCommand and onDestroy can
			// mark it cancelled from another thread.
			loader.load(this, filename);
            // If the file didn't load, bail.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
            // If the file is too old, bail.
            long age = currentTimestamp - loader.timestamp;
            // A negative age means the file's timestamp lies in the future; with a positive max
            // age that is treated as stale too. Example: max age 86400000 and age 90000000 gives
            // STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
			// FRESH is set only after the playlist is built; an exception before this point leaves
			// the status set by the catch blocks.
			p = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
            // We made it this far. Tell the audio service about the new playlist.
            AudioService.onPlaylistLoaded(p);
    	} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so this catch must stay before the
			// general one to report NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	// Null is returned on cancel, failure, staleness and exceptions; only the status tells
    	// these cases apart.
    	return p;
    }
    
    /**
     * Helper method to read the persisted status of the service from shared preferences.
     *
     * @param context - the context used to open the shared preferences.
     * @return The persisted status, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	String statusName = "";
    	// Reads the same preferences file that writeStatus writes, so another component can see
    	// the status without binding to the service.
    	SharedPreferences sp = context.getSharedPreferences(PM_PREFIX, MODE_PRIVATE);
    	if (sp != null && sp.contains(PM_STATUS_KEY)) {
    		statusName = sp.getString(PM_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored name is not a current enum
    		// constant, for example after a constant is renamed.
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
	
	/**
	 * Returns the prefix to use for grouping extras passed to our broadcast intents.
	 */
	public static String getPrefix() {
		// Same text as PM_PREFIX with a trailing dot.
		return "com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.";
	}

    /**
     * Set the current playlist.
     *
     * @param playlist - The current playlist.
     *
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Saves the given playlist to a file.
     *
     * @param filename - the local filename to use as the base for the saved playlist (without path, with extension)
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename and a null playlist all count as save errors and are broadcast
        // without a playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The playlist id is not reported
            broadcastError(filename, null);
            return;
        }

        // SAVING tells onDestroy to leave this loader running rather than mark it cancelled.
        setStatus(PlaylistStatus.SAVING);

        // Export our playlist to a file.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            // Unlikely
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The playlist id is not reported
            broadcastError(filename, null);
        }
    }

    /**
     * Update the current and persisted status of the service.
     *
     * @param status - the new status value.
     */
    private void setStatus(PlaylistStatus status) {
		// Save the new status in an instance variable
    	this.status = status;
    	// Save the new status in shared preferences (under the status key)
    	writeStatus(PM_STATUS_KEY, status);
    }
    
    /**
     * Broadcast the file and playlist when a file has been saved.
     *
     * @param filename - The local name we saved the file as.
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	/**
	 * Helper method to store a status value by name in shared preferences.
	 *
	 * @param key - the key to update in shared preferences.
	 * @param value - the new status value to save.
	 */
    private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PM_PREFIX, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is on disk
				// before any broadcast that follows.
				e.commit();
			}
		}
    }
    
    /**
     * Broadcast the status and playlist info when an error has occurred.
     *
     * @param filename - The filename we were working on when the error occurred.
     * @param playlistTitle - The playlist we were working on when the error occurred.
     */
    private void broadcastError(String filename, String playlistTitle) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reports the status at the time of the call, so setStatus must run before broadcastError.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // We might not have a filename nor a playlist title.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistTitle != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistTitle);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns this playlist running in the PlaylistManager service.
     *
     * @return A reference to the running playlist object.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Helper method to determine if we are currently expanding the current playlist
	 * by using the service.
	 *
	 * @param context - the context used to read the persisted status.
	 *
	 * @return true if the playlist manager is currently expanding.
	 */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus pms = readStatus(context);
    	return pms == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * Helper method to determine if we are currently loading a new playlist or
     * expanding an existing playlist.
     *
     * @param context - the context used to read the persisted status.
     * @return true if the playlist manager is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus pms = readStatus(context);
    	return pms == PlaylistStatus.LOADING || pms == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Helper method to determine if we are currently saving the current playlist
     * or expanding.
     *
     * @param context - the context used to read the persisted status.
     * @return true if the playlist manager is currently saving (or expanding).
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus pms = readStatus(context);
    	return pms == PlaylistStatus.SAVING || pms == PlaylistStatus.EXPANDING;
    }

    //
    // IntentService and lifecycle methods
    //

    /**
     * Creates a broadcast manager.
     *
     * We need a broadcast manager on which to send our completion notifications.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Stops in-progress loading or expansion when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy; only loads and expansions are.
        boolean stop = status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending());
        if (stop) {
            // Cancelling is done by setting the loader's state directly; the loader is expected to
            // check it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        stop = expander != null && (expander.isRunning() || expander.isPending());
        if (stop) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        /*
		 * Results are sent as local broadcasts instead of global broadcasts.
         */
    	
    	if (intent == null) {
    		return; // Something strange has happened
    	}
    	
    	final String action = intent.getAction();

        // Playlist loading

    	if (ACTION_LOAD.equals(action)) {
    		// Set the status while we're doing a file load
    		setStatus(PlaylistStatus.LOADING);

            // The playlist that we want to load should be specified in the service intent.
            // If not, then we can't do anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Max age of file in millisecs
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000); // 1 day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Do the actual playlist loading
            Playlist p = loadPlaylist(filename, maxAge);
            
    		// If we've cancelled while loading or expanding (or while loading), abort
    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		// Send indication of success?
            if (p != null) {    
        		// Tell the receiver that we're all done with the playlist
        		if (p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a successful, uncancelled load.
                    currentPlaylist = p;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
        		}
                return;
            }
    		// Send indication of failure
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Carries NOT_FOUND, STALE, ERROR_LOADING or whatever status loadPlaylist left.
    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;

            // Playlist expanding
    	}
    	else if (ACTION_EXPAND.equals(action)) {
    		// Set the status while we're doing an expansion
    		setStatus(PlaylistStatus.EXPANDING);

    		// We can only expand the current playlist
    		Playlist pl = currentPlaylist;

            // If we didn't get a playlist object, bail.
            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = pl.id;

            // The four resources for the expander are specified in the service intent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test; savePlaylist then reports it as a save
            // error.
            boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Before starting, bail if someone has hit cancel on us.
            Playlist expanded = null;
            // A cancel that arrived earlier skips expansion, but the code continues to the checks
            // below instead of returning.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            }
            else if (pl != null) {
                // Now that we have the data we need, do the actual expansion.
                // Things between this comment and the next might take a long time...

                // Access our Android resources
                Resources res = getResources();
                if (res != null) {
                    // Create an expander.
                    expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                    if (expander != null) {
                        // A resource id of zero from a missing extra makes getStringArray throw
                        // Resources.NotFoundException.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Hand the playlist properties over to the expander
                        expander.artist = pl.artist;
                        expander.album = pl.album;

                        expander.genre = pl.genre;
                        expander.imageUrl = pl.imageUrl;

                        // Do the actual work of expanding
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Did someone hit cancel somewhere along the way?
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

    		// Send indication of success?
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service receives the playlist before expansion, not the expanded copy.
                AudioService.onPlaylistExpanded(pl);
                if (expanded != null) {
                    // Tell the receiver that we finished the expansion
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded copy becomes the current playlist before any save, so a later
                    // ACTION_SAVE writes the expanded version.
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Export our expanded playlist to a file.
                if (saveAfterExpand) {
                    // Saving runs on the same worker thread and broadcasts its own result or
                    // error.
                    savePlaylist(expanded, filename);
                }
            }
    		// Send indication of failure
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;

            // Playlist saving
    	}
    	else if (ACTION_SAVE.equals(action)) {
    		// Set the status while we're doing a file save
    		setStatus(PlaylistStatus.SAVING);
    		
    		// We can only save the current playlist
    		Playlist pl = currentPlaylist;

            // The playlist that we want to save should be specified in the service intent.
            // If not, then we can't do anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(pl, filename);
            return;

            // Playlist cancel
    	}
    	else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here since cancel is handled in onStartCommand().
    	}
    }
    
    /**
     * Override to intercept cancel requests while onHandleIntent() is still busy.
     *
     * @see IntentService#onStartCommand(Intent, int, int)
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Only the cancel service is handled asynchronously, to work when expanding, etc.
    		if( (action != null) && ACTION_CANCEL.equals(action) ) {
    			// Flag the cancellation for onHandleIntent()
    			cancelled = true;
    			// Abort file loading, if loading
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			// Abort expansion, if expanding
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Tell Android to terminate the Playlist manager after executing this Intent.
    	    	// It will also terminate immediately after whatever onHandleIntent() is doing.
    			stopSelf();
    		}
    	}

    	// The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
    	// does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
