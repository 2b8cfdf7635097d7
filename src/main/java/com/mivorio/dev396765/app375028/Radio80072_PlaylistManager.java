/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, keeping its progress in a volatile status field that is mirrored into shared
 * preferences, and reporting each outcome as a local broadcast. Load reads a file through a
 * Playlist.PlaylistLoader and checks the playlist's age. A good result becomes the static current
 * playlist. Expand builds a new playlist from four string-array resources plus the current
 * playlist's metadata through a Playlist.PlaylistExpander, and can then save it. Save writes the
 * current playlist to a file. Cancel intents are acted on in onStartCommand on the main thread, so
 * they can flag a loader or expander that a queued job is still running.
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
 * Background service that loads, expands and saves the current playlist.
 *
 * Every status change is stored in shared preferences so that other
 * components can query it, and results are reported as local broadcasts.
 */
public class Radio80072_PlaylistManager extends IntentService {
    /**
     * Each action and broadcast name is the shared prefix plus a suffix, so actionLoad ends in
     * "PlaylistManager.action.LOAD"; senders and receivers must use these full strings.
     */
    static final String actionLoad = getPrefix() + "action.LOAD"; // load a playlist from a file
    static final String actionExpand = getPrefix() + "action.EXPAND"; // expand a playlist in memory
    static final String actionSave = getPrefix() + "action.SAVE"; // save a playlist to a file
    static final String actionCancel = getPrefix() + "action.CANCEL"; // cancel loading/expanding
    public static final String broadcastLoaded = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String broadcastNotLoaded = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String broadcastExpanded = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String broadcastSaved = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String notifyErrorIntentAction = getPrefix() + "broadcast.ERROR";
    /**
     * Extra keys are plain literals rather than built from getPrefix(); the trailing note on each
     * says whether it travels on an incoming action, an outgoing broadcast, or both.
     */
    private static final String extraFilename = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME"; // for action and broadcast
    private static final String extraPlaylistId = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID"; // for broadcast
    private static final String extraStatus = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";  // for broadcast
    private static final String extraFilesResId = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID"; // for action
    private static final String extraTitlesResId = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID"; // for action
    private static final String extraDescriptionsResId = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // for action
    private static final String extraTrackTypesResId = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // for action
    private static final String extraSaveAfterExpanding = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // for action
    private static final String extraMaxAgeMillisecs = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS"; // for action

    public static String getPrefix() {
        return "com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.";
    }

    /**
     * The same preferences file is written by setStatus in the running service and read by the
     * static getStatus, under keyStatus, as a PlaylistStatus name.
     */
    private static final String preferenceName = "com.mivorio.dev396765.app375028.Radio80072.PlaylistManager";
    private static final String keyStatus = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long; it
     * applies only to load intents that carry no max-age extra.
     */
    private static final long defaultMaxAgeMillisecs = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances; it is set when a load or expand broadcast succeeds
     * and is read as the input for expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The flag indicates that the loading or expanding should be cancelled
     */
    private volatile boolean cancelled;

    /**
     * The status of the playlist manager
     * This is the state used for the start of load or expanding and is
     * the final state after the load or expand processing is complete
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // short hand constructor for the load intent

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist (maxAgeMillis <= 0 accepts
        // any timestamp), so files loaded through this factory are never reported as STALE.
        Intent intent = new Intent(actionLoad, null, context, Radio80072_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio80072_PlaylistManager() {
        super("Radio80072_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper dereferences broadcastManager, so it must be set here before the
        // first intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loader holds the playlist being written, so it is left alone; any
        // expander still pending or running is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a job already running sees
        // the flag at once. The cancelled field stays set for the rest of this instance, so any
        // later load or expand it handles ends as cancelled.
        if (intent != null && actionCancel.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to super and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // LOADING is stored before the file is read, so isLoading reports true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                final long maxAge = intent.getLongExtra(extraMaxAgeMillisecs, defaultMaxAgeMillisecs);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A job counts as cancelled through any of three sources, including an
                    // expander left over from an earlier expand in this same instance.
                    final boolean dontBroadcast = cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (!dontBroadcast) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            // A null playlist leaves status as STALE, NOT_FOUND or ERROR_LOADING,
                            // or still LOADING if the loader failed; the broadcast carries that
                            // name.
                            broadcastNotLoaded(filename);
                        }
                    } else { // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Radio80072_PlaylistManager.currentPlaylist;
                // Expand works only from a playlist that an earlier load or expand stored; without
                // one it fails at once.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                boolean dontBroadcast = false;
                Playlist playlist = null;
                final String filename;
                boolean saveAfterExpanding = false;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                }
                // Each id defaults to 0 when absent; all four must name string-array resources for
                // the expansion below to run.
                final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                filename = intent.getStringExtra(extraFilename);
                // An empty filename forces saving off. A null one leaves the flag as sent, and
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the loaded one's id, title, description, image,
                        // author and category; only the tracks come from the four arrays.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expander can be cancelled from onStartCommand or onDestroy while expand()
                // runs, which is checked only after it returns.
                if (expander != null && expander.isCancelled()) {
                    dontBroadcast = true;
                }

                if (dontBroadcast) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the playlist expand started from, while
                    // broadcastExpanded makes the newly built one current.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    broadcastExpanded(playlist);
                    // The save runs on the same worker thread after the broadcast, moving status
                    // from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(Radio80072_PlaylistManager.currentPlaylist, intent.getStringExtra(extraFilename));
            } else if (actionCancel.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded without cancel or failure and is fresh enough.
     * For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds the
     * limit, so status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age, which is also STALE unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is captured before the read, so the duration of the read does not add to
                // the computed age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load sets no status here, leaving LOADING, and returns
                // null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMillis = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException, or it
                // would be unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means onDestroy's SAVING check guards this loader rather
            // than one from a previous load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED); // preserve final state
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Invalid input and a failed write both reach this point; a successful save has already
        // returned above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Radio80072_PlaylistManager.broadcastLoaded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so receivers that call
            // getCurrentPlaylist see it.
            setCurrentPlaylist(playlist);
            intent.putExtra(extraFilename, filename);
            intent.putExtra(extraPlaylistId, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Radio80072_PlaylistManager.broadcastNotLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(extraStatus, status.name());
        intent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Radio80072_PlaylistManager.broadcastExpanded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(extraPlaylistId, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Radio80072_PlaylistManager.broadcastSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Radio80072_PlaylistManager.notifyErrorIntentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error broadcasts always carry the status; the filename and playlist id are added only
        // when known.
        intent.putExtra(extraStatus, status.name());
        if (filename != null) {
            intent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored value are updated together, so the in-process status and what
        // getStatus reads agree.
        status = newStatus;
        storeStatus(keyStatus, status);
    }

    private void storeStatus(String key, PlaylistStatus status1) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(preferenceName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status1.name());
                // commit() writes synchronously, so another component calling getStatus after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gets the stored status of the playlist manager for the context passed
     *
     * @param contextWrapper the context
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status1 = PlaylistStatus.UNKNOWN;
        final String preferenceName = Radio80072_PlaylistManager.preferenceName;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(preferenceName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(keyStatus)) {
                String statusString = sharedPreferences.getString(keyStatus, PlaylistStatus.UNKNOWN.name());
                status1 = PlaylistStatus.valueOf(statusString);
            }
        }
        return status1;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio80072_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio80072_PlaylistManager.getStatus(contextWrapper);
        // Expanding also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Radio80072_PlaylistManager.getStatus(contextWrapper);
        // Expanding counts as saving too, since an expand may end by writing its result to a file.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
