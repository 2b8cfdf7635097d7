/*
 * A background service that loads, expands and saves playlists one intent at a time, and reports
 * each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND builds a fuller playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. The static
 * currentPlaylist carries a loaded result into a later EXPAND or SAVE, so those actions depend on
 * an earlier successful LOAD or on setCurrentPlaylist. Progress lives in a status field mirrored
 * into shared preferences, where the static helpers can read it.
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

public class Radio87346_PlaylistManager extends IntentService 
{
    /**
     * Actions accepted by the service. CANCEL matches no branch in onHandleIntent; onStartCommand
     * acts on it instead.
     */
    private static final String ACTION_LOAD 					= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND 					= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE 					= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL 					= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager. Every broadcast also carries
     * CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED 				= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED 				= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED 					= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED				= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR 							= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both for incoming request intents and for outgoing broadcasts.
     */
    static final String EXTRA_FILENAME 							= "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS 				= "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID 						= "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID 					= "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID 				= "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID 				= "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID 						= "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS 							= "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING	 			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences file whose "STATUS" key holds the name of the last PlaylistStatus set by
     * any instance.
     */
    private static final String PREFS_FILE 						= "com.mivorio.dev396765.app375028.Radio87346.PlaylistManager";
    
    /**
     * Static, so a loaded playlist survives between intents and between service instances, which
     * the later EXPAND and SAVE actions rely on.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and replace them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status. broadcastError reads it, and so does onDestroy when
     * deciding whether to spare a loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, it is never cleared within this instance, so any LOAD or EXPAND still handled
     * afterwards takes its cancelled path.
     */
    private volatile boolean cancelled;
    
    public Radio87346_PlaylistManager() 
    {
        super("Radio87346_PlaylistManager");
    }

    /**
     * The max age of 0 disables the staleness test in loadPlaylist, because that test needs
     * maxAgeMillisecs > 0, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String playlistFile)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio87346_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFile);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return(result);
    }

    /**
     * Returns UNKNOWN when the key is absent. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return(result);
    }

    public static String getPrefsName() { return("com.mivorio.dev396765.app375028.Radio87346" + ".PlaylistManager" + "."); }
    
    // Static variable for the Playlist that's currently loaded and/or expanded.
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they answer from any
     * context, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
	@Override public void onCreate()
	{
		super.onCreate();
		
		// Fetched here because every broadcast helper needs it, and onCreate runs before any
		// intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Runs on the main thread, so a CANCEL reaches the loader and expander while the worker may
     * still be inside load or expand. The intent is still passed to super and queued, but
     * onHandleIntent matches no branch for it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
        	cancelled = true;
        	
            if (loader != null) 
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still pending or running.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy()
    {
    	// don't cancel the loader while saving
        if (status != PlaylistStatus.SAVING)
        {
        	// Copied into a local so the worker thread replacing the field cannot change the
        	// object between the null check and the state write.
        	Playlist.PlaylistLoader loader = this.loader;
        	if (loader != null)
        	{
        		if (loader.isPending() || loader.isRunning())
        		{
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}        	
        }
        
        Playlist.PlaylistExpander expander = this.expander;
        if (expander != null)
        {
        	if (expander.isPending() || expander.isRunning())
        	{
        		expander.cancel();
        	}
        }

        super.onDestroy();
    }
    
    /**
     * Handles one intent at a time on the worker thread. Each branch sets its status before doing
     * work, so readStatus shows progress while the work runs.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default == 1 day

                // A null or empty name fails at once. With a null name, the error broadcast
                // carries no filename extra.
                if (fileName == null || "".equals(fileName))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    
                    return;
                }
                
                // Returns null in every case except FRESH. In those cases status is STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader was cancelled or
                // failed.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                
            	// skip any broadcasts if cancelled (except the already broadcast value in status)
            	if (cancelled) 
	        	{
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
            		return;
            	}
            	// This check catches cancellation set by onDestroy, which marks the loader's state
            	// without setting the cancelled flag.
            	if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            	{
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
            	}
                
            	if (playlist != null)
            	{
                    if (playlist != null)
                    {
                    	final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before sending, so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcast);
                    }
            	}
            	else
            	{
            		// The status name lets receivers tell the reasons apart. For example, with a
            		// one-day limit, a file stamped two days ago yields STALE here.
            		final Intent broadcast = new Intent();
            		broadcast.setAction(PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		broadcast.putExtra(EXTRA_STATUS, status.name());
            		broadcast.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever LOAD or setCurrentPlaylist last stored. If nothing was stored,
                // the result is ERROR_EXPANDING with no ids in the broadcast.
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                
                if (unexpandedPlaylist == null)
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                    return;
                }
                
                String playlistId = unexpandedPlaylist.id; 
                // Each id must name a string-array resource. A missing extra gives 0, and
                // getStringArray throws Resources.NotFoundException for an id with no resource.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes the empty-string test. If saving was requested, savePlaylist
                // then rejects that null name and sets ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                
                if (cancelled) 
	        	{
                	expandedPlaylist = null;
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
	        	}
                else if (unexpandedPlaylist != null)
                {
	                final Resources resources = getResources();
	                if (resources != null)
	                {
	                    // Stored in the field so onStartCommand or onDestroy can cancel the
	                    // expansion while it runs.
	                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
	                    if (expander != null)
	                    {
		                    String[] stringArray = resources.getStringArray(files_res_id);
		                    String[] titles = resources.getStringArray(titles_res_id);
		                    String[] descriptions = resources.getStringArray(descriptions_res_id);
		                    String[] track_types = resources.getStringArray(track_types_res_id);
	
                			// The playlist's metadata is copied onto the expander so the built
                			// playlist keeps the author, description and image of the one it
                			// replaces.
                			expander.author = unexpandedPlaylist.author;
                			expander.description = unexpandedPlaylist.description;
                			expander.imageUrl = unexpandedPlaylist.imageUrl;
                			expandedPlaylist = expander.expand(stringArray, titles, descriptions, track_types).build();
	                    }
	                }
                }

                // if we were cancelled, skip any broadcasts (except the already broadcast value in status)
                if (expander != null && expander.isCancelled())
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                
	        	if (expandedPlaylist != null)
	        	{
	        		setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the unexpanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                    	final Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist; 
                        
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving moves the status through SAVING to SAVED or ERROR_SAVING, replacing
                    // EXPANDED, so status readers after this no longer see EXPANDED.
                    if (saveAfterExpanding)
                    {
                    	savePlaylist(expandedPlaylist, fileName);
                    }
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);

                // Saves whatever is currently held. If no playlist is held, savePlaylist reports
                // ERROR_SAVING.
                final Playlist currentPlaylist = getCurrentPlaylist();
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Stores a new loader in the field so cancellation can reach it, then loads the file and
     * returns a playlist only when it is fresh enough. The time is taken before loading, so the
     * age is measured against the start of the load. With a one-day limit of 86,400,000 ms and a
     * timestamp 100,000,000 ms earlier, fileAge exceeds the limit, status becomes STALE, and null
     * is returned. A timestamp in the future gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) 
    {
    	Playlist result = null;
    	
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
	        try
	        {
	            long now = System.currentTimeMillis();

	            loader.load(this, fileName); 
	            // A cancelled or failed load leaves status at LOADING and returns null.
	            if (!loader.isCancelled() && !loader.hasFailed())	
	            {
	                long fileAge = (now - loader.timestamp);
	                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
	                {
	                    setStatus(PlaylistStatus.STALE);
	                }
	                else
	                {
	                	result = loader.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH); 
                    	// AudioService is notified on the worker thread before onHandleIntent
                    	// sends the LOADED broadcast.
                    	AudioService.onPlaylistLoaded(result);
	                }
	            }
	        }
	        catch (java.io.FileNotFoundException e)
	        {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (java.io.IOException e)
	        {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return(result);
    }

    /**
     * Rejects a null playlist and a null or empty name with ERROR_SAVING. Otherwise it replaces
     * the loader field with one wrapping the playlist. onDestroy leaves that loader alone while
     * status is SAVING, so the write is not cancelled midway.
     */
    private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
		}
		else
		{
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
			try
			{
		        loader.save(this, fileName);
		        setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(fileName);
			}
			catch (IOException e)
			{
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(fileName, null);
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the field, so callers set the status first, as every call site here
	 * does.
	 */
	private void broadcastError(String fileName, String playlistId) 
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String fileName) 
    {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the field and the preference together, so in-process readers and readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) 
    {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void writeStatus(String key, PlaylistStatus newValue) 
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, newValue.name());
                // commit writes synchronously on the calling thread, which is the worker thread
                // whenever it is called from onHandleIntent. Its boolean result is not checked.
                editor.commit();
            }
        }
    }
}
