/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome through local broadcasts. It records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static helpers even when the
 * service is not running. A load reads a file through Playlist.PlaylistLoader, rejects data that
 * is too old and publishes the result as the static current playlist. An expand builds a playlist
 * from four string-array resources with Playlist.PlaylistExpander and can save it afterwards,
 * while a save writes the current playlist. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the loader and expander that the worker thread checks after each
 * step.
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

public class Radio87352_PlaylistManager extends IntentService {
    /**
     * Shared root of the action and broadcast names; receivers must match these exact strings.
     * Extra keys use EXTRA_PREFIX instead, which lacks the Radio87352 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app375028.Radio87352.PlaylistManager.";
    }

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app375028.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these in onHandleIntent while the main thread
     * reads them in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel request and never cleared in this class; onHandleIntent reads it after
     * a load and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty,
     * and stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio87352_PlaylistManager() {
        super("Radio87352_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
        // expander that the worker thread is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy repeating the cancellation checks.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent; a cancel intent also arrives there
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, because savePlaylist reuses this
        // field, so a save in progress is allowed to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that loaded
                    // successfully is discarded if a cancel arrived in the meantime.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoadComplete(filename, playlist);
                    } else {
                        // The not-loaded broadcast carries the status loadPlaylist left:
                        // NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the loader
                        // reported failure.
                        final Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist published by the last load or expand; when there is none,
                // expansion fails with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // A missing id defaults to 0, which is not a valid resource id, so callers
                    // must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // Checking before expanding avoids reading the resource arrays after a cancel
                    // has already arrived.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypeResId);
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist, while receivers of the
                        // broadcast get the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            broadcastExpandComplete(expandedPlaylist);
                        }
                        // Saving runs after the expanded broadcast, so the final stored status is
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }

        }
    }

    /**
     * Returns null when there is no playlist or no resources. Otherwise it copies the link and
     * description onto a new expander and builds from the four arrays in the order files, titles,
     * descriptions, types.
     */
    private Playlist expandPlaylist(Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypeResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
                // Stored in the field before any work, so a cancel on the main thread can reach it
                // while expand runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    final String[] files = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descriptionsResId);
                    final String[] trackTypes = res.getStringArray(trackTypeResId);

                    expander.link = playlist.link;
                    expander.description = playlist.description;

                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, finds no file or hits an I/O
     * error; each case except cancel and failure sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Assigned to the field first, so onStartCommand and onDestroy can mark it cancelled
        // during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                loader.load(Radio87352_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    // The start time is taken before loading. For example, with startTime
                    // 1,000,000 and timestamp 900,000 the age is 100,000 ms, under 86,400,000, so
                    // the playlist is FRESH. A timestamp later than the start gives a negative age
                    // and counts as STALE, and a maxAge of 0 skips the check.
                    final long ageMillisecs = startTime - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file sets NOT_FOUND and prints no trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends either the saved broadcast or an error broadcast itself, so callers add no reporting
     * of their own.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced by a loader wrapping this playlist; while status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Radio87352_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // Not enough information to save the playlist!
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastLoadComplete(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent reply = new Intent();
            reply.setAction(BROADCAST_PLAYLIST_LOADED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing before sending means a receiver that calls getCurrentPlaylist sees the
            // new playlist.
            currentPlaylist = playlist;
            reply.putExtra(EXTRA_FILENAME, filename);
            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(reply);
        }
    }

    private void broadcastExpandComplete(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent reply = new Intent();
            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist, so later saves and expands work on the expanded
            // version.
            currentPlaylist = expandedPlaylist;
            reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(reply);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * Reads the status persisted by setStatus under the same preferences file and key, so it works
     * without a running service. It returns UNKNOWN when nothing is stored, and valueOf throws if
     * the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app375028.Radio87352.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status goes along so receivers can tell which failure occurred; filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app375028.Radio87352.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field, used in broadcasts and onDestroy, and the persisted copy, used by
     * the static helpers, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context prevContext, String filename) {
        Intent intent = new Intent(Radio87352_PlaylistManager.ACTION_LOAD, null, prevContext, Radio87352_PlaylistManager.class);
        intent.putExtra(Radio87352_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a saved playlist is accepted whatever
        // its timestamp.
        intent.putExtra(Radio87352_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
