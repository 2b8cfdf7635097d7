/*
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both in a
 * volatile field and in a private preferences file, so static helpers such as isLoading can report
 * progress from any context. Results go out as local broadcasts carrying file name, playlist id or
 * status name, and a successful load or expansion replaces the static currentPlaylist that callers
 * share. CANCEL is acted on in onStartCommand, setting flags the worker checks after loading or
 * before expanding.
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

public class Radio169587_PlaylistManager extends IntentService {
	
	/**
	 * Names the private preferences file and the key under which the latest status is stored by
	 * its enum name.
	 */
	class ServiceConstants {
		/**
		 * Shared by the action strings and, through BROADCAST_PREFIX, by every broadcast action.
		 */
		static final String ACTION_PREFIX = "com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.";
		
		static final String PREFS = "com.mivorio.dev396765.app375028.Radio169587.PlaylistManager";
		static final String PREFS_STATUS = "STATUS";
	}

	class ActionConstants {
		static final String LOAD = ServiceConstants.ACTION_PREFIX + "action.LOAD";
		static final String EXPAND = ServiceConstants.ACTION_PREFIX + "action.EXPAND";
		static final String SAVE = ServiceConstants.ACTION_PREFIX + "action.SAVE";
		static final String CANCEL = ServiceConstants.ACTION_PREFIX + "action.CANCEL";
	}
	
	class ExtraConstants {
		/**
		 * Unlike ACTION_PREFIX this lacks the Radio169587 segment, so senders and receivers must
		 * use these constants rather than building keys from the action prefix.
		 */
		static final String EXTRA_PREFIX = "com.mivorio.dev396765.app375028.PlaylistManager.extra.";

		static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		static final String STATUS = EXTRA_PREFIX + "STATUS";
		static final String FILENAME = EXTRA_PREFIX + "FILENAME";
		/**
		 * These four extras name string-array resources read during EXPAND; an absent extra
		 * defaults to 0.
		 */
		static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		/**
		 * Zero or less accepts data of any age; when the extra is absent LOAD uses 86400000 ms,
		 * that is 24 hours.
		 */
		static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	}
	
	class BroadcastConstants {
		static final String BROADCAST_PREFIX = ServiceConstants.ACTION_PREFIX + "broadcast.";
	
		static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		static final String ERROR = BROADCAST_PREFIX + "ERROR";
	}

	/**
	 * Static so it outlives each service instance; replaced only by the loaded and expanded
	 * broadcasts or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the persisted status; its name is what error and not-loaded broadcasts carry.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	public Radio169587_PlaylistManager() {
		super("Radio169587_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means a load started from this intent accepts the saved data however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(
				ActionConstants.LOAD,
				null,
				context,
				Radio169587_PlaylistManager.class);
		loadIntent.putExtra(ExtraConstants.FILENAME, fileName);
		loadIntent.putExtra(ExtraConstants.MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when loading finishes uncancelled, without failure and within the
	 * age limit; otherwise null, with STALE, NOT_FOUND or ERROR_LOADING recorded. A cancelled or
	 * failed load without an exception leaves the status the caller set. Example: max age 86400000
	 * and a timestamp two hours old gives age 7200000, which passes; a timestamp in the future
	 * gives a negative age and counts as STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		        // Taken before load so the time spent reading does not add to the data's age.
		        long millisecsNow = System.currentTimeMillis();
		        loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {

		        	long dataAgeMilliseconds = millisecsNow - loader.timestamp;
					if ((maxAgeMilliseconds <= 0) || ((dataAgeMilliseconds >= 0) && (dataAgeMilliseconds <= maxAgeMilliseconds))) {
						loadedPlaylist = loader.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name matching no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ServiceConstants.PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(ServiceConstants.PREFS_STATUS)) {
				readStatus = PlaylistStatus.valueOf(prefs.getString(ServiceConstants.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}		
		return readStatus;
	}

	public static String getActionPrefix() {
		return ServiceConstants.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio169587_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips saving and falls through to ERROR_SAVING
	 * plus an error broadcast, as does an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
      
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
    			try {
    				loader.save(this, fileName);
            		setStatus(PlaylistStatus.SAVED);

            		broadcastSaved(fileName);
            		
                	// Returning here is what keeps the error status and broadcast below from
                	// running after a good save.
                	return;	// success
    			}
    			catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        	else {
        		return;
        	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * commit writes synchronously, so once this returns the static readers see the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(ServiceConstants.PREFS_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(ServiceConstants.PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key,  status.name());
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A loader that is saving is left alone; otherwise only a running or pending loader is
		// marked cancelled, and a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			if (ActionConstants.LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(ExtraConstants.FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(ExtraConstants.MAX_AGE_MILLISECS, 86400000L);
				
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);

					// Cancellation takes precedence, so a playlist loaded just before a cancel is
					// discarded and reported as an error.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);

			    		broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						broadcastPlaylistLoaded(fileName, loadedPlaylist);
					}
					else {
			    		broadcastPlaylistNotLoaded(fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);
				}
			}
			else if (ActionConstants.EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a replacement during this intent cannot change
				// which playlist is expanded.
				Playlist playlistToBeReplaced = currentPlaylist;
				if (playlistToBeReplaced != null) {
					Playlist finalPlaylist = null;
					
					String playlistId = playlistToBeReplaced.id;
					
					int filesResId = intent.getIntExtra(ExtraConstants.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(ExtraConstants.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(ExtraConstants.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(ExtraConstants.TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(ExtraConstants.FILENAME);
					// A missing file name is null, and !"".equals(null) is true, so saving can
					// still be requested; savePlaylist then records ERROR_SAVING for the null
					// name.
					boolean needToSave = !"".equals(fileName) && intent.getBooleanExtra(ExtraConstants.SAVE_AFTER_EXPANDING, false);
					
					// Checked before any resources are read, so a cancel that arrived earlier
					// returns without expanding.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// No savedFileName to send back
			    		broadcastError(null, playlistId);
			    		return;
					}
					else if (playlistToBeReplaced != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and title from the old playlist, then the
							// artist, album, image and description fields below.
							expander = new Playlist.PlaylistExpander(playlistToBeReplaced.id, playlistToBeReplaced.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = playlistToBeReplaced.artist;
								expander.album = playlistToBeReplaced.album;
								expander.imageUrl = playlistToBeReplaced.imageUrl;
								expander.description = playlistToBeReplaced.description;
								finalPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives during expand is detected here even if a playlist was
					// built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// No savedFileName to send back
			    		broadcastError(null, playlistId);
					}
					else if (finalPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist; the broadcast call that follows
						// is what installs the expanded one as currentPlaylist.
						AudioService.onPlaylistExpanded(playlistToBeReplaced);
						broadcastPlaylistExpanded(playlistId, finalPlaylist);
						// Saving runs after the broadcast, so the status moves on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (needToSave)
							savePlaylist(finalPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// No savedFileName to send back
			    		broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ActionConstants.SAVE.equals(action)) {
	    		// Saves whatever currentPlaylist holds when this intent is handled.
	    		setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = currentPlaylist;
				String fileName = intent.getStringExtra(ExtraConstants.FILENAME);
				savePlaylist(playlistToSave, fileName);
			}
			else if (ActionConstants.CANCEL.equals(action)) {
				// do nothing, instead it is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a running
		// loader or expander without waiting behind earlier intents.
		if ((intent != null) && ActionConstants.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Without an id the service stops even if other starts arrived after this one, and
			// onDestroy then cancels a running loader or expander.
			stopSelf();	// don't pass startId
		}
		// The CANCEL intent still goes to the superclass and is queued, where onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistLoaded(String fileName, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BroadcastConstants.PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers can read the new playlist through
			// getCurrentPlaylist.
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(ExtraConstants.FILENAME, fileName);
			broadcastIntent.putExtra(ExtraConstants.PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}		
	}

	private void broadcastPlaylistNotLoaded(String savedFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastConstants.PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING or an unchanged
		// LOADING apart.
		broadcastIntent.putExtra(ExtraConstants.STATUS, status.name());
		broadcastIntent.putExtra(ExtraConstants.FILENAME,  savedFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(String playlistId, Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BroadcastConstants.PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(ExtraConstants.PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}		
	}

	/**
	 * File name and playlist id are added only when non-null; the status name is always included.
	 */
	private void broadcastError(String savedFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastConstants.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ExtraConstants.STATUS, status.name());
		if (savedFileName != null)
			broadcastIntent.putExtra(ExtraConstants.FILENAME,  savedFileName);
		if (playlistId != null)
			broadcastIntent.putExtra(ExtraConstants.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String savedFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastConstants.PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ExtraConstants.FILENAME,  savedFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
