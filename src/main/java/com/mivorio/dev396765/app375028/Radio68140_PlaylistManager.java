/*
 * An IntentService that loads, expands and saves a playlist one queued intent at a time on its
 * worker thread, and reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader and checks its age; on success the loaded playlist is kept in the static
 * loadedPlaylist. An expand builds a larger playlist from that stored one plus four string-array
 * resources, and a save writes the stored playlist to a file. Each status change goes through
 * setStatus, which keeps the volatile field and a SharedPreferences entry in step so other
 * components can poll progress through the static read helpers. A cancel intent is intercepted in
 * onStartCommand on the main thread and flags any loader or expander in progress.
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

public class Radio68140_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the status; PREFS_PREFIX is the same string plus a dot and
     * namespaces every action and broadcast name below.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Radio68140.PlaylistManager";
    private static final String PREFS_PREFIX = "com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.";

    private static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";

    /**
     * setStatus writes the enum name under this key, and readStatus parses it back with valueOf.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFS_PREFIX + "broadcast.ERROR";

    /**
     * Public because the same key is read from load, expand and save intents and written into
     * outgoing broadcasts.
     */
    public static final String EXTRA_FILE_NAME =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE =
            24 //hours
                    * 60 //minutes
                    * 60 //seconds
                    * 1000; //milliseconds

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onStartCommand and never reset in this class, so any load or expand handled later by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; it changes only through the two broadcast
     * helpers and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Radio68140_PlaylistManager() {
        super("Radio68140_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every outcome is reported through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader belongs to savePlaylist and is not marked cancelled; otherwise
        // a pending or running loader gets its state set to CANCELLED directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName
                        = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without the extra the one-day default applies; createLoadIntent always passes 0
                // instead.
                final long maxAge
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE);
                // A null or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over a loaded playlist: a FRESH status set inside
                    // loadPlaylist is overwritten, and loadedPlaylist is not updated because
                    // broadcastPlaylistLoaded is skipped.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load that left the
                        // status at LOADING; the broadcast carries that status name. For example,
                        // a 25-hour-old file under the default max age gives STALE and a broadcast
                        // whose STATUS is "STALE".
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier successful load or from
                // setLoadedPlaylist.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = basePlaylist.id;
                    // The caller must supply all four array ids; 0 is the default when an extra is
                    // missing.
                    final int filesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId
                            = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                    final String savePlaylistFilename
                            = intent.getStringExtra(EXTRA_FILE_NAME);
                    // "".equals(null) is false, so a missing file name still passes this test when
                    // the flag is true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = !"".equals(savePlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // An already cancelled instance gives up before building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base id and title, and the next lines
                            // copy the remaining metadata so the expanded playlist keeps it.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] expandedFiles
                                        = resources.getStringArray(filesResId);
                                final String[] expandedTitles
                                        = resources.getStringArray(titlesResId);
                                final String[] expandedDescriptions
                                        = resources.getStringArray(descriptionsResId);
                                final String[] expandedTypes
                                        = resources.getStringArray(typesResId);

                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.link = basePlaylist.link;

                                // The four arrays are handed to the expander together, then built
                                // into the new playlist.
                                expandedPlaylist = playlistExpander.expand(
                                        expandedFiles, expandedTitles,
                                        expandedDescriptions, expandedTypes).build();
                            }
                        }
                    }
                    // A cancel that arrived during expansion takes precedence over a built result;
                    // the id was captured from the base playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the base playlist, and only afterwards does
                        // broadcastPlaylistExpanded replace loadedPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving follows the broadcast, so the status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no playlist loaded, savePlaylist moves this straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName
                        = intent.getStringExtra(EXTRA_FILE_NAME);
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that
        // onHandleIntent is still processing.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation checks;
                // the cancel intent itself is still passed to super and later ignored by
                // onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so the status is stored before the worker moves on to the next
     * step.
     */
    private void putStatusPref(String prefKey, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Accessors that let other classes read or replace the shared playlist that expand and save
     * act on.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 takes the maxAge <= 0 branch in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio68140_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing was stored; the stored value persists after the service stops,
     * so it is the last step recorded rather than proof of work in progress.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            final String statusName = prefs.getString(STATUS_PREF_KEY, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Each helper below rereads the preference, so the result reflects the latest committed
     * status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the namespace prefix shared by the action and broadcast names.
     */
    public static String getPrefix() {
        return PREFS_PREFIX;
    }

    /**
     * Field first, then preference: the broadcast helpers read the field, so each caller sets the
     * status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREF_KEY, status);
    }

    /**
     * Replaces playlistLoader with one wrapping the playlist; only IOException is turned into
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Radio68140_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Now is taken before the load, so age runs from the start of the call. With the default max
     * age and a timestamp one hour old, age is 3,600,000, which is within 86,400,000, giving
     * FRESH. A future timestamp makes age negative and gives STALE unless maxAge <= 0. A cancelled
     * or failed load leaves the status unchanged and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        final long age = now - playlistLoader.timestamp;
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = playlistLoader.createPlaylist(Radio68140_PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The playlist is stored before sending, so a receiver that calls getLoadedPlaylist on
     * delivery sees the new value.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String finalFileName) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILE_NAME, finalFileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Replaces the stored playlist with the expanded one, so a later save or expand works on the
     * larger list.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status extra comes from the current field, and the file name and id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries just the file name that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike the loaded broadcast, this carries the status so a receiver can tell STALE from
     * NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
