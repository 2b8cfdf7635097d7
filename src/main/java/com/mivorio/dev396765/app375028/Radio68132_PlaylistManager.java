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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio68132_PlaylistManager extends IntentService {

    /**
     * Action names share the prefix returned by getActionPrefix(), so callers can match them by
     * prefix; keep the two in step.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLISTLOADED = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLISTNOTLOADED = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLISTEXPANDED = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLISTSAVED = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    private static final String ACTION_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String ACTION_EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ACTION_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ACTION_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance; it is read by getLoadedPlaylist() and
     * replaced by load and expand results.
     */
    private static Playlist loadedPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Create an Intent to load a playlist given a filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio68132_PlaylistManager.ACTION_LOAD, null, context, Radio68132_PlaylistManager.class);
        intent.putExtra(ACTION_EXTRA_FILENAME, filename);
        // A max age of 0 means any stored copy is accepted, unlike the one-day default used when
        // the extra is absent.
        intent.putExtra(ACTION_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist
     *
     * @param filename The filename of the playlist
     * @param maxAgeMillis The maximum age of the stored playlist (0 or less for any age)
     * @return The playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Create the Loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began, not from when the file finished reading.
                long t = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled() && !loader.hasFailed())) {
                    // Example: a timestamp 2 hours old with maxAgeMillis of 86,400,000 (one day)
                    // gives an age of 7,200,000, which is accepted. A negative age, from a
                    // timestamp in the future, is rejected unless maxAgeMillis is 0 or less.
                    long age = t - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.createPlaylist(this);
                        setStatus(com.mivorio.dev396765.app375028.PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale copy leaves the result null, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with the STALE status.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND and not as an error, so the caller can
                // tell the two apart in the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Set the loaded Playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save the playlist to a file
     *
     * @param playlist The playlist
     * @param filename The filename of the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean ok = false;
        // A null or empty filename or a missing playlist falls through to the ERROR_SAVING path
        // below without touching any file.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(com.mivorio.dev396765.app375028.PlaylistStatus.SAVING);
            // Saving reuses the loader field, so onDestroy must check for SAVING to avoid
            // cancelling a save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(com.mivorio.dev396765.app375028.PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!ok) {
            setStatus(com.mivorio.dev396765.app375028.PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status of the PlaylistManager
     */
    private void setStatus(PlaylistStatus status) {
        // The status is held in memory and also persisted, so the static getStatus() can read it
        // from another component.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcast that a playlist has been saved
     */
    private void broadcastPlaylistSaved(String filename) {
        // A broadcast intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLISTSAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ACTION_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the status to the shared preferences
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Get the shared preferences for this app
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            // Get an editor so we can update the shared preferences
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Set the status
                editor.putString(key, status.name());
                // Save the preference
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error message
     */
    private void broadcastError(String filename, String playlistId) {
        // A broadcast intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with each error, so the receiver can see which stage failed.
        intent.putExtra(ACTION_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(ACTION_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(ACTION_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Expand the playlist
     *
     * @param resources     The Resources
     * @param originalPlaylist The playlist to expand
     * @param filesResId    The Resource Id of the String array of file names
     * @param titlesResId   The Resource Id of the String array of titles
     * @param descriptionsResId The Resource Id of the String array of descriptions
     * @param trackTypesResId The Resource Id of the String array of track types
     * @return The expanded playlist (may be null, e.g. if there is an error)
     */
    private Playlist expandPlaylist(Resources resources, Playlist originalPlaylist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        // Create the PlaylistExpander
        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
        if (expander != null) {
            // Get the array of file names
            String[] files = resources.getStringArray(filesResId);
            // Get the array of titles
            String[] titles = resources.getStringArray(titlesResId);
            // Get the array of descriptions
            String[] descriptions = resources.getStringArray(descriptionsResId);
            // Get the array of track types
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Copy the playlist's settings to the expander
            Playlist.PlaylistExpander playlistExpander = expander;
            playlistExpander.album = originalPlaylist.album;
            playlistExpander.artist = originalPlaylist.artist;
            playlistExpander.imageUrl = originalPlaylist.imageUrl;
            // Expand the playlist
            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        }

        return expandedPlaylist;
    }

    /**
     * Get the status of the PlaylistManager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the shared preferences for this app
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Without a stored status, UNKNOWN is returned. valueOf throws if the stored name is not a
        // PlaylistStatus constant.
        if ((settings != null) && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get the prefix of the action names
     *
     * @return The action prefix
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.";
    }

    /**
     * @return The loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Return true if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as loading, so callers waiting for a playlist also wait while it is
        // expanded.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Return true if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Radio68132_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio68132_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running loader or expander
        if ((status != com.mivorio.dev396765.app375028.PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = com.mivorio.dev396765.app375028.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
                // Get the maximum age of any cached copy of the playlist
                long maxAge = intent.getLongExtra(ACTION_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Check if the operation was cancelled or if the loading was interrupted
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the loaded playlist
                            // A broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLISTLOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before broadcasting, so receivers that
                            // call getLoadedPlaylist() see the new one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(ACTION_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLISTNOTLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(ACTION_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the loadedPlaylist
                final Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    // Get the IDs of the String arrays containing the file names, titles, descriptions
                    // and track types
                    final int filesResId = intent.getIntExtra(ACTION_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(ACTION_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(ACTION_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(ACTION_EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Get the filename to which the playlist will be saved
                    final String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
                    // Get the flag indicating whether the playlist will be automatically saved
                    boolean autoSave = (!"".equals(filename) && intent.getBooleanExtra(ACTION_EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Check if the operation was cancelled
                    Playlist expandedPlaylist;
                    // The flag is checked before expanding, so work queued after a cancel is
                    // skipped.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        // Expand the playlist
                        // Get the Resources
                        final Resources resources = (originalPlaylist != null) ? getResources() : null;
                        expandedPlaylist = ((resources != null) ? expandPlaylist(resources, originalPlaylist, filesResId, titlesResId,
                                                                descriptionsResId, trackTypesResId) : null);
                    }

                    // Check if the operation was cancelled
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast the expanded playlist
                            // A broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLISTEXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers read the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(ACTION_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so listeners get the playlist
                        // before the file write finishes.
                        if (autoSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Get the loadedPlaylist
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If an action is cancel then set the cancelled flag
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel is handled here on the main thread because onHandleIntent only runs queued
            // intents one at a time, after the current one. The cancelled flag is never reset for
            // this service instance.
            cancelled = true;
            // Cancel the playlist loader
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel the playlist expander
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() leads to onDestroy, which cancels any loader or expander still running,
            // unless a save is in progress.
            stopSelf();
        }
        // The super call still queues the cancel intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
