package com.mivorio.dev.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev396765.app375028.AudioService;
import com.mivorio.dev396765.app375028.Playlist;
import com.mivorio.dev396765.app375028.PlaylistStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each load, expand or save request one at a time on the IntentService worker thread. Cancel
 * requests are handled early in onStartCommand, on the main thread, so the shared fields are
 * volatile.
 */
public class RadioPlaylistManager extends IntentService {
	// The private static constants
	private static final String STATUS 					= "STATUS";
	
	/**
	 * Every action and broadcast name is built from this prefix, so changing it breaks any
	 * receiver filtering on the old names.
	 */
	private static final String INTENT_PREFIX 			= "com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.";

	private static final String ACTION_CANCEL 			= INTENT_PREFIX + "action.CANCEL";

	private static final String ACTION_LOAD 			= INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 			= INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 			= INTENT_PREFIX + "action.SAVE";
	
	/**
	 * Extras use a different prefix from actions. Senders and readers must both build keys from
	 * EXTRA_PREFIX.
	 */
	private static final String EXTRA_PREFIX 			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.";
	private static final String FILENAME 				= EXTRA_PREFIX + "FILENAME";

	private static final String BROADCAST_PREFIX 		= INTENT_PREFIX + "broadcast.";
	private static final String ERROR 					= BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_EXPANDED 		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED 		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED 	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED 			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * 60 * 60 * 1000 * 24 = 86,400,000 ms. This default applies only when the intent has no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 1000 * 24; // 24 Hours
	
	// Inter-thread communication
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread.
	 * Nothing resets it, so one cancel affects every later request to this instance.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private	volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The class data
	private static Playlist currentPlaylist;

	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied to the super constructor is used to give a name to the IntentService's
	 * background thread.
	 */
	public RadioPlaylistManager() {
		super("Radio117327_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
	 */
	public static Intent loadIntent(Context context, String filename) {
		Intent i = new Intent(RadioPlaylistManager.ACTION_LOAD, null, context, RadioPlaylistManager.class);
		i.putExtra(RadioPlaylistManager.FILENAME, filename);
		i.putExtra(RadioPlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	
	/**
	 * Load the playlist but don't broadcast anything
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the file is stale, missing, unreadable or the load was cancelled.
		// Callers tell these apart by the stored status.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Get the current time
				long now = System.currentTimeMillis();

				// Load the playlist file
				playlistLoader.load(this, filename);

				// Was the playlist loaded ok?
				if (!playlistLoader.isCancelled() &&
					!playlistLoader.hasFailed()) {
					// Check the age of the playlist file if it's required
					long fileAge = now - playlistLoader.timestamp;

					// Is there a max age?
					if (maxAge > 0) {
						// Check that the file isn't too old
						if ((fileAge < 0) || (fileAge > maxAge)) {
							// Playlist file is stale
							setStatus(PlaylistStatus.STALE);
							// A file timestamp in the future (negative age) also counts as stale.
							// For example, with maxAge 86,400,000, a file aged 90,000,000 ms is
							// rejected.
							return null;
						} // if (fileAge
					} // if (maxAge

					// Get the (fresh) playlist
					playlist = playlistLoader.createPlaylist(this);
					// The playlist is only built and published after the age check passes.
					setStatus(PlaylistStatus.FRESH);
					
					// Publish the loaded playlist to other components
					AudioService.onPlaylistLoaded(playlist);
				} // if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			} // try 
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separate from other I/O errors. The
				// FileNotFoundException catch must stay ahead of the IOException catch, or it
				// never runs.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch (IOException
		} // if (playlistLoader != null
		
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can check progress without
	 * binding to the service.
	 */
	public static PlaylistStatus readStatus(ContextWrapper holder) {
		// Assume unknown
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the stored status
		SharedPreferences sharedPrefs = holder.getSharedPreferences("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) &&  sharedPrefs.contains(STATUS)) {
			// valueOf throws if the stored string no longer names a PlaylistStatus constant, for
			// example after a constant is renamed.
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} // if ((sharedPrefs != null)

		return status;
	}

	public static String keyPrefix() {
		return INTENT_PREFIX;
	}

	public static void setCurrentPlaylist(Playlist playlist) {
		RadioPlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename falls through to the error path. Any
	 * IOException during save also ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// Mark as saving
			setStatus(PlaylistStatus.SAVING);

			// Load the playlist into the loader 
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// Save the playlist
					playlistLoader.save(this, filename);

					// Change the status and broadcast the result
					setStatus(PlaylistStatus.SAVED);
					// The early return is what keeps a successful save from also reaching the
					// error status below.
					broadcastSaved(filename);

					// That's all we can do
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}  // if (playlistLoader != null		
		} // if ((playlist != null) && (filename != null) && !"".equals(filename
		
		// Something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status and the stored preference in step. Broadcasts read the field,
	 * while other components read the preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
		// Setup an intent to broadcast this message
		Intent intent = new Intent();

		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);

		// Broadcast
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus val) {
		// Write the status to the shared preferences
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Either argument may be null, and a null argument's extra is left out of the broadcast.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		// Setup an intent to broadcast this message
		Intent intent = new Intent();

		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Let the client know the current status
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}

		if (currentPlaylistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", currentPlaylistId);
		}
		
		// Broadcast
		broadcastManager.sendBroadcast(intent);
	}

