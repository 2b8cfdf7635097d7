/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read the state from
 * outside the service. The loaded or expanded playlist is kept in a static field that later expand
 * and save requests work from, so an expand needs a successful load first. A cancel intent is
 * caught in onStartCommand on the main thread, before the queue, and stops any running loader or
 * expander.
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
 * Callers start this service with one of the ACTION_ intents and listen for the BROADCAST_
 * actions; each broadcast uses CATEGORY_DEFAULT.
 */
public class Radio80081_PlaylistManager extends IntentService
{
    // Playlist Actions
    public static final String ACTION_LOAD   = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE   = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.action.CANCEL";

    // Broadcast Action: The playlist has been loaded from its file.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast Action: The playlist has NOT been loaded from its file.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast Action: The playlist has been expanded adding details from the original playlist resources.
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast Action: The playlist has been saved to its file.
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast Action: There was an error loading, expanding or saving the playlist.
    public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.broadcast.ERROR";

    // Help me know if I am loading, expanding or saving the playlist (or doing nothing yet)
    private static final String PLAYLIST_STATUS_PREF = "STATUS";

    // Extra data name to send the name of the playlist file
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";

    // Extra data name to indicate how old the playlist can be before you want to reload it
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra data name to send the current playlist status
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";

    // Extra data name to indicate that you want to save the file after expanding it
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra data name to send the ID of the loaded or expanded playlist
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";

    // Extra data name to send the string array resource ID holding the track files
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";

    // Extra data name to send the string array resource ID holding the track titles
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";

    // Extra data name to send the string array resource ID holding the track descriptions
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra data name to send the string array resource ID holding the track types
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Staleness limit used when a load intent carries no max-age extra: 86,400,000 ms, which is 24
     * hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Returned by readStatus when nothing has been stored yet, and used as the initial value of
     * the status field.
     */
    private static final PlaylistStatus DEFAULT_PLAYLIST_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes this on the worker thread.
     */
    private volatile PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;

    /**
     * Set only by onStartCommand on a cancel intent; nothing in this class clears it, so it stays
     * true until this service instance is destroyed.
     */
    private volatile boolean cancelled;

    /**
     * Each load or save assigns a new loader here, so a cancel from the main thread reaches
     * whichever one is currently in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate; every broadcast helper relies on it being set, so they must not run
     * before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so that it outlives a single service instance and is shared with the static getter
     * and setter; load and expand replace it, save reads it.
     */
    private static Playlist currentPlaylist;

