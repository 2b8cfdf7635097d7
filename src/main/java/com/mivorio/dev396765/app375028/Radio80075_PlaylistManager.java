/*
 * Loads a playlist from a file, expands the current playlist with stream, title, description and
 * track-type string arrays from resources, and saves it, reporting each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving can query it
 * from any context. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read and other classes reach through getCurrentPlaylist and setCurrentPlaylist. Cancel intents
 * are caught in onStartCommand, which sets flags and cancels the loader or expander that
 * onHandleIntent checks on its worker thread.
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

public class Radio80075_PlaylistManager extends IntentService
{
    /**
     * Actions are matched with equals in onHandleIntent and onStartCommand; createLoadIntent
     * writes the LOAD action and its extra keys as literals, so a change to one of these constants
     * must be repeated there.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts go out through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys are package-visible so other classes in the package can fill intents for this
     * service and read the broadcasts.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Serves as the SharedPreferences file name and as the base of getActionPrefix; every action
     * and broadcast string begins with it.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev396765.app375028.Radio80075.PlaylistManager";
    private static final String PM_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it,
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel the loader while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value persisted by setStatus; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio80075_PlaylistManager()
    {
        super("Radio80075_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, because that check only
     * runs when maxAgeMillis is above 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Radio80075_PlaylistManager.class);
        intent.setAction("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, the file is stale, missing or
     * unreadable; on cancel or failure the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;

        Playlist result = null;

        try
        {
            // Taken before the load, so the age is measured from the start of the request rather
            // than its end.
            long startTimestamp = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed())
                return null;

            long fileTimestamp = loader.timestamp;
            // Example: start 10,000,000 and file 9,000,000 give age 1,000,000, accepted with a max
            // of 86,400,000; a file timestamp later than the start gives a negative age and counts
            // as stale.
            long age = startTimestamp - fileTimestamp;

            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The playlist is built only after the freshness check passes, and AudioService hears
            // of it before onHandleIntent broadcasts.
            result = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException ex)
        {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the value persisted by storeStatus, so it reflects the last setStatus of any instance
     * even after the service has stopped; with no stored key it returns UNKNOWN, and enum valueOf
     * throws IllegalArgumentException on a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, 0);

        if (settings == null)
            return result;

        if (!settings.contains(PM_STATUS))
            return result;

        return PlaylistStatus.valueOf(settings.getString(PM_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The prefix matches every action and broadcast string above, but not the extra keys, which
     * are built differently.
     */
    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER + ".";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE acts on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * An empty or null filename or null playlist ends with ERROR_SAVING and an error broadcast;
     * otherwise status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a cancel in onStartCommand would now reach this saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
    }

    /**
     * The field is set before storing, so a broadcast sent right after carries the new status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(PM_STATUS, status);
    }

    private void sendSavedBroadcast(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, 0);
        if (settings == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;

        editor.putString(key, status.name());
        // commit writes synchronously on the calling thread, so readStatus sees the value as soon
        // as setStatus returns.
        editor.commit();
    }

    /**
     * Sends the current status field, so callers must call setStatus first; filename and playlist
     * id are added only when not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status rather than the field, so they work without a
     * reference to the service.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        // consider loading and expanding the same
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        // consider saving and expanding the same
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set here because every send in this class uses it and none can happen before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // can't disturb a save in progress
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is cancelled by setting its state directly; the expander has its own
            // cancel method.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // everything happens on this worker thread, so data is consistent

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            long maxAgeMillis = intent.getLongExtra(Radio80075_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancel that arrives after the load finished still discards the playlist, since the
            // cancelled flag is checked too.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // loader reported failure.
            if (playlist == null)
            {
                // Broadcast that the playlist was not loaded.
                Intent broadcast = new Intent();
                broadcast.setAction(Radio80075_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_STATUS, status.name());
                broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (playlist != null)
            {
                // Broadcast that the playlist has been loaded.
                Intent broadcast = new Intent();
                broadcast.setAction(Radio80075_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers calling getCurrentPlaylist already see
                // the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_FILENAME, filename);
                broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (Radio80075_PlaylistManager.ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist original = currentPlaylist;

            if (original == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            String playlistId = original.id;
            // Each id defaults to 0 when absent, and getStringArray throws
            // Resources.NotFoundException for an id that names no array, so all four extras must
            // be supplied.
            int filesResId = intent.getIntExtra(Radio80075_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Radio80075_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Radio80075_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Radio80075_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Radio80075_PlaylistManager.EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(Radio80075_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            else if (original != null)
            {
                Resources resources = getResources();

                if (resources != null)
                {
                    // The expander takes id and title here; the other metadata is copied from the
                    // original below.
                    expander = new Playlist.PlaylistExpander(original.id, original.title);

                    if (expander != null)
                    {
                        String[] streams = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = original.description;
                        expander.link = original.link;
                        expander.author = original.author;
                        expander.imageUrl = original.imageUrl;
                        playlist = expander.expand(streams, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a cancel from onStartCommand or onDestroy that arrived while expanding.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is handed the original playlist, before currentPlaylist is replaced
                // by the expanded one.
                AudioService.onPlaylistExpanded(original);

                if (playlist != null)
                {
                    // Broadcast that the playlist has been expanded.
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio80075_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(Radio80075_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Saving comes after the expanded broadcast, so receivers see EXPANDED before a
                // SAVED or error broadcast.
                if (save)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again and gives ERROR_SAVING when no playlist is current.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(Radio80075_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy; the intent is then queued anyway and reaches onHandleIntent, where CANCEL does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // catch the cancel action
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is never cleared, so any LOAD or EXPAND this instance handles later
                // ends as cancelled.
                this.cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which cancels the loader and expander again unless
                // a save is running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