	public static Playlist getCurrentPlaylist() {
    	return RadioPlaylistManager.currentPlaylist;
	}

	public static boolean isExpanding(ContextWrapper holder) {
		PlaylistStatus status = readStatus(holder);
		return status == PlaylistStatus.EXPANDING; 
	}

	public static boolean isLoading(ContextWrapper holder) {
		PlaylistStatus status = readStatus(holder);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}

	public static boolean isSaving(ContextWrapper holder) {
		PlaylistStatus status = readStatus(holder);
		// EXPANDING counts as saving here as well as loading, since an expansion may end with a
		// save.
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get access to the broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loader in progress
		if ((status != PlaylistStatus.SAVING) && // Just wait until the saving is complete
			(playlistLoader != null) && 
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// A loader that is saving is left alone so the file is not cut off mid-write.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} // if (playlistLoader != null

		// Cancel any expander in progress
		if ((playlistExpander != null) && 
			(playlistExpander.isPending() || 
			 playlistExpander.isRunning())) {
			playlistExpander.cancel();
		} // if ((playlistExpander != null) && 
		
		super.onDestroy();
	}
    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Make sure that the intent is present
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// Set the status
	            setStatus(PlaylistStatus.LOADING);
	            
	            // Gather the request details
	        	String filename = intent.getStringExtra(RadioPlaylistManager.FILENAME);
	        	// A missing max-age extra falls back to 24 hours. The 0 that loadIntent passes
	        	// disables the check.
	        	long maxAge = intent.getLongExtra(RadioPlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);

	        	// Ensure that the name is there
	        	if ((filename != null) && !"".equals(filename)) {
		        	// Load the playlist passed in the intent
		        	Playlist playlist = loadPlaylist(filename, maxAge);
		        	
		        	// The load counts as cancelled if a cancel flag was raised or any loader or
		        	// expander reports cancelled, even one left over from an earlier request.
		        	if (!cancelRequested &&
		        		!((playlistLoader != null) && playlistLoader.isCancelled()) &&
		        		!((playlistExpander != null) && playlistExpander.isCancelled())) {
		        		// Broadcast whether the playlist was loaded
		        		broadcastLoaded(filename, playlist);
		        	} else {
		        		// Something went wrong
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	} // if (!cancelRequested
	        	} else {
	        		// Something went wrong
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	} // if ((filename != null) && !"".equals(
	        } // if (ACTION_LOAD.equals
	        else if (ACTION_EXPAND.equals(action)) {
	        	// Set the status
	            setStatus(PlaylistStatus.EXPANDING);
	            
	            // Let's make sure that there is a playlist
	            Playlist playlist = null;
	            // Takes one snapshot of the shared static, because broadcastExpanded and
	            // broadcastLoaded can replace it.
	            Playlist origPlaylist = currentPlaylist;
	            if (origPlaylist != null) {
	            	String origPlaylistId = origPlaylist.id;
	            	
		        	// Retrieve the requested resources for expanding
		        	int filesResId = intent.getIntExtra(RadioPlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", 0); 
		        	// Resource id 0 is the default when the extra is absent. getStringArray then
		        	// throws Resources.NotFoundException.
		        	int titlesResId = intent.getIntExtra(RadioPlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", 0); 
		        	int descriptionsResId = intent.getIntExtra(RadioPlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0); 
		        	int trackTypesResId = intent.getIntExtra(RadioPlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0); 

		        	// Check if the playlist should also be saved
		        	boolean saveAfterExpanding = false;
		        	String filename = intent.getStringExtra(RadioPlaylistManager.FILENAME);
	        		// A null filename passes this check, so saving may be requested with no name.
	        		// savePlaylistFile then reports ERROR_SAVING.
	        		if (!"".equals(filename)) {
	        			// Should the playlist file also be saved?
	        			saveAfterExpanding = intent.getBooleanExtra(RadioPlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
	        		} // if (!"".equals(filename
		        	
		        	// Expand the playlist passed in the intent
		            if (cancelRequested) {
		        		// Something went wrong
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		// Cancel is checked before any expansion work starts.
		        		broadcastError(null, origPlaylist.id);
		        		return;
		            } // if (cancelRequested
		            else if (origPlaylist != null) {
		            	Resources res = getResources();
		            	
		            	if (res != null) {
			            	// Create an expander
		            		playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
		            		if (playlistExpander != null) {
		            			// Get the arrays of resources
			        			String[] filesArray = res.getStringArray(filesResId);
			        			String[] titlesArray = res.getStringArray(titlesResId);
			        			String[] descriptionsArray = res.getStringArray(descriptionsResId);
			        			String[] trackTypesArray = res.getStringArray(trackTypesResId);
		
			        			// Expand the playlist from the resources
			        			playlist = playlistExpander.expand(
			        					filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
		            		}
		            	} // if (res != null
		            } // else if (origPlaylist != null
		            
		            // Check for cancel
	        		if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	        			// Don't update the playlist file
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, origPlaylistId);
	        			// Returning here skips the save, so a cancelled expansion never overwrites
	        			// the playlist file.
	        			return;
	        		}
	        		
		        	// Was a playlist expanded?
		        	if (playlist != null) {
		        		// Set the status
		        		setStatus(PlaylistStatus.EXPANDED);
		        		
		        		// AudioService receives the original playlist, not the expanded one.
		        		AudioService.onPlaylistExpanded(origPlaylist);

		        		// Broadcast a message to the client that the playlist has been expanded
		        		broadcastExpanded(playlist);
		        		
		        		// Save the playlist if requested
		        		if (saveAfterExpanding) {
		        			// Runs after the EXPANDED broadcast, so clients hear of the expansion
		        			// before the save result.
		        			savePlaylistFile(playlist, filename);
		        		} // if (saveAfterExpanding
		        	} else {
		        		// Something went wrong
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, origPlaylistId);
		        	} // if (playlist != null
	            } else { // if (currentPlaylist != null
	        		// Something went wrong
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	            } // if (currentPlaylist != null
	        } // if (ACTION_EXPAND.equals
	        else if (ACTION_SAVE.equals(action)) {	        	
	        	// Set status
	            setStatus(PlaylistStatus.SAVING);

	            // Save the current playlist
	            savePlaylistFile(currentPlaylist, intent.getStringExtra(RadioPlaylistManager.FILENAME));
	        } // if (ACTION_SAVE.equals
	        else if (ACTION_CANCEL.equals(action)) {
	        	// Do nothing - it was caught in onStartCommand()
	        } // if (ACTION_CANCEL.equals
    	} // if (intent != null)
    } 

	/**
	 * Called whenever the service is started
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Respond to CANCEL actions
		if (intent != null) {
	        String action = intent.getAction();
	        // Cancel is handled here because onHandleIntent runs requests one at a time. A cancel
	        // queued there would only be seen after the running job ends.
	        if (ACTION_CANCEL.equals(action)) {
	        	// Set the flag to abort the loading/expanding
	        	cancelRequested = true;
	        	
	        	// Cancel any loader in progress
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // if (playlistLoader != null

				// Cancel any expander in progress
				if (playlistExpander != null) {
					playlistExpander.cancel();
				} // if (playlistExpander != null
				
		    	// stopSelf also triggers onDestroy, which cancels any loader or expander still
		    	// pending or running.
		    	stopSelf();
	        }
		} // if (intent != null)
        
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
 
	private void broadcastExpanded(Playlist playlist) {
		// Check what we have
		if (playlist != null) {
			// Setup an intent to broadcast this message
			Intent intent = new Intent();

			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Assign the new playlist
			currentPlaylist = playlist;
			
			// Set the current playlist id
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

			// Broadcast
			broadcastManager.sendBroadcast(intent);
		} // if (playlist != null
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		// Check what we have
		if (playlist != null) {
			// Setup an intent to broadcast this message
			Intent intent = new Intent();

			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Assign the new playlist
			currentPlaylist = playlist;
			
			// Set the current filename and playlist id
			intent.putExtra(FILENAME, filename);
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

			// Broadcast
			broadcastManager.sendBroadcast(intent);
		} else { // if (playlist != null	
			// No playlist could be loaded
			Intent intent = new Intent();

			// A null playlist is reported with the current status, so receivers can tell stale,
			// missing and error cases apart.
			intent.setAction(PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Let the client know the filename and status
			intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
			intent.putExtra(FILENAME, filename);

			// Broadcast
			broadcastManager.sendBroadcast(intent);
		} // else // if (playlist != null
	}
}
