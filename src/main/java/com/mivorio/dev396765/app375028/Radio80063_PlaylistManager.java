/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action string in each Intent. Each step records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so other components can poll
 * it through the static getters. Each outcome is announced with a local broadcast carrying the
 * status, filename or playlist id. The resulting playlist is kept in a static field that receivers
 * read through getCurrentPlaylist. Cancellation is handled in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks between steps.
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

public class Radio80063_PlaylistManager extends IntentService
{
	/**
	 * Shared across instances and callers; it is replaced only after a successful load or expand,
	 * just before the matching broadcast, or through setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or cancel them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio80063_PlaylistManager()
	{
		super("Radio80063_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.";
	}

	/**
	 * Passes a maximum age of zero, which makes loadPlaylist skip its staleness check, so a saved
	 * playlist of any age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.LOAD", null,
				context, Radio80063_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts, since an expand may end by saving when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a reference
	 * to the running service. With no stored value it returns UNKNOWN, and a stored name that is
	 * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev396765.app375028.Radio80063.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Any pending or running load is flagged cancelled,
		// and a pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is recorded before the filename is checked, so a null or empty name
				// moves the status straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours (86,400,000 ms) when the extra is absent; createLoadIntent
				// always sets it to 0.
				long maxAgeMillis = intent
						.getLongExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over any result: a playlist loaded just as
					// CANCEL arrived is dropped without the PLAYLIST_LOADED broadcast.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// With no playlist and no cancellation, the broadcast carries whatever
						// status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if ("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist already held in the static field; without one,
				// the request ends as ERROR_EXPANDING with no playlist id.
				final Playlist fromPlaylist = loadedPlaylist;
				String fromPlaylistId = null;
				if (fromPlaylist != null)
				{
					fromPlaylistId = fromPlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String outputFilename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
					// Saving is skipped for an empty filename, and savePlaylist itself turns a
					// null one into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outputFilename) && intent
							.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylistId);
						return;
					}
					else if (fromPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(fromPlaylistId, fromPlaylist.title);
							if (expander != null)
							{
								// The four resource arrays are handed to the expander together,
								// with the source playlist's artist, album, image and description
								// copied onto it before build.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = fromPlaylist.artist;
								expander.album = fromPlaylist.album;
								expander.imageUrl = fromPlaylist.imageUrl;
								expander.description = fromPlaylist.description;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					// Cancellation is checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the source playlist, then the broadcast
						// sets loadedPlaylist to the expanded one. Saving happens only after both,
						// so SAVED follows EXPANDED.
						AudioService.onPlaylistExpanded(fromPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, outputFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fromPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, fromPlaylistId);
				}
			}
			else if ("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist the static field holds at that moment; a null playlist
				// ends as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if ("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.CANCEL".equals(action))
			{
				// Do nothing: stopSelf is called in onStartCommand when this action is received
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs on the main thread when the CANCEL intent arrives, before it reaches
				// the worker queue, so the volatile flags reach the request currently inside
				// onHandleIntent. stopSelf then ends the service, which leads to onDestroy.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistStatus errStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the computed age leaves out the time spent
				// reading the file.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status here,
				// leaving it at LOADING for onHandleIntent to resolve.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age is 90,000,000, so the status becomes STALE and null is returned. A
					// timestamp 1,000 ms in the future gives an age of -1,000, which is also
					// STALE.
					long age = now - loader.timestamp;
					// A saved playlist older than maxAgeMillis, or dated in the future, is stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// Either catch skips the early return, so errStatus is recorded below and null is
				// returned.
				errStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errStatus);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist, so a CANCEL during the
			// save marks this saving loader as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				boolean success = false;
				try
				{
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Any IOException from save leaves success false and produces ERROR_SAVING with
				// the filename.
				if (!success)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// The status is also persisted so the static getStatus can see it from other components.
		// commit writes synchronously, keeping the stored value in step with the broadcasts that
		// follow.
		putStatusPref("STATUS", status);
	}

	private void putStatusPref(final String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev396765.app375028.Radio80063.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, which the caller has already set to the specific error or
		// cancellation.
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so receivers that call getCurrentPlaylist get this playlist.
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a loaded playlist, the static field is updated before receivers are
			// notified.
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

}
