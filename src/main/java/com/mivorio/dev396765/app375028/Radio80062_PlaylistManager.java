/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. LOAD reads a file through a PlaylistLoader and rejects it if it is
 * older than the requested age. EXPAND builds a larger playlist from four string-array resources
 * and can save it straight after. SAVE writes the current playlist. Every status change is written
 * to SharedPreferences, so static helpers can read it from other components. The static
 * currentPlaylist is the result that load and expand pass on to later requests. A CANCEL intent is
 * caught in onStartCommand so that it can stop work already running.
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

public class Radio80062_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent;
     * volatile makes the write visible across those threads.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader in use, kept as a field so onStartCommand and onDestroy can mark it cancelled
     * while the worker thread is blocked inside it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives this service instance; each loaded or expanded result replaces it,
     * and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns null unless the file loads without failure or cancellation and passes the age check;
     * the status it leaves behind tells the caller which case happened.
     */
    private Playlist loadPlaylist(String filename, long ttlMillis) {
        Playlist loadedPlaylist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillis = nowMillis - playlistFile.timestamp;
                    // The age check runs only when ttlMillis is positive; 0 accepts any age. A
                    // timestamp in the future (negative age) also counts as stale. Example: ttl
                    // 86,400,000 and a file 25 hours old gives age 90,000,000, so the status is
                    // STALE and null is returned.
                    if (ttlMillis > 0 && (ageMillis < 0 || ageMillis > ttlMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success returns early; every other path,
     * including an IOException, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Passes a max age of 0, so a load started this way skips the staleness check instead of using
     * the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio80062_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The in-memory field serves this instance's broadcasts; the preference serves readStatus
     * callers that have no reference to the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(PREFS_KEY_STATUS, newStatus);
    }

    private void writeStatusPref(String key, PlaylistStatus newValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, newValue.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to the next step.
                prefsEditor.commit();
            }
        }
    }

    // Prefix shared by this service's actions and broadcasts.
    public static String getIntentPrefix() {
        return INTENT_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            savedStatus =
                    PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final String BROADCAST_ERROR = NAME + ".broadcast.ERROR";

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final String BROADCAST_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the stored status and not the field, so they work from any context, even
     * when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while status is SAVING, so a write already in progress is not
        // cut off when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status is set to LOADING before the filename is checked, so a missing or empty
            // filename goes LOADING, then ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit defaults to one day (86,400,000 ms, which fits
                // in an int).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist newPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                newPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the null result, because a cancelled load also
                // returns null and must be reported as CANCELLED_LOADING, not as not-loaded.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist == null) {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING, and also when the loader
                    // reported failure without throwing; in that last case status is still
                    // LOADING.
                    final String BROADCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (newPlaylist != null) {
                        final String BROADCAST_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever load or an earlier expand left in currentPlaylist;
                // with none, it ends at once with ERROR_EXPANDING.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = expandingPlaylist.id;
                // The four array ids default to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist. Callers must supply
                // all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist expandedPlaylist = null;
                // A null filename still passes this test because "".equals(null) is false.
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                // This catches a CANCEL that arrived before expansion began. A cancel during
                // expand is seen through the expander's own flag below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.id);
                    return;
                } else if (expandingPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Copies the source playlist's id, title and descriptive fields so the
                        // expanded playlist keeps them.
                        playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.title);
                        if (playlistExpander != null) {
                            String[] channelCodes = resources.getStringArray(filesResId);
                            String[] channelNames = resources.getStringArray(titlesResId);
                            String[] channelDescs = resources.getStringArray(descriptionsResId);
                            String[] channelTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.artist = expandingPlaylist.artist;
                            playlistExpander.description = expandingPlaylist.description;
                            playlistExpander.album = expandingPlaylist.album;
                            playlistExpander.imageUrl = expandingPlaylist.imageUrl;

                            expandedPlaylist = playlistExpander
                                    .expand(channelCodes, channelNames, channelDescs, channelTypes).build();
                        }
                    }
                }
                // Checked first, because a cancelled expander may still have returned a result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandingPlaylist);

                    if (expandedPlaylist != null) {
                        final String BROADCAST_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before broadcasting, as the load path does.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on the same worker thread after the expanded broadcast, so SAVED
                    // or ERROR_SAVING follows EXPANDED.
                    if (saveAfterExpanding) {
                        final String filename2 = intent.getStringExtra(EXTRA_FILENAME);

                        savePlaylist(expandedPlaylist, filename2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING with the given filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs queued intents one at a time, so a CANCEL waiting in the queue could
        // not stop current work. Here it is handled at once on the main thread instead.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed to super and queued; onHandleIntent then does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The actions, broadcasts and preference file use this prefix; the extras use their own
     * separate prefix.
     */
    private static final String NAME = "com.mivorio.dev396765.app375028.Radio80062.PlaylistManager";
    private static final String PREFS_NAME = NAME;
    private static final String INTENT_PREFIX = NAME + ".";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_LOAD = NAME + ".action.LOAD";
    private static final String ACTION_CANCEL = NAME + ".action.CANCEL";
    private static final String ACTION_SAVE = NAME + ".action.SAVE";
    private static final String ACTION_EXPAND = NAME + ".action.EXPAND";
    private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * The string passed to super names the worker thread.
     */
    public Radio80062_PlaylistManager() {
        super("Radio80062_PlaylistManager");
    }

}
