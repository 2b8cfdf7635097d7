/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a status name is kept in private shared
 * preferences, where getStatus and the is-checks read it. The playlist lives in the static
 * currentPlaylist: a successful load or expand stores it through broadcastLoaded or
 * broadcastExpanded, expand and save read it back, and other components reach it through
 * getCurrentPlaylist. A CANCEL arrives in onStartCommand on the main thread and sets volatile
 * fields that the worker checks after each step. Each status change goes through setStatus before
 * a broadcast, because the broadcasts copy the status field.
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

public class Shoutcastradio_1608754263_c740867ba2_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives a single service instance and is shared by the static
     * getter and setter and by every action handler.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing here sets it back to false, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The latest expander and loader are kept in fields so that a CANCEL or onDestroy on the main
     * thread can cancel work the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the persisted status; the broadcasts read this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1608754263_c740867ba2_PlaylistManager() {
        super("Shoutcastradio_1608754263_c740867ba2_PlaylistManager");
    }

    /**
     * Reads fileName through a fresh loader and builds a playlist from it, returning null on
     * cancel, failure, staleness or I/O error. Only the stale and exception paths set a status
     * here; a cancelled or failed loader returns null with the status untouched, and
     * onHandleIntent decides what to report. On success it marks FRESH and notifies AudioService
     * before the caller broadcasts.
     */
    private Playlist load(String fileName, long maxAgeMillis) {
        try {
            this.loader = new Playlist.PlaylistLoader();
            if (this.loader != null) {
                // Taken before loading, so the age is measured from when the request started
                // rather than from when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                // A non-positive maximum age accepts a playlist of any age
                long age = currentTimeMillis - this.loader.timestamp;
                // A negative age means the stored timestamp is ahead of the clock, and that also
                // counts as stale. Example: with maxAgeMillis 86400000, a timestamp 90000000 ms
                // old gives age 90000000 > 86400000, so STALE; one 3600000 ms old passes.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Updates the in-memory field first, then persists it so that components polling getStatus see
     * the change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    /**
     * Writes playlist to fileName through a loader that wraps it. A null playlist, a null or empty
     * file name, or an IOException all end in ERROR_SAVING plus an error broadcast; only a
     * completed write gives SAVED and the saved broadcast.
     */
    private void save(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving now targets this save loader;
            // onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns the status last persisted by putStatus, or UNKNOWN when none has been stored.
     * putStatus stores enum names, so valueOf maps the text back; a string that names no constant
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager", 0);
        if (sharedPreferences != null) {
            return sharedPreferences.contains("STATUS") ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
        }
        return defaultStatus;
    }

    /**
     * commit writes synchronously, so the new status is stored before setStatus returns and before
     * any broadcast that follows it.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Common prefix of this service's action and broadcast names, for callers that build or match
     * them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method sends through
        // it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Marks the loader cancelled directly; load checks isCancelled once the loader
                    // returns.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // Still queues the intent, CANCEL included, for onHandleIntent, which ignores a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is still pending or running, except while the status is SAVING, so
        // a save in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // sends 0 to accept any age.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = load(fileName, maxAgeMillis);
                // Cancellation outranks the result: even a playlist that did load is reported as
                // CANCELLED_LOADING and is not stored as current.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    broadcastLoaded(fileName, playlist);
                    return;
                } else {
                    // Covers stale, missing, unreadable and failed loads; receivers tell them
                    // apart by the status extra.
                    broadcastNotLoaded(fileName);
                    return;
                }
            } else if (("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand stored; with none, it falls
                // through to ERROR_EXPANDING with no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four resource ids name string arrays of files, titles, descriptions and
                    // track types, all handed to the expander together.
                    int filesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null fileName passes this check; save then rejects it and reports
                    // ERROR_SAVING after the expanded broadcast.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // Checked before resources are read, so an earlier CANCEL skips the expansion
                    // entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            Playlist expanded = null;
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // Copies the source playlist's metadata onto the expander so the
                                // expanded playlist keeps it.
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            expandedPlaylist = expanded;
                        }
                    }
                    // A cancel during expansion discards the result even when build produced one.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // broadcastExpanded stores and announces the expanded one as current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            save(expandedPlaylist, fileName);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, save reports ERROR_SAVING.
                save(currentPlaylist, intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME"));
                return;
            } else if (("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.CANCEL").equals(action)) {
                // Already acted on in onStartCommand; the queued copy has nothing left to do.
                return;
            } else {
                return;
            }
        }
    }

    /**
     * The status comes from the field, so callers set it first. File name and id extras are added
     * only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Set before sending so that receivers calling getCurrentPlaylist see the new
            // playlist; only its id travels in the intent.
            currentPlaylist = playlist;
            if (fileName != null) {
                intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", fileName);
            }
            intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the status load left behind, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can tell why nothing loaded.
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Makes the expanded playlist current before the broadcast, just as broadcastLoaded
            // does for a loaded one.
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1608754263_c740867ba2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of zero makes load accept the stored playlist however old it is.
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status any instance wrote,
     * even after the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
}
