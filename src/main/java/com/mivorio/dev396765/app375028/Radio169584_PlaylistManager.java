/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and the latest status is persisted to shared
 * preferences so other components can poll it through the static helpers. A load reads a named
 * file and rejects it if too old. An expand rebuilds the held playlist from four string-array
 * resources and can then save it. The static currentPlaylist carries each result into later expand
 * and save requests, so a load or expand must come first. Cancel intents are caught on the main
 * thread and set flags the worker checks after each step.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio169584_PlaylistManager extends IntentService {
	/**
	 * Set on the main thread and read by the worker, hence volatile. It is never cleared in this
	 * class, so once set, every later load or expand handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so the cancel path and onDestroy, on another thread, can reach the loader or
	 * expander the worker is currently using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Class variable so it will persist between intents
	private static Playlist currentPlaylist;
	
    private final static String PREFIX = "com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.";

    /**
     * Name of the private preferences file holding the status under the key "STATUS", shared by
     * saveStatus and readStatus.
     */
    private final static String PREFS = "com.mivorio.dev396765.app375028.Radio169584.PlaylistManager";
	
	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public final static String EXTRA_FILENAME_PREFIX = "com.mivorio.dev396765.app375028.PlaylistManager.extra.";
		
	public final static String EXTRA_FILENAME = EXTRA_FILENAME_PREFIX + "FILENAME";
	public final static String EXTRA_FILES_RES_ID = EXTRA_FILENAME_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_FILENAME_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_FILENAME_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_FILENAME_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_FILENAME_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_FILENAME_PREFIX + "SAVE_AFTER_EXPANDING";
	
	//PlaylistLoaded broadcast extras - send filename as above
	public final static String EXTRA_PLAYLIST_ID = EXTRA_FILENAME_PREFIX + "PLAYLIST_ID";
	
	//PlaylistManager broadcasts
	public final static String PREFIX_BROADCAST = PREFIX + "broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = PREFIX_BROADCAST + "ERROR";
	
	//Broadcast extras
	public final static String EXTRA_STATUS = EXTRA_FILENAME_PREFIX + "STATUS";

	public Radio169584_PlaylistManager() {
		super("Radio169584_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still handed to super below and later reaches
				// onHandleIntent, which ignores it.
				stopSelf();
			}
			
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// If destroyed as a result of action that should not be interrupted, don't cancel
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours (86,400,000 ms). A value of 0 or less disables the age check in
			// loadPlaylist, as createLoadIntent does.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = null;
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because a cancel can arrive mid-load. The expander check also
			// covers one left from an earlier expand on this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// Announce that playlist has been loaded
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Save the current playlist so answers all requests
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING, so the status name
				// lets receivers tell these apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever the previous load or expand stored. With nothing stored, the error
			// broadcast carries neither filename nor id.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = unexpandedPlaylist.id;
			final String filename;
			Playlist playlist = null;
			// Each id must name a string-array resource, because getStringArray is called on all
			// four. The default 0 is not a valid resource id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean save;

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces saving off. A null filename does not, but savePlaylist then
			// reports ERROR_SAVING.
			if ("".equals(filename)) {
				save = false;
			} else {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new expander takes the old playlist's id and title, and its link is
					// copied below, so the expanded playlist keeps the same identity.
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (expander != null) {
						String [] files = resources.getStringArray(filesResId);
						String [] titles = resources.getStringArray(titlesResId);
						String [] descriptions = resources.getStringArray(descriptionsResId);
						String [] trackTypes = resources.getStringArray(trackTypesResId);
						
						expander.link  = unexpandedPlaylist.link;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					} 
				}
			}
			// Catches a cancel that reached expander.cancel() while expand was running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the unexpanded playlist, before the EXPANDED broadcast
				// goes out.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				// Announce that playlist has been expanded
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Save the current playlist so answers all requests
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (save) {
					// Runs after the EXPANDED broadcast and sends its own SAVED or ERROR
					// broadcast.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever load or expand last stored. A null playlist or a missing or empty
			// filename ends in ERROR_SAVING.
			Playlist expandedPlaylist = currentPlaylist;
			final String filename;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(expandedPlaylist, filename);
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
		
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so the time the load takes is not counted toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedAgo = now - loader.timestamp;
					// With maxAgeMillis 86,400,000, loadedAgo 90,000,000 is stale and 3,600,000 is
					// fresh. A negative age means the timestamp is later than now and is also
					// treated as stale. In the stale case null is returned without building a
					// playlist.
					if (maxAgeMillis > 0 && (loadedAgo < 0 || loadedAgo > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e1) {
				// FileNotFoundException extends IOException, so it must be caught first to get
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while status is SAVING keeps onDestroy from cancelling it
			// mid-write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Reached on invalid arguments and also after an IOException from save, since that catch
		// falls through.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	private void setStatus(PlaylistStatus stat) {
		status = stat;
		// Every change is written with commit, which writes synchronously, so readStatus called
		// from another component sees the new value.
		saveStatus("STATUS", status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				editor.commit();
			}
		}
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	// these statics can be accessed without an instance of the service by a client activity
	
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf would throw on a name that is not a constant. Only saveStatus writes this
			// key, and it always stores an enum name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio169584_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Provide static methods for checking if service is busy currently
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio169584_PlaylistManager.class);
		intent.putExtra(Radio169584_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any successfully read file is accepted
		// however old it is.
		intent.putExtra(Radio169584_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
