package com.mivorio.dev396765.app375028;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles requests to manage audio playlists in the background without blocking the application's
 * main UI thread.
 * <p/>
 * Results from requests are returned to callers by broadcasting various Intents depending on
 * the type of result. Please see below for documentation of the Intents produced by this service.
 */
public class Radio68131_PlaylistManager extends IntentService {

    /**
     * Key of the preference file that holds the last status; unlike getPrefsName() it has no
     * trailing dot, so the two names point at different files.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager";

    /** Broadcast action: Notification generated when a playlist has been loaded. */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast action: Notification generated when a playlist has been expanded. */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action: Notification generated when a playlist could not be loaded. */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action: Notification generated when a playlist has been saved. */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast action: Notification generated when a request cannot be fulfilled. */
    private static final String ACTION_BROADCAST_ERROR =
        "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.ERROR";

    /** Action: Load a playlist. */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.action.LOAD";

    /** Action: Expand the current contracted playlist. */
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.action.EXPAND";

    /** Action: Save the current expanded playlist. */
    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.action.SAVE";

    /** Action: Cancels any existing playlist operations. */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.action.CANCEL";

    /** Extra: maximum age in milliseconds of a saved playlist. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The status of the requested operation. */
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";

    /** Extra: file from which to load or to which to save playlists. */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra: id of the resource containing track file references. */
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";

    /** Extra: id of the resource containing track titles. */
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra: id of the resource containing track descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra: id of the resource containing track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Flag to indicate if a playlist should be saved after it has been expanded. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Delivers result broadcasts only inside this process; created in onCreate(), so no broadcast
     * may be sent before that.
     */
    private LocalBroadcastManager broadcastManager;

    /** Playlist loader currently in use. May be <code>null</code>. */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Playlist builder currently in use. May be <code>null</code>. */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /** The last requested playlist. May be <code>null</code>. */
    private static Playlist currentPlaylist;

    /**
     * The current status of playlist management operations.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Flag to indicate when an operation should be cancelled. */
    private volatile boolean cancelled;

    /**
     * Used when a load request carries no max-age extra; createLoadIntent() always sends 0, which
     * disables the age check.
     */
    private static final long DEFAULT_MAX_AGE = AlarmManager.INTERVAL_DAY;

    public Radio68131_PlaylistManager() {
        super("Radio68131_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread one request at a time; CANCEL is acted on earlier in
     * onStartCommand() so it can interrupt a request already running here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE);

                // An empty or missing filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist =
                        loadPlaylist(filename, maxAgeInMilliseconds);
                // Cancellation is checked before the result, so a playlist loaded while a CANCEL
                // arrived is dropped and never becomes current.
                final boolean wasCancelled = cancelled;
                final boolean workCancelled =
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled());
                if (wasCancelled || workCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Covers NOT_FOUND, STALE and ERROR_LOADING; the broadcast carries the status
                    // set inside loadPlaylist().
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Expansion works from the static current playlist, so a LOAD must have succeeded,
                // or setCurrentPlaylist() been called, beforehand.
                final Playlist contracted = currentPlaylist;
                if (contracted == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = contracted.id;

                // A missing id extra becomes 0, and getStringArray(0) is expected to throw rather
                // than return an empty array.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tttResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save only when the caller asked for it and the filename is not empty; a null
                // filename still passes here, and savePlaylist() then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL request was received before this expansion started.
                if (cancelled)  {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else {
                    // Expand the playlist
                    final Resources r = getResources();
                    if (r != null) {
                        // Store the builder in the field before the long work so onStartCommand()
                        // and onDestroy() can cancel it mid-run.
                        playlistBuilder = new Playlist.PlaylistExpander(contracted.id, contracted.title);
                        if (playlistBuilder != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descResId);
                            final String[] trackTypes = r.getStringArray(tttResId);
                            // Carry playback settings over from the contracted playlist so the
                            // expanded one behaves the same.
                            playlistBuilder.shuffleMode = contracted.shuffleMode;
                            playlistBuilder.repeatMode = contracted.repeatMode;
                            playlistBuilder.imageUrl = contracted.imageUrl;
                            result =
                                playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The expansion was cancelled while it was running.
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the contracted playlist, while the expanded one
                    // becomes current in broadcastPlaylistExpanded().
                    AudioService.onPlaylistExpanded(contracted);
                    broadcastPlaylistExpanded(result);
                    if (saveAfter) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at this moment; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as a request arrives, before queued requests, which is why
     * cancellation happens here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Sets flags that the running work polls; the work is not interrupted directly.
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued so that onHandleIntent() sees it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so a partly written file is not abandoned on teardown.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio68131_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Has a trailing dot and differs from PREFS_NAME, so it does not name the status file.
     */
    public static String getPrefsName() {
        return "com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio68131_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age limit, so a playlist of any age is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Making the playlist current before sending means receivers can read it through
            // getCurrentPlaylist().
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The second argument goes into the PLAYLIST_ID extra; callers pass the playlist id.
     */
    private void broadcastError(String filename, String playlistName) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistName != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the stored status, so it works from other components without binding to the service.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus currentStatus = readStatus(c);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus currentStatus = readStatus(c);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the playlist saved under <em>filename</em>.
     *
     * @param filename the filename from which to load the playlist
     * @param maxAgeInMilliseconds maximum age in milliseconds of the saved playlist; 0 or less means no limit
     * @return The loaded playlist, or <code>null</code> if it is missing, too old or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, a start of 10000 and timestamp of 4000 give an age of 6000
                    // ms. A negative age means the file time lies in the future, which is also
                    // treated as stale.
                    final long ageInMillis = startTime - playlistLoader.timestamp;
                    if (maxAgeInMilliseconds > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMilliseconds)) {
                        // Older than the maximum age specified
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // FRESH is set only after the age check passes; a cancelled or failed load
                    // leaves the earlier LOADING status in place.
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the playlist to the AudioService.
                    AudioService.onPlaylistLoaded(playlist);

                }
            } catch (FileNotFoundException unused) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws if the stored name no longer matches any constant.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later onDestroy() sees this saver, which the SAVING
            // status protects from cancellation.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the status of requests to manage playlists, i.e., load, expand and save operations.
     * @param s the status of the last operation applied to playlists.
     */
    private void setStatus(PlaylistStatus s) {
        // Kept both in memory for the broadcasts and in preferences for readStatus() callers in
        // other components.
        status = s;
        storeStatus("STATUS", s);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, value.name());
                // Written synchronously with commit() so readStatus() sees the value as soon as
                // this returns.
                spe.commit();
            }
        }
    }

}
