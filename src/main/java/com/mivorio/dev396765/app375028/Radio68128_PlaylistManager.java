/*
 * Runs playlist loading, expansion and saving as queued background work on one worker thread,
 * while cancellation arrives separately through onStartCommand on the main thread. LOAD reads a
 * saved playlist and keeps it only if it is young enough; EXPAND builds a fuller playlist from the
 * current shared one plus four string-array resources; SAVE writes the shared playlist to a file.
 * Each step records its status both in a field and in SharedPreferences, so the static query
 * methods can read it from other components without an instance. Results go out as local
 * broadcasts, and a loaded or expanded playlist replaces the static shared playlist before its
 * broadcast is sent.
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

public class Radio68128_PlaylistManager extends IntentService {
    /**
     * Key under which setStatus stores the status enum name in this service's preferences file;
     * getStatus reads the same key.
     */
    private static final String STATUS_PREFERENCE = "STATUS";
    /**
     * Static so that other components reach the last loaded or expanded playlist through
     * getSharedPlaylist; EXPAND and SAVE both start from it, so a LOAD or a setSharedPlaylist call
     * must come first.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Set by a CANCEL on the main thread and read on the worker thread, hence volatile; nothing
     * here resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last status written by setStatus; sendError and the not-loaded broadcast report
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save and cancelled from onStartCommand or onDestroy on the main
     * thread, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio68128_PlaylistManager() {
        super(Radio68128_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age; an intent without this extra gets the one-day default read in
     * onHandleIntent instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.action.LOAD", null, context, Radio68128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // A maxAge of zero or less accepts a saved playlist of any age.
    private final Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading so the age does not include load time. Example:
                // a file stamped 25 hours before now, checked against the default of 86400000 ms
                // (24 hours), gives STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, so the status stays LOADING and
                // null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp after now, is rejected unless maxAge
                    // accepts any age.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch( FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than as a load error, and no
                // stack trace is printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch( IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance and
     * reflects the last setStatus of any instance. Without a stored value it returns UNKNOWN;
     * stored values are enum names written by putStatus, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusCode;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains (STATUS_PREFERENCE)) {
            statusCode = sharedPreferences.getString (STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf (statusCode);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a new loader, replacing the field, writes it,
     * and broadcasts PLAYLIST_SAVED on success.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals (filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, (String)null);
        } else {
            // Set before saving so that onDestroy sees SAVING and leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved (filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, (String)null);
                }
            }

        }
    }

    /**
     * Must run before sendError or any status broadcast, since those read the field for the
     * reported status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus(STATUS_PREFERENCE, newStatus);
    }

    private void sendPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString (preferenceName, status.name());
                // commit writes synchronously, so a getStatus call made right afterwards sees the
                // new value.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id is not null;
     * callers set the failing status first.
     */
    private void sendError(String filename, String playlistIds) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistIds != null) {
            intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlistIds);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These three checks read the persisted status, so they answer for the service from any
     * component. A status left at LOADING by a cancelled or failed load keeps isLoadingOrExpanding
     * true until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so a write begun before teardown can
        // finish; loads and expansions still pending or running are marked cancelled.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.action.LOAD".equals(intentAction)) {
                // LOADING is stored first so that status queries see the request even if the
                // filename is rejected next.
                setStatus(PlaylistStatus.LOADING);
                String filenameNoExtension = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
                // The one-day default of 86400000 ms applies only when the extra is absent.
                long maxAge = intent.getLongExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filenameNoExtension == null || "".equals(filenameNoExtension)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filenameNoExtension, (String)null);
                } else {
                    Playlist playlist = loadPlaylist(filenameNoExtension, maxAge);
                    // Cancellation wins over any result. The CANCEL flag, a cancelled loader, or a
                    // cancelled expander kept in the field from an earlier EXPAND of this instance
                    // all lead to CANCELLED_LOADING, even if a playlist was created.
                    if ((cancelled) || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filenameNoExtension, (String)null);
                    } else if (playlist == null) {
                        Intent plNotLoadedIntent = new Intent();
                        plNotLoadedIntent.setAction("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        plNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        plNotLoadedIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", this.status.name());
                        plNotLoadedIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filenameNoExtension);
                        this.broadcastManager.sendBroadcast(plNotLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent plLoadedIntent = new Intent();
                            plLoadedIntent.setAction ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            plLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so that
                            // receivers calling getSharedPlaylist get this playlist.
                            Radio68128_PlaylistManager.sharedPlaylist = playlist;
                            plLoadedIntent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filenameNoExtension);
                            plLoadedIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(plLoadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.action.EXPAND".equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean isSuccessful = false;
                boolean saveAfterExpanding = false;
                String saveFilename = null;
                // Expansion works on the current shared playlist; without one it fails at once,
                // with no filename or id in the error.
                Playlist basePlaylist = sharedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError((String)null, (String)null);
                } else {
                    String titlePlaylistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each id defaults to 0 when absent, and 0 names no resource, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
                    // A missing filename is null rather than empty, so the save flag is still
                    // read; after a successful expansion, savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL received before this point ends the request without building
                    // anything.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String)null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is given the base id, title, author, description and
                            // image URL before expanding the tracks read from the four resource
                            // arrays.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                this.expander.author = basePlaylist.author;
                                this.expander.description = basePlaylist.description;
                                this.expander.imageUrl = basePlaylist.imageUrl;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation, which can be set from the main thread during expand,
                    // is checked before the null result so that a cancelled run reports
                    // CANCELLED_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError((String)null, titlePlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError((String)null, titlePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, while sharedPlaylist is set to
                        // the expanded one just after.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedPlaylistIntent = new Intent();
                            expandedPlaylistIntent.setAction("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            expandedPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedPlaylistIntent);
                            isSuccessful = true;
                        }
                        // The save runs only after the EXPANDED broadcast and moves the status on
                        // to SAVING, then SAVED or ERROR_SAVING.
                        if (isSuccessful && saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.action.SAVE".equals(intentAction)) {
                // SAVE writes whatever playlist is shared at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
                savePlaylist(sharedPlaylist, saveFilename);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.action.CANCEL".equals(intentAction)) {
                // Marks the loader and expander cancelled and then stops the service; onDestroy
                // then cancels them again unless a save is running.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL is still passed on and queued, but onHandleIntent matches no action for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
