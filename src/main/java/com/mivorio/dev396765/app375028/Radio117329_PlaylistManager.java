/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the most recent playlist in a static shared reference and reports each outcome as a
 * local broadcast. Every step sets a status that is held in a volatile field and also written to
 * private shared preferences, so other components can query it through getStatus and the is…
 * helpers without binding to the service. A cancel request is acted on in onStartCommand on the
 * main thread, so it can cancel the running loader or expander while onHandleIntent is still busy.
 * Expanding works on the playlist left by an earlier load and can chain into saving the expanded
 * result.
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

public class Radio117329_PlaylistManager extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev396765.app375028.Radio117329.PlaylistManager.";
    /**
     * Preferences file that saveStatus writes and getStatus reads; both must use this same name
     * for status queries to work.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app375028.Radio117329.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTIONPREFIX = "com.mivorio.dev396765.app375028.Radio117329.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTIONPREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTIONPREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTIONPREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTIONPREFIX + "CANCEL";

    private static final String EXTRAPREFIX = "com.mivorio.dev396765.app375028.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRAPREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRAPREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRAPREFIX + "FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRAPREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Maximum playlist age for a load. A missing extra falls back to one day, and a value of 0
     * turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAPREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev396765.app375028.Radio117329.PlaylistManager.broadcast.";
    /**
     * Actions for broadcasts sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Volatile because the worker thread writes it while main-thread callbacks such as onDestroy
     * and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so any later load or expand queued on the
     * same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the current load or save. loadPlaylist and savePlaylist each replace
     * it, and onStartCommand and onDestroy reach it here to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Shared reference to the current playlist
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Only enum names are ever written by
     * saveStatus, so valueOf gets a valid name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREF_STATUS))
        {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Sets the maximum age to 0, so the age check in loadPlaylist, which needs a value above 0, is
     * skipped and a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio117329_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    public Radio117329_PlaylistManager()
    {
        super("Radio117329_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained here so it is ready before the first intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running load is cancelled unless the status is SAVING, so a save in
        // progress is allowed to finish. An unfinished expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null
            && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while the
        // worker is mid-task. The cancel intent is still passed to super and queued, and
        // onHandleIntent then does nothing with it.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Stops the service, which also runs onDestroy and its cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            Playlist loadedPlaylist;

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so observers see the request
                // as soon as the worker takes it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns
                // null for every outcome except FRESH.
                loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

                // The expander check also counts an expansion cancelled earlier on this instance,
                // because that expander stays in the field.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published before the broadcast so receivers that call getSharedPlaylist
                        // see the new playlist.
                        sharedPlaylist = loadedPlaylist;

                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    }
                }
                else // Playlist couldn't be loaded
                {
                    // The status extra carries the reason set by loadPlaylist, for example STALE
                    // or NOT_FOUND, so receivers can tell why nothing was loaded.
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load or from setSharedPlaylist.
                // Without one the request ends as ERROR_EXPANDING.
                loadedPlaylist = sharedPlaylist;

                if (loadedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String loadedPlaylistId = loadedPlaylist.id;
                Playlist expandedPlaylist = null;

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename blocks saving here. A null filename gets through, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Kept in the field so a cancel request or onDestroy on the main thread
                        // can reach it while expand runs.
                        playlistExpander =
                                new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                        if (playlistExpander != null)
                        {
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] files = resources.getStringArray(filesResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the link, description and author so the expanded playlist
                            // keeps the loaded playlist's metadata.
                            playlistExpander.link = loadedPlaylist.link;
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.author = loadedPlaylist.author;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after expand returns because cancel() can be called from the main thread
                // while the expansion runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) // Cancelled
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Store a shared reference
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent intentPlaylistExpanded = new Intent();
                        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                        sharedPlaylist = expandedPlaylist;

                        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(intentPlaylistExpanded);
                    }

                    if (saveAfterExpanding)
                    {
                        // The save replaces the EXPANDED status with SAVING, and then with SAVED
                        // or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared. If that is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Loads the saved playlist and builds a Playlist from it only when the load finished and the
     * data is not too old. Otherwise it returns null, with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs)
    {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        if (playlistStore != null)
        {
            try
            {
                // The time is taken before the load so that time spent loading does not count
                // toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                {
                    // Cancelled or Failed, so do nothing
                }
                else
                {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // which is below the default of 86,400,000, so the playlist is FRESH. A
                    // timestamp later than now gives a negative age, which counts as stale when a
                    // maximum is set.
                    long ageMillisecs = nowMillisecs - playlistStore.timestamp;

                    if (maxPlaylistAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxPlaylistAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loadedPlaylist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Store a shared reference
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Success returns early after broadcasting SAVED. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with a saver. Because the status is SAVING, onDestroy
            // leaves it running.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null)
            {
                return;
            }

            try
            {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field used by broadcasts and the persisted value used by getStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intentPlaylistSaved);
    }

    /**
     * Attaches the status that was set just before this call. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intentErrorLoading = new Intent();
        intentErrorLoading.setAction(BROADCAST_ERROR);
        intentErrorLoading.addCategory(Intent.CATEGORY_DEFAULT);
        intentErrorLoading.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intentErrorLoading.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intentErrorLoading.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intentErrorLoading);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes the value before returning, which is acceptable here because
                // setStatus is called only from the worker thread.
                editor.commit();
            }
        }
    }
}
