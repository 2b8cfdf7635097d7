/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it.
 * It reports each outcome as a local broadcast. Work intents are handled one at a time on the
 * IntentService worker thread by onHandleIntent. A cancel is acted on at once in onStartCommand on
 * the main thread: it sets a flag and cancels the active loader or expander. Every phase change
 * goes through setStatus, which sets the field and commits it to shared preferences for the static
 * getStatus helpers. Expand and save read a static current playlist.
 */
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

public class Radio87354_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use their own prefix, not the action prefix, so they must be taken from these
     * constants rather than rebuilt from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app375028.PlaylistManager.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Maximum file age for ACTION_LOAD: a value of 0 or less turns the staleness check off, and an
     * intent without this extra gets one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";



    /**
     * Name of the private shared-preferences file that holds the persisted status under
     * PREF_STATUS.
     */
    private static final String SHARED_PREFERENCES_PREFIX = "com.mivorio.dev396765.app375028.Radio87354.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";


    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
     * supplies EXTRA_STATUS for the not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel whichever
     * loader or expander the worker thread is using; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance; expand and save use whatever the last load,
     * expansion or setCurrentPlaylist left here, and it is null before any of them.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand and never cleared, so once cancelled, every later load or expand
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio87354_PlaylistManager() {
        super("Radio87354_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which disables the staleness check, unlike an intent without the
     * extra, which gets one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio87354_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns the loaded playlist or null. A positive maxAgeMilliSecs rejects
        // files older than that as stale; stale, missing and unreadable files set
        // the matching status.

        Playlist playlist = null;

        // Stored in the field before loading so a cancel arriving on the main thread can mark this
        // loader cancelled mid-load.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // The clock is read before load(), so the time spent reading the file does not
                // count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that throws nothing leaves playlist null and the
                // status unchanged, normally still LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliSecs = currentTimeMillis - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a file stamped two
                    // days earlier, the age is 172,800,000 and the result is STALE; a timestamp in
                    // the future gives a negative age and is STALE too.
                    if (0 < maxAgeMilliSecs && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before onHandleIntent sends its
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Get last persisted PlaylistManager status.
     *
     * @param context the (application) context for the shared preferences.
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the persisted value, not an instance field, so it works without a running service
        // and reflects the last setStatus of any instance.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_PREFIX, Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        Radio87354_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * These helpers all go through getStatus, so their answer is only as current as the last
     * committed setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast without a playlist ID.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Wrapping the playlist in a new loader also replaces the field, so cancel and destroy
            // handling see the save's loader rather than the earlier load's.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this app's process; onCreate runs before any intent is handled,
        // so the manager is always set when broadcasts are sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expansion is still running instead of waiting its turn.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Super still queues the cancel intent; onHandleIntent receives it later and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A loader is left alone during a save, so destroying the service does not cancel the
        // write; in any other phase a pending or running loader is marked cancelled.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Intent loadedIntent;

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra get AlarmManager.INTERVAL_DAY, one day in
                // milliseconds.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation outranks any result: a playlist that finished loading is
                    // dropped if any of the three cancel signals is set.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (null != playlist) {
                        if (null != playlist) {

                            loadedIntent = new Intent();

                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published to the static field before the broadcast, so receivers
                            // calling getCurrentPlaylist() get the new playlist.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }

                    else {
                        loadedIntent = new Intent();

                        loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING,
                        // as set inside loadPlaylist.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a prior load or setCurrentPlaylist; a null current playlist ends
                // in ERROR_EXPANDING with neither filename nor ID.
                Playlist expandPlaylist = currentPlaylist;
                if (null != expandPlaylist) {
                    String expandId = expandPlaylist.id;

                    // All four array IDs must be supplied, since each one is passed to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only if EXTRA_SAVE_AFTER_EXPANDING is set and the filename is not the
                    // empty string; a null filename passes here and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    boolean saveExpandedPlaylist = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the request before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    }

                    else if (null != expandPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The new expander is in the field before expand() runs, so a cancel
                            // from the main thread can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.title);
                            if (null != expander) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source playlist's description, author, image URL and
                                // link onto the expander before it builds.
                                expander.description = expandPlaylist.description;
                                expander.author = expandPlaylist.author;
                                expander.imageUrl = expandPlaylist.imageUrl;
                                expander.link = expandPlaylist.link;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() wins even when build() returned a playlist; the
                    // result is dropped and currentPlaylist keeps the unexpanded one.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandId);
                    }

                    else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandPlaylist);

                        if (null != expandedPlaylist) {

                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers and the following save
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the saved or error broadcast always follows it.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandId);
                    }
                }

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // May be null if nothing was loaded, in which case savePlaylist reports
                // ERROR_SAVING.
                Playlist saveablePlaylist = currentPlaylist;
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(saveablePlaylist, saveFilename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }


    /**
     * Every phase change goes through here so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(PREF_STATUS, status);
    }


    /**
     * EXTRA_STATUS comes from the status field, so every caller sets its failure status first;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();

        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }


    private void persistStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_PREFIX, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(statusKey, status.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                prefsEditor.commit();
            }
        }
    }
}
