/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist file and checks its age, EXPAND builds a larger playlist on top of the current one from
 * four string-array resources, and SAVE writes the current playlist to a file. Each step records
 * its PlaylistStatus both in the status field and in private SharedPreferences, so the static
 * helpers can report progress from any context. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The loaded or expanded playlist is kept in a static field
 * shared with callers. A CANCEL intent is caught in onStartCommand on the main thread so it can
 * flag the running loader or expander while onHandleIntent is still busy.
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

public class Radio68135_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing resets it, so it holds for the rest of this service instance.
	 */
	private volatile boolean								cancelled;
	private volatile PlaylistStatus							status	= PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue drains;
	 * set by a successful LOAD or EXPAND and through setCurrentPlaylist.
	 */
	static private Playlist									currentPlaylist;
	/**
	 * Replaced on each load and on each save, so after a save it is the loader that wrote the
	 * file; CANCEL and onDestroy mark whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader				loader;
	private volatile Playlist.PlaylistExpander				playlistExpander;
	private LocalBroadcastManager							broadcastManager;

	public Radio68135_PlaylistManager()
	{
		super("Radio68135_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The prefix minus its trailing dot is also the SharedPreferences file name used by
	 * writeStatus and readStatus.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio68135_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without
		// this extra falls back to 86400000 ms, one day, in onHandleIntent.
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * young enough. Otherwise it returns null and leaves NOT_FOUND, STALE or ERROR_LOADING as the
	 * status, or LOADING after a cancelled or failed load; onHandleIntent puts that status in the
	 * not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				final long started	= System.currentTimeMillis();
	
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age runs from the saved timestamp to the start of loading. With a one-day
					// limit, a file stamped two hours earlier gives 7200000 and is fresh. A
					// timestamp later than the start gives a negative age and counts as stale.
					final long age = started - loader.timestamp;
			
					// A non-positive maximum age means any age is accepted
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// Playlist doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the file that writeStatus fills; while no STATUS key has been written, the result
		// stays UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is included because an expand can end by saving the expanded playlist when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread when the intent arrives, before IntentService queues it, so a CANCEL
	 * reaches a load or expand still running on the worker thread. The CANCEL intent is still
	 * queued by super and then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled, since it is then the one writing the
		// file; otherwise a pending or running load is stopped.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action))
			{
				// Written first, so isLoadingOrExpanding reports true for the whole load,
				// including the filename check below.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation outranks a result: even a playlist that did load is dropped, and an
				// error is broadcast, if the service, the loader or the expander reports a cancel.
				if (cancelled || (loader != null && loader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null result without a cancel carries the status that loadPlaylist left,
					// such as NOT_FOUND or STALE, so receivers can tell why.
					final Intent broadcast = new Intent();
					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the static field holds, so a LOAD or setCurrentPlaylist must
				// come first; with none, this ends in ERROR_EXPANDING.
				final Playlist inputPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (inputPlaylist != null)
				{
	
					final String inputPlaylistId = inputPlaylist.id;
					// The four extras are resource ids of string arrays that hold the added
					// tracks' files, titles, descriptions and types.
					final int filesRid = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRid = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descRid = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesRid = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAs = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
					boolean saveExpanded = false;
					// An empty filename turns saving off. A missing one does not, and savePlaylist
					// then ends in ERROR_SAVING.
					if (!"".equals(saveAs))
					{
						saveExpanded = intent.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Seeded with the input playlist's id and title, and kept in the field
							// so that a CANCEL can stop it mid-expand.
							playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesRid);
								final String[] titles = resources.getStringArray(titlesRid);
								final String[] descriptions = resources.getStringArray(descRid);
								final String[] types = resources.getStringArray(typesRid);
								// Shuffle and repeat are carried over so expanding does not
								// reset the player.
								playlistExpander.shuffleMode = inputPlaylist.shuffleMode;
								playlistExpander.repeatMode = inputPlaylist.repeatMode;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during expansion discards any result and reports
					// CANCELLED_EXPANDING with the input playlist's id.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inputPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and it is what the optional save writes.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveExpanded)
						{
							savePlaylist(expandedPlaylist, saveAs);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action))
			{
				// Writes whatever currentPlaylist holds when this intent is handled; with no
				// playlist or no filename, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((getPrefix() + "action.CANCEL").equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a fresh loader, which becomes the loader field, and writes it. Success
	 * broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Carries the current status name, so callers set the specific error status first; the
	 * filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Keeps the field, read by onDestroy and the broadcasts, in step with the stored copy, read by
	 * the static helpers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0,
				getPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before any later broadcast is sent.
				editor.commit();
			}
		}
	}
}
