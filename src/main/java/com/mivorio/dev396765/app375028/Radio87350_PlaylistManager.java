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
 * IntentService that loads, expands and saves one playlist at a time on its worker thread, storing
 * its status in SharedPreferences so other components can read it and reporting results through
 * local broadcasts.
 */
public class Radio87350_PlaylistManager extends IntentService {
	
	// Intent actions
	public static final String ACTION_LOAD	= "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND	= "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE	= "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL	= "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.action.CANCEL";
	
	// Intent broadcast actions
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED	= "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.ERROR";

	// Parameters
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast parameters	
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";

	private static Playlist lastPlaylist;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Name of the file and other keys used for stuff in SharedPreferences
	private static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Radio87350.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	// Number of milliseconds in a day
	public static final long MILLISECS_PER_DAY = 86400000;

	
	// Create an Intent that loads the playlist from the last saved copy
	static Intent createLoadIntent(Context context, String saveFileName){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio87350_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, saveFileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the saved copy is used
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been written yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		// Assume unknown playlist status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// See if there's a value there for us
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs){
			if(prefs.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefsName(){
		// Returned with a trailing dot, so it serves as a key prefix rather than the preferences
		// file name itself.
		return PREFS_NAME + ".";
	}
	
	/**
	 * Process-wide cache shared by all instances; it is also replaced directly after a successful
	 * load or expand.
	 */
	static void setCurrentPlaylist(Playlist p){
		lastPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist(){
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public void onCreate(){
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is saving is left running so the file is not left half written; loads and
	 * expands are cancelled.
	 */
	public void onDestroy(){
		if(status != PlaylistStatus.SAVING)
			if(null != loader && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(null != expander && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * The field is seen by this instance, while the preference is read by the static isX checks
	 * from other components.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		writeStatusPref(KEY_STATUS, newStatus);
	}
	
	private void writeStatusPref(String key, PlaylistStatus s){
		// Open up the preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// Got prefs?
		if(null != prefs){
			// Start a transaction
			SharedPreferences.Editor edit = prefs.edit();
			
			// Update the key/value
			if(null != edit){
				edit.putString(key, s.name());
				// commit() writes synchronously, so the new status is on disk before the next step
				// runs on this worker thread.
				edit.commit();
			}				
		}
	}
	
	private void broadcastError(String filename, String playlistId){
		// Broadcast ERROR notification
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status at the moment of the error, so receivers can tell a failed load,
		// expand, save or cancel apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(null != playlistId)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename){
		// Broadcast PLAYLIST_SAVED notification
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void savePlaylist(Playlist playlist, String filename){	
		// Make sure we have a playlist to save
		if(null == playlist || null == filename || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Note that we're saving the playlist
		setStatus(PlaylistStatus.SAVING);
		
		// Create a loader to save this
		loader = new Playlist.PlaylistLoader(playlist);
		if(null == loader) return;
		
		// Save that babby
		try {
			loader.save(this, filename);
			
			// Note that the save is done
			setStatus(PlaylistStatus.SAVED);			

			// Broadcast PLAYLIST_SAVED notification
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		// Create a loader
		loader = new Playlist.PlaylistLoader();
		if(null == loader) return null;
		
		// Try to load a copy of the last playlist
		Playlist pl = null;
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed()){
				// The time is taken before load(), so a slow load does not make the file look
				// older than it is.
				long age = now - loader.timestamp;
				// A negative age means the saved timestamp lies in the future, which is also
				// treated as stale. For example, with a one-day limit (86400000 ms) a copy
				// 90000000 ms old is stale.
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
					// Update status to stale
					setStatus(PlaylistStatus.STALE);
					return null;					
				}
				
				pl = loader.createPlaylist(this);
				
				// Update status loaded
				setStatus(PlaylistStatus.FRESH);
			
				// Let the audio service know about the loaded playlist
				AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException e) {
			// No playlist file exists
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			// Unknown error
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		
		return pl;
	}

	public Radio87350_PlaylistManager() {
		super("Radio87350_PlaylistManager");
	}

	protected void onHandleIntent(Intent intent) {
		// Has to be an intent to do anything
		if(intent == null) return;
		
		// Grab parameters out of the intent we were given
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)){
			// Note that we're loading the playlist
			setStatus(PlaylistStatus.LOADING);
			
			// Grab params
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is one day; createLoadIntent passes 0
			// explicitly to turn the check off.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			
			// Bail out if filename is null/empty
			if(null == filename || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Try loading the file
			final Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading because a cancel request arrives through onStartCommand on the
			// main thread while this runs.
			boolean loadWasCancelled = cancelled ||
				null != loader && loader.isCancelled() ||
				null != expander && expander.isCancelled();
			if(loadWasCancelled){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result covers stale, not found and error; the status sent with
			// PLAYLIST_NOT_LOADED tells which one it was.
			if(null != pl){
				// Broadcast PLAYLIST_LOADED
				if(null != pl){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					lastPlaylist = pl;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);					
					broadcastManager.sendBroadcast(broadcastIntent);		
				}
			}else{
				// Broadcast PLAYLIST_NOT_LOADED notification
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
	    } else if (ACTION_EXPAND.equals(action)) {
	    	// Note that we're expanding the current playlist
	    	setStatus(PlaylistStatus.EXPANDING);
	    	
	    	// Grab the playlist we cached after loading
	    	final Playlist current = lastPlaylist;
	    	if(null == current){
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	
	    	// Grab parameters given by the intent
	    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
	    	// A null filename passes this check, but savePlaylist then rejects it and broadcasts
	    	// an error.
	    	final boolean savePlaylist = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	
	    	Playlist pl = null;	    	
			if(cancelled){
				// Note that expanding has been cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);	
				return;
			} else {
        		Resources res = getResources();
        		if(null != res){
        			// Kick off the expander
        			expander = new Playlist.PlaylistExpander(current.id, current.title);
        			if(null != expander){
        				// Grab the string arrays
        				String[] files = res.getStringArray(filesResId);
        				String[] titles = res.getStringArray(titlesResId);
        				String[] descriptions = res.getStringArray(descriptionsResId);
        				String[] typeNames = res.getStringArray(trackTypesResId);
        				
        				// Now expand 'em as needed
        				pl = expander.expand(files, titles, descriptions, typeNames).build();
        			}
        		}
	    	}
	    	
	    	
			// Were we cancelled?
			if(null != expander && expander.isCancelled()){
				// Note that expanding has been cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
			}else if(null != pl){
				Playlist playlistToSave = null;
				
				// Update status loaded
				setStatus(PlaylistStatus.EXPANDED);
			
				// Let the audio service know the playlist was expanded
				AudioService.onPlaylistExpanded(current);
				
				// Broadcast PLAYLIST_EXPANDED notification
				if(null != pl){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					lastPlaylist = pl;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					playlistToSave = pl;
				}	
				
				// Should we save the expanded playlist?
				if(savePlaylist)
					savePlaylist(playlistToSave, saveFileName);
			}else{
				// May have been cancelled
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, current.id);
			}
	    } else if (ACTION_SAVE.equals(action)) {
	    	// Note that we're saving
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// Do the save
	    	savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));	    	
	    } else if (ACTION_CANCEL.equals(action)) {
	    }
	}
	
	public int onStartCommand(Intent intent, int flags, int startId){
	    // Only the cancel action is handled here on the main thread; every other intent is queued
	    // for onHandleIntent.
	    if (intent == null || !ACTION_CANCEL.equals(intent.getAction())){
	    	return super.onStartCommand(intent, flags, startId);
	    }
	
	    // Note that we've been cancelled
	    cancelled = true;
	    
	    // Cancel the running tasks
	    if(null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    // Flags the running task directly, because the worker thread is busy and cannot see the
	    // queued cancel intent until it finishes.
	    if(null != expander) expander.cancel();
	    
	    // Let the system know to shutdown the service (and the current thread)
	    stopSelf();
	
	    // The cancel intent is still queued, but onHandleIntent does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
