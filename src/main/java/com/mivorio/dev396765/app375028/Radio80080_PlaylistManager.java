/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * getStatus, isLoading, isSaving and isExpanding. The loaded or expanded playlist is kept in a
 * static field that later expand and save requests read, so an expand or save only has something
 * to work on after a successful load or expand. Cancel requests are handled in onStartCommand on
 * the main thread, which lets them reach work that is already running.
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
 * Each request is an Intent whose action is one of the ACTION_ constants, with parameters in the
 * INTENT_EXTRA_ keys and results sent as BROADCAST_ actions.
 */
public class Radio80080_PlaylistManager extends IntentService
{
    static final String ACTION_PREFIX = "com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.";
    static final String HANDLE_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default maximum age used when a load intent has no age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, one day.
     */
    static final long MAX_AGE_MILLISECS_D = (long)24 * 60 * 60 * 1000L;
    static final String BROADCAST_PLAYLIST_LOADED = HANDLE_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app375028.Radio80080.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name() and getStatus reads it back.
     */
    private static final String PREFS_STATUS_KEY = "STATUS";
    
    static final String INTENT_EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = HANDLE_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = HANDLE_BROADCAST_PREFIX + "ERROR";
    /**
     * Volatile because onStartCommand and onDestroy read it and mark it cancelled on the main
     * thread while the worker thread uses it; load and save each replace it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by a cancel request. Load checks it after loading, and expand checks it before building.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist set by a load or expand outlives this service instance and is shared
     * with any caller of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Created for each expand request and cancelled from the main thread by a cancel request or
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    static final String BROADCAST_PLAYLIST_EXPANDED = HANDLE_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    public Radio80080_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio80080_PlaylistManager");
    }
    
    /**
     * Volatile so that onDestroy on the main thread sees the status last set by the worker thread,
     * such as SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio80080_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        // An age of 0 makes loadPlaylist skip the staleness check, so this intent always loads
        // whatever file exists.
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Load the current playlist.
     * 
     * @param filename
     *          The name of the file to load the playlist from.
     * @param maxAgeMillisecs
     *          If the playlist is older that this number of milliseconds
     *          then it will not be loaded and the returned playlist will
     *          be NULL.
     *          0 means ignore the age.
     *          You should pass in 0 to force a refresh regardless of age.
     * @return The loaded playlist or NULL if there isn't a file, if the
     *          file is too old or if loading failed or was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // The loader is kept in the field rather than a local so that a cancel request can mark it
        // cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            PlaylistStatus error = PlaylistStatus.UNKNOWN;
            try
            {
                // The clock is read before the load, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A loader that was cancelled or failed without throwing returns null and leaves
                // the status the caller set, which is LOADING for an ACTION_LOAD request.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit, the status becomes STALE and null is
                    // returned. A timestamp later than now gives a negative age and is treated as
                    // stale too.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                error = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            finally
            {
                // UNKNOWN serves as the "no exception" marker, so the finally block changes the
                // status only when one of the catches ran.
                if (error != PlaylistStatus.UNKNOWN)
                {
                    setStatus(error);
                }
            }
        }

        return playlist;
    }
    
    /**
     * Reads the status that setStatus persisted, so any component can check progress without a
     * reference to the running service. UNKNOWN is returned if none was ever stored. The stored
     * string must be a PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Replaces the shared playlist for every later getCurrentPlaylist call, including the expand
     * and save handlers.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Updates both the in-memory field, which broadcastError and the not-loaded broadcast report,
     * and the persisted copy read by getStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus(PREFS_STATUS_KEY, newStatus);
    }
    
    private void storeStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously before it returns, so a getStatus call made
                // afterward from another component sees the new value. Its boolean result is
                // ignored.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends BROADCAST_ERROR carrying the current status field, so callers must call setStatus with
     * the error before calling this. The filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        /*
         * Notify error interested parties (if there are any listening via the
         * broadcast manager).
         */

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * True only while an expand request is being handled, according to the persisted status.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING also counts as loading, because an expand replaces the current playlist.
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = getStatus(context);
        // EXPANDING also counts as saving, because an expand request may end with a save.
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @param playlist
     *          The playlist to save the file for, null is valid here.
     * @param filename
     *          The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING
        // with the given filename.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is stored before the write starts, so onDestroy leaves the loader running
            // during a save.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                // SAVING is the "no error" marker here. It stays unchanged when save and
                // broadcastSaved complete, so the finally block then does nothing. If an
                // IOException is caught, it becomes ERROR_SAVING and an error is broadcast.
                PlaylistStatus error = PlaylistStatus.SAVING;

                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = PlaylistStatus.ERROR_SAVING;
                }
                finally
                {
                    if (error != PlaylistStatus.SAVING)
                    {
                        setStatus(error);
                        broadcastError(filename, null);
                    }
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }//savePlaylist
    
    /**
     * Notify saved interested parties (if there are any listening via the
     * broadcast manager).
     */
    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        // Only the filename is sent; receivers get the playlist itself through getCurrentPlaylist.
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);

        /*
         * Send the broadcast.
         */
        broadcastManager.sendBroadcast(broadcast);
    }
    
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = HANDLE_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager is obtained here, before any intent is handled, because every
        // handler and the broadcast helpers send through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, which is why
     * cancellation is done here and not in the queued handler.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Three separate flags are set because load checks the service flag and the loader
                // state, while expand checks the service flag and the expander.
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // stopSelf lets the service be destroyed once the queue drains, and onDestroy then
                // cancels any remaining loader or expander work.
                stopSelf();
            }
        }

        // The super call still queues the intent, including a cancel intent, for onHandleIntent,
        // where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand
    
    @Override
    public void onDestroy()
    {
        /*
         * Cancel any running or pending work, except for a save in progress.
         */
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is marked cancelled only if it is running or pending; a loader that has
            // finished keeps its state.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, unlike the loader, which is spared
        // during a save.
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }//onDestroy
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Load flow: the status goes to LOADING, then either an error is broadcast for a
            // missing filename, or the file is loaded and a loaded, not-loaded or cancelled result
            // is broadcast.
            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // An intent without the age extra gets the one-day default; createLoadIntent
                // always sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_D);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading, so a cancel that arrives during the
                    // load discards the result, even a loaded playlist, and reports
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            /*
                             * Notify load interested parties.
                             */

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            /*
                             * Send the broadcast.
                             */
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            /*
                             * Notify interested parties that nothing was loaded.
                             */
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist current = getCurrentPlaylist();

                if (current != null)
                {
                    String playlistId = current.id;
                    // Each resource id extra defaults to 0, so each of the four extras must be
                    // supplied with a valid string-array id for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(
                            INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mediaTypesResId = intent.getIntExtra(
                            INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // A missing filename is not "", so save can still be true; savePlaylist then
                    // reports ERROR_SAVING for the null filename.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes the current playlist's id and title, so the
                            // expanded playlist's id, sent in the broadcast, is expected to follow
                            // the current one.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null)
                            {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] mediaTypes = resources
                                        .getStringArray(mediaTypesResId);

                                playlist = playlistExpander.expand(files, titles,
                                        descriptions, mediaTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result is looked at, so a cancel during
                    // expansion discards even a built playlist.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the previous playlist, because setCurrentPlaylist
                        // below has not replaced it yet.
                        AudioService.onPlaylistExpanded(current);

                        if (playlist != null)
                        {
                            /*
                             * Notify expand interested parties.
                             */
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast is sent, as in
                            // the load flow, so receivers read the expanded version.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            /*
                             * Send the broadcast.
                             */
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save)
                        {
                            // The save runs on the same worker thread before the next queued
                            // intent, setting SAVING and then SAVED or ERROR_SAVING after
                            // EXPANDED.
                            savePlaylist(playlist, filename);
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
            else if (ACTION_SAVE.equals(action))
            {
                // Save flow: it writes the shared current playlist, which is null if nothing has
                // been loaded or expanded yet; savePlaylist then reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation has already been applied in onStartCommand; this queued copy needs
                // no further work.
                ;
            }
        }

    }//onHandleIntent
    
}
