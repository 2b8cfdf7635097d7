/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a LocalBroadcastManager broadcast. Every step records a
 * PlaylistStatus through setStatus, both in a volatile field and in private SharedPreferences, so
 * other components can query progress with readStatus and the isLoading-style helpers. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand and save then read, so a
 * load has to succeed before either has anything to work on. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander that
 * onHandleIntent checks afterward.
 */
package com.mivorio.dev396765.app375028;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app375028.Playlist.PlaylistExpander;
import com.mivorio.dev396765.app375028.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/> This class loads, expands and saves playlists. It runs in a thread separate to the UI thread.
 */
public class Radio87345_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds the last status, so callers can read it through a plain
     * ContextWrapper without binding to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Radio87345.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app375028.PlaylistManager.extra.";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it outlives a single service instance. A successful load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel the work in progress from the
     * main thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string is turned back into the
     * enum constant with the same name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String s = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING also counts as loading, so this returns true during both phases.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus pls = readStatus(ctx);
        return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus pls = readStatus(ctx);
        return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
    }

    /**
     * Passing 0 as the max age overrides the one-day default in onHandleIntent, so a stored copy
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio87345_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check
        return intent;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, and nothing is written. Otherwise the status goes SAVING, then SAVED with a saved
     * broadcast, or ERROR_SAVING if the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null, leaving the status unchanged, when the loader ends cancelled or failed. Age is
     * the time taken before loading minus the loader's timestamp. For example, with a max age of
     * 86400000 and a timestamp 90000000 ms old, the status becomes STALE and null is returned. A
     * timestamp in the future, which gives a negative age, is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            long timeNowMilliSecs = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long ageMilliSecs = timeNowMilliSecs - playlistLoader.timestamp;
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so the stored status is on disk before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        putStatus(PREFS_KEY_STATUS, stat);
    }

    /**
     * Sends the current status name, so setStatus has to be called first for receivers to see the
     * reason for the failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Radio87345_PlaylistManager() {
        super("Radio87345_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading of any sources if they haven't finished loading them
        // only do this if we are not saving a source
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status is, unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
            // don't set status to cancelled expaning here!
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is set before the source is checked, so each failure path below overwrites
            // it.
            setStatus(PlaylistStatus.LOADING);
            String source = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the max age is 86400000 ms (24 × 60 × 60 × 1000, one day).
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (source == null || "".equals(source)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(source, null);
                return;
            }

            Playlist playlist = loadPlaylist(source, maxAgeMilliSecs);
            // Cancellation is checked before the result, so a playlist that finished loading just
            // before a cancel is dropped and CANCELLED_LOADING is reported.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(source, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers can fetch the
                    // playlist with getCurrentPlaylist.
                    currentPlaylist = playlist;
                    outIntent.putExtra(EXTRA_FILENAME, source);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }
            } else {
                // The status extra tells receivers why no playlist came back, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra(EXTRA_STATUS, status.name());
                outIntent.putExtra(EXTRA_FILENAME, source);
                broadcastManager.sendBroadcast(outIntent);
            }


        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;

            Resources resources = null;
            // Callers must supply all four array resource IDs, because 0 is never a valid resource
            // ID.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string check, so saving depends only on the boolean
            // extra, and savePlaylist then rejects the null name with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that arrived before expansion started ends the request without building
            // anything.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null && (resources = getResources()) != null) {

                // Build the arrays by looking up values in the parameterized string array resources
                playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    String[] filesArray = resources.getStringArray(filesResId);
                    String[] titlesArray = resources.getStringArray(titlesResId);
                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                    // The playlist-level metadata is copied from the current playlist, while the
                    // tracks come from the four resource arrays.
                    playlistExpander.description = playlist.description;
                    playlistExpander.album = playlist.album;
                    playlistExpander.artist = playlist.artist;
                    playlistExpander.imageUrl = playlist.imageUrl;

                    expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }
            }
            // A cancelled expander wins over any result, so a playlist built during cancellation
            // is discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);	// Note: uses the playlist as it was before expanding

                if (expandedPlaylist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces currentPlaylist before the broadcast, so
                    // receivers read the new one.
                    currentPlaylist = expandedPlaylist;
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }

                // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_PLAYLIST_SAVE.equals(action)) {

            // Saves whatever currentPlaylist holds, and a null playlist ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, saveFilename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel reaches the loader or expander
     * while another intent is still being handled on the worker thread. The cancelled flag stays
     * set for the rest of this instance. The cancel intent is still passed to super and queued,
     * where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
