/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting progress as a
 * PlaylistStatus persisted in shared preferences and reporting results as local broadcasts.
 * onHandleIntent dispatches on the intent action: LOAD reads a file through PlaylistLoader and
 * checks its age, EXPAND builds a larger playlist from four string-array resources through
 * PlaylistExpander, and SAVE writes the current playlist. The last loaded or expanded playlist is
 * kept in a static field that other code reads and replaces. Cancellation arrives through
 * onStartCommand on the main thread, which flags the volatile fields while a request may still be
 * running on the worker thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 */
public class Radio87349_PlaylistManager extends IntentService {

    /**
     * These are the loader and expander of the request in progress. They are volatile because
     * onStartCommand and onDestroy cancel them from the main thread while onHandleIntent uses them
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A CANCEL intent sets this to true. LOAD and EXPAND check it and report a cancelled result
     * instead of a loaded or expanded one.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, which setStatus also persists. broadcastError and the
     * not-loaded broadcast send its name, so status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every action string starts with prefix(), the same prefix that broadcast() uses for result
     * actions.
     */
    private static final String ACTION_LOAD = prefix() + "action.LOAD";

    /**
     * Preferences file that stores the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app375028.Radio87349.PlaylistManager";

    /**
     * These are suffixes passed to broadcast() to form the full action names of result broadcasts.
     */
    private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";

    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    private static final String ACTION_EXPAND = prefix() + "action.EXPAND";

    /**
     * Static, so it outlives a single service instance. A successful LOAD or EXPAND sets it, as
     * does setCurrentPlaylist, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int. It is used only when a LOAD
     * intent carries no max-age extra, because createLoadIntent always puts 0.
     */
    private static final int EXTRA_MAX_AGE_MILLISECS_DEFAULT = (int) (1000L * 60L * 60L * 24L); // one day
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String ERROR = "ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    private static final String ACTION_SAVE = prefix() + "action.SAVE";
    private static final String ACTION_CANCEL = prefix() + "action.CANCEL";

    /**
     * This extra is honored only when the intent's filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio87349_PlaylistManager() {
        super("Radio87349_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 turns off the freshness check in
     * loadPlaylist, so any file that reads successfully is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retVal = new Intent(ACTION_LOAD, null, context, Radio87349_PlaylistManager.class);
        retVal.putExtra(EXTRA_FILENAME, filename);
        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retVal;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough, otherwise null. Stale, missing and unreadable files set STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed load that throws nothing sets no status here, so
     * LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retVal = null;

        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = null;

        if (loader != null) {
            try {
                // The time is sampled before loading, so the time spent loading does not add to
                // the file's age.
                long curTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: a timestamp of 10,000 and a curTime of 15,000 give an age of 5,000
                    // ms.
                    long fileAgeMillisecs = curTime - loader.timestamp;

                    // A max age of zero or less accepts any age. Otherwise the age must lie
                    // between 0 and the max, inclusive, so a timestamp later than curTime (a
                    // negative age) counts as stale. Example: a max of 86,400,000 and an age of
                    // 5,000 give FRESH.
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs)) {
                        retVal = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(retVal);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own status.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // The error status is applied once, after the try, and only when an exception occurred.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }

        return retVal;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            retVal = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retVal;
    }

    public static String getPrefix() {
        return prefix();
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails immediately with ERROR_SAVING. Otherwise
     * the status goes from SAVING to SAVED or ERROR_SAVING, each with a broadcast. Replacing the
     * loader field lets onDestroy see the save loader, and onDestroy skips it while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both copies of the status. The static is… helpers read only the persisted copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(broadcast(PLAYLIST_SAVED));
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * The sent status comes from the field, so callers set the status first.
     */
    private void broadcastError(String filename, String id) {
        Intent error = new Intent();
        error.setAction(broadcast(ERROR));
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(error);
    }

    private static String prefix() {
        return "com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.";
    }

    /**
     * Example: broadcast("ERROR") returns prefix() + "broadcast.ERROR".
     */
    private static String broadcast(String id) {
        return prefix() + "broadcast." + id;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so callers need only a ContextWrapper, not the
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper playlistManager) {
        PlaylistStatus status = readStatus(playlistManager);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is ready for
        // every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress can finish. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status is written before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The int default is widened to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation is checked after load returns, which catches a cancel that arrived
                // mid-load. The expander check also sees an expander left over from an earlier
                // EXPAND request.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers stale, missing, unreadable and silently failed loads. The
                // status extra lets receivers tell these cases apart.
                if (p != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(broadcast(PLAYLIST_LOADED));
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = p;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(loaded);
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(broadcast(PLAYLIST_NOT_LOADED));
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot keeps a concurrent setCurrentPlaylist from changing the
                // playlist mid-expand.
                final Playlist current = currentPlaylist;
                Playlist p = null;

                if (current != null) {
                    String playlistId = current.id;

                    String[] filenameArray;
                    String[] titleArray;
                    String[] descriptionArray;
                    String[] trackTypeArray;

                    filenameArray = null;
                    titleArray = null;
                    descriptionArray = null;
                    trackTypeArray = null;

                    // Missing extras default to 0, which is not a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String currentPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save after expanding if extra was given
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so the save flag is read; savePlaylist
                    // then rejects the null filename with ERROR_SAVING.
                    if (!"".equals(currentPlaylistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built with only the id and title, so the remaining
                            // metadata is copied from the current playlist below.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                filenameArray = res.getStringArray(filenamesResId);
                                titleArray = res.getStringArray(titlesResId);
                                descriptionArray = res.getStringArray(descriptionsResId);
                                trackTypeArray = res.getStringArray(trackTypesResId);

                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                expander.author = current.author;
                                expander.category = current.category;

                                p = expander.expand(filenameArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }

                    // A cancel that arrived during expand is reported with the pre-expansion id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, not p.
                        AudioService.onPlaylistExpanded(current);

                        if (p != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(broadcast(PLAYLIST_EXPANDED));
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so SAVE and later EXPAND requests use it.
                            currentPlaylist = p;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(expanded);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, currentPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL flags the work in progress
     * instead of waiting behind queued intents. The intent is still passed to super, so it is also
     * queued and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