    public Radio80081_PlaylistManager()
    {
        super(Radio80081_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so any file that reads successfully is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio80081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns null when the file is missing, unreadable, stale, or when the loader was cancelled
     * or failed; in the last two cases the status keeps whatever it held before, LOADING when
     * called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled())
                {
                    if (!playlistLoader.hasFailed())
                    {
                        long ageMillis = currentTimeMillis - playlistLoader.timestamp;

                        // A maxAgeMillis of 0 or less skips the check. With a one-day limit, a
                        // file stamped two days ago gives 172,800,000 > 86,400,000 and is STALE. A
                        // timestamp in the future gives a negative age and is also treated as
                        // stale.
                        if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            // AudioService is told only after the status is FRESH, and only on
                            // this branch, so it never sees a stale playlist.
                            playlist = playlistLoader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // before the general one to keep NOT_FOUND distinct from ERROR_LOADING.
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
     * Reads the status that setStatus persisted, so other components can query progress without a
     * reference to the service; mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = DEFAULT_PLAYLIST_STATUS;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev396765.app375028.Radio80081.PlaylistManager", 0);
        if (preferences != null)
        {
            if (preferences.contains(PLAYLIST_STATUS_PREF))
            {
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name; setStatus only ever writes name() values.
                String statName = preferences.getString(PLAYLIST_STATUS_PREF, DEFAULT_PLAYLIST_STATUS.name());
                playlistStatus = Enum.valueOf(PlaylistStatus.class, statName);
            }
        }

        return playlistStatus;
    }

    /**
     * Matches the name of the SharedPreferences file used by readStatus and saveStatus, with a
     * trailing dot added.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev396765.app375028.Radio80081.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the loader entirely and ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = false;

        if (playlist == null  || filename == null || "".equals(filename))
        {
            errorSaving = true;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist in a loader so its save method can write it; the field is
            // replaced, so onDestroy and cancel now target this saver.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify the listeners that a playlist has been saved
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    errorSaving = true;

                    e.printStackTrace();
                }
            }
        }

        // Status is set before broadcastError because the broadcast copies the current status into
        // EXTRA_STATUS.
        if (errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Notify the receivers that there was an error saving the playlist
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the persisted preference in step; the field is written first,
     * so broadcasts on this thread see the new value immediately.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PLAYLIST_STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made right after a
     * broadcast sees the same status.
     */
    private void saveStatus(String prefName, PlaylistStatus playlistStatus)
    {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev396765.app375028.Radio80081.PlaylistManager", 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(prefName, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out; receivers learn the cause from
     * EXTRA_STATUS, for example CANCELLED_LOADING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null until a load has succeeded or setCurrentPlaylist has been called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, not the instance field, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, because expansion builds a new playlist that replaces the
     * current one.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running so the file is not cut off partway; the expander
        // below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            // Cancel processing
            if (playlistLoader != null)
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        // IntentService calls this on its single worker thread, one queued intent at a time, so
        // load, expand and save never overlap.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra falls back to the one-day limit;
                // createLoadIntent always sends 0 to disable the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Notify the receivers that for some reason the playlist was not loaded
                    broadcastError(filename, null);
                }
                else
                {
                    // Any cancel flag raised while this ran is checked next and takes priority
                    // over the returned playlist, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);

                            // Notify the receivers that the loading was cancelled
                            broadcastError(filename, null);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                // Notify the receivers that we have a playlist loaded successfully
                                if (playlist != null)
                                {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // The static current playlist is set before the broadcast is
                                    // sent, so receivers calling getCurrentPlaylist see the new
                                    // one.
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcaster.sendBroadcast(broadcastIntent);
                                }
                            }
                            else
                            {
                                // Notify the receivers that for some reason the playlist was not loaded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status here explains the miss: STALE, NOT_FOUND or
                                // ERROR_LOADING, or LOADING when the loader stopped without an
                                // exception.
                                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on the playlist from the last successful load; with none, it
                // goes straight to ERROR_EXPANDING with no identifiers.
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist != null)
                {
                    boolean errorExpanding = false;

                    String playlistId = currentPlaylist.id;
                    // Each missing extra reads as 0, so callers must pass all four string-array
                    // resource IDs for getStringArray to find them.
                    final int    trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int   trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio80081_PlaylistManager.EXTRA_FILENAME);

                    // A null filename passes this check, so when the boolean extra is true
                    // savePlaylist still runs and then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent was handled is caught here, and the
                    // method returns before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify the receivers that the expanding was cancelled
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander starts from the current playlist's id and title and
                                // copies its other metadata below, so the expanded playlist keeps
                                // them.
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null)
                                {
                                    final String[] fileNames    =  resources.getStringArray(trackFilesResId);
                                    final String[] titlesNames  =  resources.getStringArray(trackTitlesResId);
                                    final String[] descrNames   =  resources.getStringArray(trackDescrResId);
                                    final String[] trackTypeIds =  resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander loader = playlistExpander;
                                    loader.description = currentPlaylist.description;
                                    loader.author = currentPlaylist.author;
                                    loader.imageUrl = currentPlaylist.imageUrl;
                                    loader.link = currentPlaylist.link;
                                    expandedPlaylist = loader.expand(fileNames, titlesNames, descrNames, trackTypeIds).build();
                                }
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;

                            errorExpanding = true;
                        }
                    }

                    // A cancel during expand wins over any result; errorExpanding is cleared so
                    // receivers get a single error broadcast, not a second one.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify the receivers that there was an error expanding the playlist
                        broadcastError(null, playlistId);

                        errorExpanding = false;
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist as it was before expansion,
                            // because currentPlaylist is replaced only a few lines later.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            // Notify the receivers that a playlist has been expanded
                            if (expandedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the static current one, so later
                                // save requests write the expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Save the expanded playlist if we must
                            if (saveAfterExpand)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else
                        {
                            // A null result with no cancel is reported as ERROR_EXPANDING with the
                            // playlist id captured before expansion.
                            errorExpanding = true;
                        }
                    }

                    if (errorExpanding)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Notify the receivers that there was an error expanding the playlist
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Notify the receivers that there was an error expanding the playlist
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; setting it here also covers the case
                // where it fails at once on a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load or expand left in the static field.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do - done by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before IntentService queues the intent, so a cancel takes effect
        // while the worker is still busy with an earlier request.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag covers work that has not started yet; the loader and expander calls
                // below stop work already running.
                cancelled = true;

                // Cancel processing
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Ends the service once the queued intents are done; onDestroy then runs its own
                // cancellation checks.
                stopSelf();
            }
        }
        // Cancel intents are still passed on and queued, which is why onHandleIntent has an empty
        // branch for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
