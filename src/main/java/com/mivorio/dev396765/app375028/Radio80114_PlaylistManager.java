/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time. The result is kept in a static field so other classes in the package can read it without a
 * service instance. Each step records a status both in a field and in SharedPreferences, and then
 * sends a local broadcast that carries that status. A CANCEL intent is caught in onStartCommand,
 * which runs on the main thread while a job may still be running; it sets flags on the shared
 * loader and expander objects that the worker thread checks after each step.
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

public class Radio80114_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and read by static callers; it is replaced only after a load
	 * or expand succeeds, and before the matching broadcast is sent.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread creates these objects while onStartCommand and onDestroy,
	 * on the main thread, read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Radio80114_PlaylistManager() {
		super("Radio80114_PlaylistManager");
	}

	/**
	 * The trailing dot lets callers append broadcast names directly; readStatus and saveStatus
	 * strip the dot to get the preferences file name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component that has a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
	 * intent accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.LOAD",
			null,
			context,
			Radio80114_PlaylistManager.class
		);
		intent.putExtra(
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
			filename
		);
		intent.putExtra(
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L
		);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader();

		try {
			if (playlistStorage != null) {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long currentTimeMillis = System.currentTimeMillis();

				playlistStorage.load(this, filename);

				// On cancel or failure no status is set here, so the caller's LOADING status is
				// kept and null is returned.
				if (!playlistStorage.isCancelled()
					&& !playlistStorage.hasFailed()) {
					// Example with maxAgeMillis 86400000: a file stamped 172800000 ms before now
					// gives an age above the limit, so the status becomes STALE and null is
					// returned. A timestamp later than now gives a negative age, which also counts
					// as stale.
					long playlistAge = currentTimeMillis - playlistStorage.timestamp;

					// A max age of zero or less accepts a playlist of any age
					if (maxAgeMillis > 0
						&& (playlistAge < 0
							|| playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStorage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveSuccessful = false;

		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null
			&& filename != null
			&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStorage = new Playlist.PlaylistLoader(playlist);

			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					saveSuccessful = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					// An IOException leaves saveSuccessful false, so the failure is reported below
					// rather than here.
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}

		if (!saveSuccessful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1),
			Context.MODE_PRIVATE
		);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// saveStatus stores only enum names, so valueOf can parse whatever it wrote.
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}

		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			getActionPrefix().substring(0, getActionPrefix().length() - 1),
			Context.MODE_PRIVATE
		);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			getActionPrefix()
				+ "broadcast.ERROR"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null) {
			broadcastIntent.putExtra(
				"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(
				"com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID",
				playlistID
			);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			getActionPrefix()
				+ "broadcast.PLAYLIST_SAVED"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
			filename
		);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so the save is not marked as
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null) {
				if (playlistStorage.isPending()
					|| playlistStorage.isRunning()) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending()
				|| expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.LOAD").equals(action)) {
				final String filename = intent.getStringExtra(
					"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME"
				);
				// If the extra is missing, the default max age of 86400000 ms (24 hours) applies;
				// createLoadIntent always sets the extra to 0.
				final long maxAge =
					intent.getLongExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
					);

				setStatus(PlaylistStatus.LOADING);

				Playlist newPlaylist = null;

				if (filename != null
					&& !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation can come from the onStartCommand flag or from either worker
					// object, and it takes priority over any playlist that was loaded.
					if (cancelled
						|| (playlistStorage != null && playlistStorage.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
					else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED"
								);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before sending, so receivers that call
								// getLoadedPlaylist get the new playlist.
								loadedPlaylist = newPlaylist;
								broadcastIntent.putExtra(
									"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
									filename
								);
								broadcastIntent.putExtra(
									"com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id
								);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
								"com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS",
								status.name()
							);
							broadcastIntent.putExtra(
								"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
								filename
							);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			}
			else if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.EXPAND".equals(action)) {
				boolean expandSuccessful = false;

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				
				// Expansion always starts from the playlist currently held in the static field; if
				// none is held, the intent ends as ERROR_EXPANDING.
				Playlist sourcePlaylist = loadedPlaylist;
				String playlistID = null;
				String filename = null;
				
				if (sourcePlaylist != null) {
					playlistID = sourcePlaylist.id;
					
					// All four array IDs are needed; the default of 0 names no resource.
					int filesResourceID = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceID = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceID = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceID = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
					// An empty filename never requests a save. A null filename still reads the
					// flag, and savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
	
					// Checks for a cancel that arrived before the expander was created, and
					// returns before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, sourcePlaylist.id);
						return;
					}
					else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResourceID);
									String[] titles = resources.getStringArray(titlesResourceID);
									String[] descriptions = resources.getStringArray(descriptionsResourceID);
									String[] trackTypes = resources.getStringArray(trackTypesResourceID);
		
									expander.description = sourcePlaylist.description;
									expander.album = sourcePlaylist.album;
									expander.artist = sourcePlaylist.artist;
									expander.imageUrl = sourcePlaylist.imageUrl;
		
									expandedPlaylist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes
									).build();
								}
							}
						}
					}
					// Checks again after expand, because a cancel from onStartCommand can reach
					// the expander while it is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistID);
						return;
					}
					else {
						if (expandedPlaylist != null) {
							expandSuccessful = true;
						}
					}
				}
				if (expandSuccessful) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
	
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED"
						);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers see the expanded playlist.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
							"com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id
						);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
	
					// The save runs after the EXPANDED broadcast, so receivers hear of the
					// expansion even if the save then fails.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistID);
				}
			}
			else if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is recorded at once, so onDestroy leaves the loader alone even before
				// savePlaylist sets it again.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					loadedPlaylist,
					intent.getStringExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME"
					)
				);
			}
			else if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// These flags are read by the worker thread after its current step. The loader is
				// cancelled by setting its state directly, while the expander has its own cancel
				// method.
				cancelled = true;
	
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued; when onHandleIntent reaches it, nothing
		// is done.
		return super.onStartCommand(intent, flags, startId);
	}
}
