/*
 * An IntentService that loads, expands and saves a shared current playlist on its worker thread
 * and reports each result through local broadcasts. Every state change goes through setStatus,
 * which updates a volatile field and commits the status name to private shared preferences, so the
 * static helpers can read it from any context. LOAD reads a stored playlist and checks its age,
 * EXPAND builds a larger playlist from four resource string arrays and can then save it, and SAVE
 * writes currentPlaylist. CANCEL is handled on the main thread in onStartCommand, which sets flags
 * that the running job checks between its steps.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev396765.app375028.Playlist.PlaylistExpander;
import com.mivorio.dev396765.app375028.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio68130_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.";
	}

	/**
	 * Static, so it is shared by every instance and by the static accessors; LOAD and EXPAND
	 * replace it on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The zero max age makes loadPlaylist accept a stored playlist of any age; an intent without
	 * this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String sourceFile) {
		Intent i = new Intent("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.action.LOAD", null, context, Radio68130_PlaylistManager.class);
		i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", sourceFile);
		i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; in the first two cases
	 * the status stays as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String sourceFile, long maxAgeMillis) {
		Playlist p = null;

		loader = new PlaylistLoader();

		if (loader != null) {
			PlaylistStatus errorStatus = null;

			try {
				long start = System.currentTimeMillis();
				loader.load(this, sourceFile);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a one-day limit and a stored timestamp two hours before start,
					// age is 7,200,000 ms and the playlist is fresh; a timestamp later than start
					// gives a negative age, which counts as stale.
					long age = start - loader.timestamp;

					// A non-positive max age accepts any stored playlist.
					boolean isFresh = true;
					if (maxAgeMillis > 0) {
						isFresh = (age >= 0 && age <= maxAgeMillis);
					}

					if (isFresh) {
						p = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise never be reached.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return p;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio68130_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null name or an empty name skips the write and ends in ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String sourceFile) {
		boolean ok = false;

		if (playlist != null && sourceFile != null && !"".equals(sourceFile)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, sourceFile);
					setStatus(PlaylistStatus.SAVED);
					ok = true;
					broadcastPlaylistSaved(sourceFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sourceFile, null);
		}
	}

	/**
	 * The field is set before the write because broadcastError reads it for its STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String sourceFile) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", sourceFile);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must call setStatus first; the null arguments are
	 * simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio68130_PlaylistManager() {
		super("Radio68130_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class depends on this manager, so it has to be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String sourceFile = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");

				// If the extra is missing, the default is one day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (sourceFile == null || "".equals(sourceFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFile, null);
				} else {
					Playlist p = loadPlaylist(sourceFile, maxAgeMillis);

					// Checked after the load because a CANCEL may have arrived on the main thread
					// while it was running.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFile, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is published before the broadcast so receivers that
								// call getCurrentPlaylist see it.
								currentPlaylist = p;

								broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", sourceFile);
								broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The STATUS extra gives the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", sourceFile);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pOriginal = currentPlaylist;

				String playlistId = null;
				Playlist pExpanded = null;
				if (pOriginal != null) {
					playlistId = pOriginal.id;
					// Each of the four ids defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterwards = !"".equals(fileName)
							&& intent.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before this point stops the job before the resource
					// arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pOriginal.id);
						return;
					} else if (pOriginal != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(pOriginal.id, pOriginal.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(typesResId);


								// The id and title come from the original playlist; the four
								// arrays supply the added tracks.
								pExpanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (pExpanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the original playlist, since currentPlaylist
							// has not been replaced yet.
							AudioService.onPlaylistExpanded(pOriginal);

							if (pExpanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = pExpanded;

								broadcastIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", pExpanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving runs after the expanded broadcast, and its SAVED or
							// ERROR_SAVING status replaces EXPANDED.
							if (saveAfterwards) {
								savePlaylist(pExpanded, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand, so playlistId is still null in the
					// error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The file name comes from the intent; savePlaylist reports a missing name as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio68130.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service also triggers onDestroy, which cancels the loader and
				// expander again if they are still active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
