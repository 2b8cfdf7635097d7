/*
 * Runs playlist work on an IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * intent actions. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so the static helpers (readStatus, isLoading, isSaving, isExpanding) can
 * report progress to other components. Results are sent as local broadcasts carrying the file
 * name, playlist ID or status name. The static lastPlaylist is shared state: LOAD sets it on
 * success, EXPAND reads it as the base and replaces it with the expanded playlist, and SAVE writes
 * it to storage. CANCEL takes effect in onStartCommand, on the main thread, by setting the
 * cancelled flag and cancelling the current loader and expander.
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
 * Helper class to manage if, when and how playlists are loaded.
 */
public class Radio68139_PlaylistManager extends IntentService
{
	// Current Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Cancellation flag
	private volatile boolean cancelled;
	// Playlist Loader
	private volatile Playlist.PlaylistLoader loader;
	// The Playlist Expander
	private volatile Playlist.PlaylistExpander expander;
	// Helper for broadcasting intents
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	// Shared (cached) track playlist
	private static Playlist lastPlaylist;

	public Radio68139_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio68139_PlaylistManager");
	}

	// Returns an intent with the Action=com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.action.LOAD and the file name
	static Intent buildLoadIntent(Context context, String sFileName)
	{
		// Explicit intent aimed at this service. MAX_AGE of 0 turns off the staleness test in
		// loadPlaylist, because that test only runs when the age limit is above zero.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
			Radio68139_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", sFileName);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// Load the playlist and return a Playlist object
	private Playlist loadPlaylist(String sFileName, long maxAgeMillisecs)
	{
		Playlist retval = null;
		
		// Kept in a field rather than a local so onStartCommand and onDestroy can cancel it from
		// another thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// Stays UNKNOWN unless an exception is caught. A loader that was cancelled or failed
			// without throwing leaves the status as the caller's LOADING and returns null.
			PlaylistStatus statusIfException = PlaylistStatus.UNKNOWN;
			try
			{
				long loadTime = System.currentTimeMillis();
				// Load the playlist
				loader.load(this, sFileName);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check date and either load it or not
					long playlistAge = loadTime - loader.timestamp;
					// Example: loadTime 1000, timestamp 400, so age is 600. With a limit of 500
					// the playlist is STALE. A negative age, meaning a timestamp later than now,
					// is also treated as stale.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
					{
						// Playlist is stale; set status and exit method
						setStatus(PlaylistStatus.STALE);
						return retval;
					}
					// Playlist is NOT stale; load it
					retval = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(retval);
				}
			}
			catch (FileNotFoundException e)
			{
            	// Not yet saved
				statusIfException = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				e.printStackTrace();
				statusIfException = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths reach this status change.
			if (statusIfException != PlaylistStatus.UNKNOWN)
			{
				setStatus(statusIfException);
			}
		}
		return retval;
	}

	// Read the current status of the playlist from the Shared Preferences
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN; 
		final String preferenceName = "com.mivorio.dev396765.app375028.Radio68139.PlaylistManager";
		final SharedPreferences preferences = context.getSharedPreferences(preferenceName, MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// valueOf throws on any string that is not an enum name. The values written by
				// saveStatus always come from name().
				retval = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	// Returns the action prefix used for reporting status
	public static String getActionPrefix()
	{
		return "com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.";
	}

	// Sets the shared Playlist
	static void setLastPlaylist(Playlist value)
	{
		lastPlaylist = value;
	}

	// Save the playlist in local storage
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// An empty file name is treated the same as a missing one. ERROR_SAVING is stored before
		// the broadcast reads status.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist. onDestroy leaves it
			// uncancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	// Set the current status of the playlist
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// Every status change is persisted, so the static readers see it from outside this
		// instance.
		saveStatus("STATUS", status);
	}

	// Broadcast an intent signalling that the playlist was saved
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
			fileName);

		broadcastManager.sendBroadcast(intent);
	}

	// Save the current status for the playlist
	private void saveStatus(String key, PlaylistStatus value)
	{
		final String preferenceName = "com.mivorio.dev396765.app375028.Radio68139.PlaylistManager";
		final SharedPreferences preferences = getSharedPreferences(preferenceName, MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before any broadcast that follows.
				editor.commit();
			}
		}
	}

	// Broadcast an error message to the relevant listeners
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before this call, for example CANCELLED_LOADING or
		// ERROR_EXPANDING.
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
				fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	// Returns the last playlist to be loaded (or null if none have been loaded)
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	// Returns true if a playlist is expanding
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Returns true if a playlist is loading
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// Returns true if a playlist is saving
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving here.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Create the Broadcast Manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Skips cancelling the loader during a save so a write in progress is not interrupted.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any loading that may be in progress (ie. status=LOADING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			// Cancel any expanding that may be in progress
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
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
			// Actions are the shared prefix plus a suffix, matching buildLoadIntent.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
            	// Load Playlist
				final String sFileName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
				// One day in milliseconds applies only when the extra is absent. buildLoadIntent
				// always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (sFileName != null && !"".equals(sFileName))
				{
					// Load the playlist
		        	Playlist p = loadPlaylist(sFileName, maxAgeMillisecs);
					// Cancellation is checked after the load returns. The cancelled flag, a
					// cancelled loader, or a cancelled expander left over from an earlier EXPAND
					// each lead to CANCELLED_LOADING.
					if (!cancelled)
					{
						// Didn't cancel
						if ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
						{
							// Successful?
							if (p != null)
							{
								// Yes, successful
								if (p != null)
								{
									Intent i = new Intent();
									i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                	i.addCategory(Intent.CATEGORY_DEFAULT);
                                	// lastPlaylist is set before the broadcast, so receivers
                                	// calling getLastPlaylist get this playlist.
                                	lastPlaylist = p;
									i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", sFileName);
									i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                	broadcastManager.sendBroadcast(i);
								}
							}
							else
							{
								// No, not successful
								Intent i = new Intent();
								// status here is whatever loadPlaylist left: STALE, NOT_FOUND,
								// ERROR_LOADING, or still LOADING when the loader cancelled or
								// failed quietly.
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            	i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
								i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", sFileName);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(sFileName, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFileName, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
            	// Expand Playlist
				final Playlist basePlaylist = lastPlaylist;
				if (basePlaylist != null)
				{
					final String playlistId = basePlaylist.id;
					boolean saveExpanded = false;
					// Each resource ID defaults to 0 when its extra is absent.
					final int trackFilesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String sFileName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty name. A null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					saveExpanded = (!"".equals(sFileName)) && intent.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else
					{
						if (basePlaylist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (expander != null)
								{
									// The four arrays are read from resources and handed to the
									// expander together.
									final String[] trackFiles = resources.getStringArray(trackFilesResId);
									final String[] trackTitles = resources.getStringArray(trackTitlesResId);
									final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancelled?
					if (expander != null && expander.isCancelled())
					{
						// Yes, cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// Successful?
						if (expandedPlaylist != null)
						{
							// Yes, successful
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the base playlist, not the expanded one.
							AudioService.onPlaylistExpanded(basePlaylist);

							// Send the new Playlist ID
							if (expandedPlaylist != null)
							{
								Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                        	i.addCategory(Intent.CATEGORY_DEFAULT);
	                        	// Replaced before the broadcast, so getLastPlaylist returns the
	                        	// expanded playlist from then on, and a later SAVE writes it.
	                        	lastPlaylist = expandedPlaylist;
								i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        	broadcastManager.sendBroadcast(i);
							}
							// Should we save the new playlist?
							if (saveExpanded)
							{
								// Yes, save the new Playlist
								savePlaylist(expandedPlaylist, sFileName);
							}
						}
						else
						{
							// No, not successful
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
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again on the valid path, or ERROR_SAVING if the
				// playlist or name is missing.
				setStatus(PlaylistStatus.SAVING);
            	// Save Playlist
				savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread right away.
			// onHandleIntent would only see CANCEL after the running intent finished.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				// Cancel the Playlist Loader and expander
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Asks the service to stop. The cancel state set above is what lets the running
				// loader or expander see the request and stop early.
				stopSelf();
			}
		}

		// The superclass still queues the intent, so onHandleIntent also receives CANCEL, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
