/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader. An expand rebuilds the current shared playlist from four string-array
 * resources through a Playlist.PlaylistExpander. A save writes a playlist back through a loader.
 * The static sharedPlaylist carries the result of a load or expand to later expand or save
 * requests and to other classes. Every status change is also written to private SharedPreferences
 * so static helpers can check progress from any context, and a cancel request arriving on the main
 * thread flags the running loader or expander.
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

public class Radio68133_PlaylistManager extends IntentService
{
	/**
	 * Serves as the SharedPreferences file name and, with a trailing dot, as the prefix of every
	 * action and broadcast name below.
	 */
	private static final String	PLAYLIST_MANAGER_PREFS	= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager";

	private static final String	LOAD_ACTION				= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.action.LOAD";
	private static final String	SAVE_ACTION				= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.action.SAVE";
	private static final String	EXPAND_ACTION			= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.action.EXPAND";
	private static final String	CANCEL_ACTION			= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.action.CANCEL";

	private static final String	LOADED_ACTION			= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String	NOT_LOADED_ACTION		= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String	SAVED_ACTION			= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String	EXPANDED_ACTION			= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String	ERROR_ACTION			= "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.ERROR";

	private static final String	FILENAME_EXTRA			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	private static final String	PLAYLIST_ID_EXTRA		= "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	MAX_AGE_EXTRA			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	FILES_RES_ID_EXTRA		= "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
	private static final String	TITLES_RES_ID_EXTRA		= "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	DESCRIPTIONS_RES_ID_EXTRA	= "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	TRACK_TYPES_RES_ID_EXTRA	= "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	STATUS_EXTRA			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
	private static final String	SAVE_AFTER_EXPANDING_EXTRA	= "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String	STATUS_PREF				= "STATUS";

	/**
	 * Static, so it outlives each service instance: a LOAD stores its result here, and later
	 * EXPAND and SAVE requests in the same process read it even after the service was destroyed
	 * and recreated.
	 */
	private static Playlist		sharedPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, so a cancel must see the loader and expander
	 * created by the running job.
	 */
	private volatile PlaylistStatus status				= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean		cancelled;

	private LocalBroadcastManager	broadcastManager;

	public Radio68133_PlaylistManager()
	{
		super("Radio68133_PlaylistManager");
	}

	/**
	 * Requests a load with max age 0; loadPlaylist checks age only when the limit is above 0, so a
	 * file of any age is accepted.
	 */
	static Intent buildLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio68133_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, (long) 0);
		return intent;
	}

	/**
	 * Returns null whenever no playlist was built; the status then tells STALE, NOT_FOUND and
	 * ERROR_LOADING apart, and onHandleIntent copies it into its not-loaded broadcast.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try
			{
				// The clock is read before load, so the age is measured from when the request
				// started.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				// Skip reading if cancelled or failed; a file older than
				// maxAgeMillis is reported as stale and not read
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					long age = time - loader.timestamp;
					// With a limit of 86,400,000 ms (one day) and a timestamp 90,000,000 ms before
					// time, age exceeds the limit and the file is rejected as STALE; a negative
					// age, meaning a timestamp in the future, is rejected the same way.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The shared playlist itself is replaced later by onHandleIntent, and only if
					// no cancel was seen.
					AudioService.onPlaylistLoaded( playlist );
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so any context in the app can check progress
	 * without binding to the service; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				// valueOf throws IllegalArgumentException for text that is not a PlaylistStatus
				// constant name; saveStatus only ever stores name() values.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_PREFS + '.';
	}

	/**
	 * Lets other classes set the playlist that later EXPAND and SAVE requests will use.
	 */
	static void setSharedPlaylist( Playlist playlist )
	{
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast. For example, an EXPAND request with the save flag but no filename extra
	 * reaches here with null and reports an error.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		boolean success = false;
		if ( playlist != null && filename != null && !"".equals(filename) )
		{
			// SAVING is set before the write so that onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null )
			{
				try
				{
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status, used by the broadcasts, and the persisted one, used by the
	 * static query helpers, in step.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction(SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus( String pref, PlaylistStatus status )
	{
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(pref, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other query helpers, this reflects only the last persisted status, not whether a
	 * worker is actually running.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because the broadcast helpers need it, and onCreate runs before any
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// Request the loader to quit, unless it is saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if (intent != null)
		{
			Resources resources;
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				// LOADING is persisted before the filename is checked, so status queries report a
				// load as soon as the worker picks up the request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the intent
				// has no max-age extra; buildLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// If loading was cancelled don't broadcast a not-
					// loaded message
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if ( playlist != null )
					{
						// If a new playlist was loaded, broadcast an intent
						if (playlist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(LOADED_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast is sent, so a
							// receiver reacting to it finds the new playlist through
							// getSharedPlaylist.
							sharedPlaylist = playlist;
							loadedIntent.putExtra(FILENAME_EXTRA, filename);
							loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Nothing was loaded: the file was missing, stale
						// or could not be read
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(NOT_LOADED_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING if the loader failed without throwing.
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local, so the whole expansion works on one playlist even if
				// sharedPlaylist is replaced through setSharedPlaylist meanwhile.
				Playlist source = sharedPlaylist;

				// Proceed only if a playlist was loaded
				if (source != null)
				{
					String playlistId = source.id;
					// Each extra names a string-array resource, and all four arrays go to the
					// expander together, so callers must supply all four ids.
					int files = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titles = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int types = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					boolean savePlaylist = false;
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off regardless of the save flag.
					if ( "".equals(filename))
					{
						savePlaylist = false;
					}
					else
					{
						savePlaylist = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
	
					// If cancelled, for whatever reason, don't bother proceeding
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if ( source != null )
					{
						if ((resources = getResources()) != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if ( expander != null )
							{
								String[] aFiles = resources.getStringArray(files);
								String[] aTitles = resources.getStringArray(titles);
								String[] aDescriptions = resources.getStringArray(descriptions);
								final String[] aTypes;
								aTypes = resources.getStringArray(types);
								expander.artist = source.artist;
								expander.album = source.album;
								expander.imageUrl = source.imageUrl;
								expander.genre = source.genre;
								// expand runs on this worker thread; a cancel from onStartCommand
								// calls expander.cancel, which is checked right after this block.
								playlist = expander.expand(aFiles, aTitles, aDescriptions, aTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded( source );

						// Replace the shared playlist with the expanded one
						// and broadcast that the expansion has completed
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source in sharedPlaylist, so a following SAVE request
							// writes the expanded playlist.
							sharedPlaylist = playlist;
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// optionally save the playlist back to disk
						if (savePlaylist)
						{
							// Runs after the expanded broadcast, so receivers learn of the
							// expansion even if the save then ends in ERROR_SAVING.
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( SAVE_ACTION.equals( action ) )
			{
				// Saves whatever sharedPlaylist holds at this moment; if nothing was loaded or
				// set, savePlaylist reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist( sharedPlaylist, filename );
			}
			else if ( CANCEL_ACTION.equals( action ) )
			{
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Service may or may not be running, but CANCEL_ACTION request may
		// have been sent to stop it
		if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
		{
			// This runs on the main thread even while onHandleIntent is busy on the worker, which
			// is how a cancel reaches a job in progress; both the LOAD and EXPAND branches read
			// the flag.
			cancelled = true;
			// Request the loader to quit.
			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super, which queues it for onHandleIntent, where
		// CANCEL_ACTION does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
