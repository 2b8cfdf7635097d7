/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. The intent's action picks the work: load reads a
 * saved playlist file and checks its age, expand builds a playlist from four string-array
 * resources using the current playlist's metadata, and save writes the current playlist to a file.
 * The result is kept in a static current playlist shared across intents, so expand and save depend
 * on an earlier load or setCurrentPlaylist call. Each status change is also written to private
 * shared preferences, which the static helpers read from any context.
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
 * An {@link IntentService} subclass for managing playlists in a background thread.
 */
public class Radio169580_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the value last written by setStatus; onDestroy reads it to decide whether the loader
	 * may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader field holds a loader for loading and, later, one for saving; each operation
	 * replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private static String actionPrefix = "com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.";
	private static String extraPrefix = "com.mivorio.dev396765.app375028.PlaylistManager.";
	private static final String actionLoad = actionPrefix + "action.LOAD";
	private static final String actionSave = actionPrefix + "action.SAVE";
	private static final String actionExpand = actionPrefix + "action.EXPAND";
	private static final String actionCancel = actionPrefix + "action.CANCEL";
	private static final String extraFilename = extraPrefix + "extra.FILENAME";
	private static final String extraStatus = extraPrefix + "extra.STATUS";
	private static final String extraPlaylistId = extraPrefix + "extra.PLAYLIST_ID";
	private static final String extraMaxAgeMilliseconds = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String extraFilesResId = extraPrefix + "extra.FILES_RES_ID";
	private static final String extraTitlesResId = extraPrefix + "extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String bcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String bcastError = actionPrefix + "broadcast.ERROR";
	private static final String bcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String bcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;

	public Radio169580_PlaylistManager() {
		super("Radio169580_PlaylistManager");
	}

	static public String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(actionLoad, null, ctx, Radio169580_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAgeMilliseconds, (long) 0);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled; the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent theIntent) {
		Playlist playlist = null;
		if (theIntent != null) {
			final String action = theIntent.getAction();
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = theIntent.getStringExtra(extraFilename);
				// With no extra, a file older than one day (86400000 ms = 24 × 60 × 60 × 1000)
				// counts as stale.
				final long maxAgeMilliseconds = theIntent.getLongExtra(extraMaxAgeMilliseconds, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// A cancel can arrive while loadPlaylist is running, so all three flags are
				// checked; a cancelled load sends an error broadcast instead of a loaded or
				// not-loaded one.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(bcastPlaylistLoaded);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						bcastIntent.putExtra(extraFilename, filename);
						bcastIntent.putExtra(extraPlaylistId, playlist.id);
						broadcaster.sendBroadcast(bcastIntent);
					}
				} else {
					// The status carried here was set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(bcastPlaylistNotLoaded);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(extraStatus, status.name());
					bcastIntent.putExtra(extraFilename, filename);
					broadcaster.sendBroadcast(bcastIntent);
				}
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is captured now so error broadcasts after expansion still name the
					// playlist.
					final String plId = currentPlaylist.id;
					final int filesResId = theIntent.getIntExtra(extraFilesResId, 0);
					final int titlesResId = theIntent.getIntExtra(extraTitlesResId, 0);
					final int descriptionsResId = theIntent.getIntExtra(extraDescriptionsResId, 0);
					final int trackTypesResId = theIntent.getIntExtra(extraTrackTypesResId, 0);
					final String filename = theIntent.getStringExtra(extraFilename);
					// An empty filename turns off saving even if the flag is set; a null filename
					// keeps the flag, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename)) ? false : theIntent.getBooleanExtra(extraSaveAfterExpanding, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist == null) {
						playlist = null;
					} else {
						Resources res = getResources();
						if (res == null) {
							playlist = null;
						} else {
							// Description, author, image and link are copied from the current
							// playlist so the expanded playlist keeps its metadata.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander == null) {
								playlist = null;
							} else {
								// The four arrays are passed together to expand, one entry per
								// track.
								String[] fileUrls = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								playlist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed currentPlaylist before it is replaced below
							// by the expanded result.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(bcastPlaylistExpanded);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcastIntent.putExtra(extraPlaylistId, playlist.id);
								broadcaster.sendBroadcast(bcastIntent);
							}

							// Saving runs on the same worker thread after the broadcast, so the
							// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					}
				}
			} else if (actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = theIntent.getStringExtra(extraFilename);
				// Saves the static current playlist, not one from the intent; a null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (actionCancel.equals(action)) {}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (actionCancel.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Also true while expanding.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Also true while expanding, since an expand can end by saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the same preferences file and key that saveStatus writes, and returns UNKNOWN when the
	 * key is absent; valueOf throws IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Static fields are initialized in textual order, and actionPrefix comes earlier, so the
	 * prefix is already set here.
	 */
	private static final String bcastPlaylistExpanded = actionPrefix
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Static so it outlives a single service instance and can be read through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// Example: a file stamped 1000 ms earlier with a max age of 86400000 gives an age
				// of 1000 and is FRESH. A negative age, meaning a stamp in the future, is STALE.
				final long currentTimeMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long loadedAge = currentTimeMilliseconds - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || !(loadedAge < 0 || loadedAge > maxAgeMilliseconds)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// A read error other than a missing file is reported as ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Builds a loader from the playlist to write it; this replaces any loader left from
		// loading.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is set only after save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(bcastPlaylistSaved);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(extraFilename, filename);
		broadcaster.sendBroadcast(bcastIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preferences are updated together; commit writes synchronously, so
		// readStatus sees the value as soon as this returns.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String name, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) {}

		else {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor == null) {}

			else {
				prefsEditor.putString(name, val.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(bcastError);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed and how, for example
		// ERROR_LOADING or CANCELLED_EXPANDING.
		bcastIntent.putExtra(extraStatus, status.name());
		// Filename and playlist id are added only when known; callers pass null for whichever one
		// does not apply.
		if (filename != null) {
			bcastIntent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(extraPlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(bcastIntent);
	}
}
