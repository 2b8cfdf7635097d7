/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist and checks its age, EXPAND builds a fuller playlist from string-array resources, and
 * SAVE writes the current playlist to a file. The result of a load or expand is kept in the static
 * loadedPlaylist, so EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist. Each step is
 * recorded by setStatus in memory and in shared preferences, which readStatus reads back. Results
 * go out as local broadcasts, and CANCEL is caught in onStartCommand so it can stop the running
 * job.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app375028.Playlist.PlaylistExpander;
import com.mivorio.dev396765.app375028.Playlist.PlaylistLoader;
import com.mivorio.dev396765.app375028.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in the background and
 * reports the results through local broadcasts.
 */
public class Radio68136_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built on this prefix; without its trailing dot it is also
	 * the name of the shared-preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app375028.Radio68136.PlaylistManager.";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static so it outlives any one service instance; successful loads and expansions replace it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Each new load or save replaces the loader.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	public Radio68136_PlaylistManager() {
		super("Radio68136_PlaylistManager");
	}

	/**
	 * Passes a maximum age of 0, which loadPlaylist takes as accepting the stored file whatever
	 * its age; without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
				Radio68136_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finishes without being cancelled or failing and the
	 * file is young enough; otherwise it returns null with the status saying why. A cancel or
	 * failure that throws nothing leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age. Example: maxAge 86,400,000 and a timestamp 7,200,000 ms before now give an
				// age of 7,200,000, which passes and yields FRESH. A timestamp after now gives a
				// negative age and STALE.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long documentAge = now - loader.timestamp;
					
					// A non-positive maximum age accepts the stored playlist whatever its age
					if (maxAge <= 0 || (documentAge >= 0 && documentAge <= maxAge)) {
						playlist = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name must match a PlaylistStatus constant
	 * for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0,
				ACTION_PREFIX.length() - 1), 0);
		
		if (sp != null && sp.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE works on without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so only a pending or running load is marked
		// cancelled; a pending or running expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Callers that omit the extra get one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				
				// A null or empty filename fails before any loader is made.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation wins over any result, even a playlist that already loaded and was
				// handed to AudioService.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The broadcast carries the status that explains the miss, such as NOT_FOUND,
				// STALE or ERROR_LOADING.
				if (playlist == null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, this.status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(resultIntent);
				}
				else {
					if (playlist != null) {
						// Stored before listeners are told, so an EXPAND or SAVE sent in reaction
						// to this broadcast finds it.
						loadedPlaylist = playlist;
						
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so the whole expansion uses one playlist even if the
				// static field is replaced meanwhile.
				Playlist localLoadedPlaylist = loadedPlaylist;
				
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				String filename = null;
				
				if (localLoadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				playlistId = localLoadedPlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a filename other than the empty string. A
				// missing filename still passes this test and then ends in ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;

				// A CANCEL received before this point stops the job before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (localLoadedPlaylist != null) {
					Resources res = getResources();
					
					if (res != null) {
						expander = new PlaylistExpander(localLoadedPlaylist.id, localLoadedPlaylist.title);
						
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId),
									descriptions = res.getStringArray(descriptionsResId), trackTypes = res.getStringArray(trackTypesResId);
							
							// The expander's constructor takes only the id and title, so the link
							// and category are copied across here.
							expander.link = localLoadedPlaylist.link;
							expander.category = localLoadedPlaylist.category;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after build, so a cancel during expansion discards whatever was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// The expanded playlist replaces loadedPlaylist, so a later SAVE writes the
				// expanded version.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(localLoadedPlaylist);
					
					if (expandedPlaylist != null) {
						loadedPlaylist = expandedPlaylist;

						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(resultIntent);
					}
					
					// The save runs on this same worker thread and moves the status on from
					// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylistFile(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Writes whatever loadedPlaylist holds; with no playlist, savePlaylistFile reports
				// ERROR_SAVING.
				savePlaylistFile(loadedPlaylist, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the job
		// onHandleIntent is running now instead of waiting behind it.
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null)
				loader.state = LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast; only a finished save sends PLAYLIST_SAVED.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field lets onDestroy and onStartCommand see the saving loader.
			loader = new PlaylistLoader(playlist);
			
			if (loader == null)
				return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Every status is also persisted so other components can read it through readStatus
		// without a reference to the service.
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0,
				ACTION_PREFIX.length() - 1), 0);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the stored status is current once setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the status name is always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers judge by the last persisted status, so they work from any context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
