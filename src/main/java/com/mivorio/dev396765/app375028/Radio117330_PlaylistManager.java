/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences under the key "STATUS", so the static helpers such as readStatus and
 * isLoadingOrExpanding can report progress without a service instance. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. A loaded or expanded playlist is
 * kept in a static field that expanding and saving later read, so an expand or save needs an
 * earlier load or setCurrentPlaylist call. Cancel requests are handled in onStartCommand, which
 * marks any in-flight loader or expander cancelled.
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

public class Radio117330_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel; loading and saving both replace it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent; checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared with getCurrentPlaylist and setCurrentPlaylist; it is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value passed to setStatus and is copied into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio117330_PlaylistManager() {
		super(Radio117330_PlaylistManager.class.getSimpleName());
	}

	@SuppressWarnings("unused")
	static Intent buildLoadIntent(Context c, String filename) {
		Intent result = new Intent(
				"com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.LOAD", null, c,
				Radio117330_PlaylistManager.class);

		result.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		// Always treat the playlist as if it is fresh when loading a playlist
		// explicitly.
		result.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns a playlist only if the loader neither failed nor was cancelled and the data is fresh
	 * enough; otherwise returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left as LOADING when the loader failed or was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try

			{
				// Taken before the load so age is measured from when loading began.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed, don't propagate status
				} else {

					// If the loaded version is too old then don't load it.
					long age = loadStartTime - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before the start,
					// age is 90000000 and the playlist is STALE; a timestamp after the start gives
					// a negative age, which is also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent stores
						// it and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e)

			{
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// general one or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)

			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@SuppressWarnings("unused")
	static PlaylistStatus readStatus(ContextWrapper c) {
		// A missing key yields UNKNOWN; stored values come from status.name() in writeStatus,
		// which valueOf turns back into the constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String preferenceName = "com.mivorio.dev396765.app375028.Radio117330.PlaylistManager";
		SharedPreferences preferences = c.getSharedPreferences(preferenceName,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String value = preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		// Shared start of the LOAD, EXPAND, SAVE and CANCEL action strings and the broadcast
		// action strings used here.
		return "com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio117330_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it goes straight to
	 * ERROR_SAVING and an error broadcast that carries the filename if it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets a CANCEL target the save, although onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {

					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write, and commit writes synchronously, so other
		// readers see the new status by the time this returns.
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The first argument is the key inside the file; the file name is fixed and matches the one
	 * readStatus opens.
	 */
	private void writeStatus(String preferenceName, PlaylistStatus status) {
		String realPreferenceName = "com.mivorio.dev396765.app375028.Radio117330.PlaylistManager";
		SharedPreferences preferences = getSharedPreferences(
				realPreferenceName, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferenceEditor = preferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString(preferenceName, status.name());
				preferenceEditor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the status before broadcasting;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return Radio117330_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last write even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = Radio117330_PlaylistManager.readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = Radio117330_PlaylistManager.readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts need this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't stop saving a playlist
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly; the expander below is
			// cancelled whatever the status.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// The action to be taken.
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.LOAD".equals(
					action)) {
				// Set before validating the filename so isLoadingOrExpanding is true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast completion
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(
									"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
									filename);
							i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager
									.sendBroadcast(i);
						}
					} else {
						// Broadcast failure
						Intent i = new Intent();
						// The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed or was cancelled.
						i.setAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
						broadcastManager
								.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Retrieve all the resources of interest from the service
				// parameters.
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field and keeps the playlist as it was before
				// expanding.
				Playlist currentPlaylist = Radio117330_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each id is expected to name a string-array resource; the four arrays are
					// passed together to expand.
					int filesId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(
							"com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesId = intent.getIntExtra(
							"com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving is only requested when the filename is not empty; savePlaylist
					// rejects a null or empty name again.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								"com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					Playlist expanded = null;
					boolean error = false;
					// Cancellation is checked once before the expander is created; a cancel during
					// expansion is caught by the isCancelled check afterwards.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] trackTypes = resources
										.getStringArray(trackTypesId);
								// The expander is built with only the id and title, so the rest of
								// the metadata is copied across before expanding.
								expander.description = currentPlaylist.description;
								expander.artist = currentPlaylist.artist;
								expander.album = currentPlaylist.album;
								expander.imageUrl = currentPlaylist.imageUrl;
								expanded = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					} else {
						error = true;
					}
					// Cancellation outranks errors, and a null result counts as an error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (error || expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist from before expansion; the static field is
						// switched to the expanded one only below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						// Broadcast the fact that something has happened
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Radio117330_PlaylistManager.currentPlaylist = expanded;
							i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							broadcastManager
									.sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever playlist is current under the filename from the intent.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio117330_PlaylistManager
						.getCurrentPlaylist();
				String saveFileName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, saveFileName);

			} else if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
		// reach a load or expand that is still running on the worker thread.
		if (intent != null) {
			if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.CANCEL".equals(
					intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which also runs onDestroy's cancellation; the CANCEL intent
				// is still passed to the superclass, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
