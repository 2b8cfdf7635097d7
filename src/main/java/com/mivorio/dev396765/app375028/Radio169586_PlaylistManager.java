/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, triggered by
 * intents, and reports each outcome through local broadcasts. Each job moves a status through
 * setStatus, which keeps it in a volatile field and also commits it to private shared preferences,
 * so the static isLoading, isExpanding and isSaving checks can read progress without a service
 * instance. A loaded or expanded playlist is kept in a static field that the expand and save jobs
 * read later, so a load must succeed before either is useful. Cancel intents are caught on the
 * main thread in onStartCommand, where they flag and stop the job in progress.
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

public class Radio169586_PlaylistManager extends IntentService
{
	private static final String PACKAGE_PREFIX = "com.mivorio.dev396765.app375028.";
	private static final String CLASS_PREFIX = "Radio169586.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + CLASS_PREFIX + "PlaylistManager.";

	private static final String FILENAME_EXTRA = PACKAGE_PREFIX + "PlaylistManager." + "extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager." + "extra.PLAYLIST_ID";
	private static final String MAX_AGE_MILLISECS_EXTRA = PACKAGE_PREFIX + "PlaylistManager." + "extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager." + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager." + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager." + "extra.TRACK_TYPES_RES_ID";

	private static final String STATUS_EXTRA = PACKAGE_PREFIX + "PlaylistManager." + "extra.STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String STATUS_PREFS = PACKAGE_PREFIX + CLASS_PREFIX + "PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; set by a successful load or expand, and read
	 * by later expand and save jobs and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the latest load or save job, so cancel and onDestroy can mark it
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by a cancel intent and never reset, so any later load or expand on this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	public Radio169586_PlaylistManager()
	{
		super("Radio169586_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a cached file
	 * of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio169586_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string must match a
	 * PlaylistStatus constant name, because valueOf throws for any other text.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, because an expand job may
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job that is
	 * already running instead of waiting behind it. The cancel intent is still passed to super, so
	 * it is queued and later handled as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the save loader, so it is left running to let the
		// write finish.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if ((loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null)
		{
			if ((expander.isPending() || expander.isRunning()))
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// With no max age extra the default is 86400000 ms, which is 24 hours;
				// createLoadIntent always sends 0, meaning no limit.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any of three cancel signals discards the result, even a playlist that loaded
					// fine.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent readyIntent = new Intent();
								readyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								readyIntent.putExtra(FILENAME_EXTRA, filename);
								readyIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

								broadcastManager.sendBroadcast(readyIntent);
							}
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status comes from loadPlaylist, for example STALE or NOT_FOUND,
							// so receivers can tell why nothing was loaded.
							notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
							notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;

				playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;

					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, but savePlaylist rejects it later and
					// broadcasts a save error.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									// All four array resource ids must be in the intent; the
									// default of 0 names no resource, and getStringArray throws
									// for it.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.artist = playlist.artist;
									currentExpander.imageUrl = playlist.imageUrl;
									currentExpander.album = playlist.album;

									expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// The expander may have been cancelled from the main thread during expand, so
					// this check comes after it returns and overrides any result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							if (expandedPlaylist != null)
							{
								Intent readyIntent = new Intent();
								readyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								readyIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
								broadcastManager.sendBroadcast(readyIntent);
							}

							// The save runs only after the expanded broadcast, so receivers first
							// see EXPANDED and later SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the last load or expand left; if there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here - this intent will stop the service, interrupting whatever else is currently in progress.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is read before loading. An age below zero, meaning a timestamp in the
				// future, also counts as stale. For example, with a max age of 86400000 and a
				// timestamp 25 hours old, the age is 90000000, so the status is STALE and null is
				// returned.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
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
			}
			catch (FileNotFoundException fe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The only early return is after a successful save, so every other path, including a null
	 * playlist, an empty filename or an IOException, ends with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces the loader field, so cancel and onDestroy act on the save
			// while it runs.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(Radio169586_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	/**
	 * Uses commit rather than apply, so the status is written before the job moves on and the
	 * static readers see it at once.
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{
		android.content.SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was just set, such as CANCELLED_LOADING or ERROR_EXPANDING,
		// which tells receivers which job failed and why.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
}
