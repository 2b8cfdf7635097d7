/*
 * Runs playlist work off the main thread as an IntentService: it loads a playlist from a named
 * file, expands the current summary playlist from string-array resources, and saves a playlist to
 * a file, taking queued intents one at a time. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences under the key "STATUS", so the static helpers such as
 * readStatus can report progress to other components without binding to the service. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status name, while the
 * playlist itself is placed in the static currentPlaylist just before the loaded or expanded
 * broadcast. Cancel intents are acted on in onStartCommand on the main thread, setting flags and
 * cancelling the live loader or expander, which the worker checks once loading or expanding
 * returns.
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

public class Radio80079_PlaylistManager extends IntentService {

    /**
     * Name of the shared preferences file that holds the persisted status; getPreferencesPrefix
     * appends a dot to it for use as a key prefix.
     */
    private static final String PLAYLIST_MANAGER_PREFS 	= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager";

    private static final String LOAD_ACTION 					= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION 					= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION 					= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION 					= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST 		= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST 	= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST 	= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST 		= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST 				= "com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.ERROR";

    private static final String FILENAME_EXTRA 				= "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MS_EXTRA 			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA 				= "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA 			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RESID_EXTRA 			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RESID_EXTRA 			= "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESID_EXTRA 	= "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESID_EXTRA 	= "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA 	= "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so that callers holding no service instance can read the latest loaded or expanded
     * playlist, and so that EXPAND can find the summary playlist that an earlier LOAD stored here.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status 				= PlaylistStatus.UNKNOWN;
    private volatile boolean 		cancelled 			= false;
    private volatile Playlist.PlaylistLoader 			loader;
    private volatile Playlist.PlaylistExpander 			expander;
    private LocalBroadcastManager broadcastManager;


    public static String getPreferencesPrefix() {
        return PLAYLIST_MANAGER_PREFS + ".";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pmp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if(pmp != null && pmp.contains("STATUS")) {
            String s = pmp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Radio80079_PlaylistManager() {
        super("Radio80079_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Action to ensure any long-running operations are stopped:
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled before the intent is queued, because onHandleIntent takes intents
            // in order and a cancel queued behind a long load would run only after that load
            // finished. The cancel intent is still passed to super and queued, and onHandleIntent
            // then ignores it.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename 	= intent.getStringExtra(FILENAME_EXTRA);
                // The default maximum age is one day (24 × 60 × 60 × 1000 = 86400000 ms);
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge 		= intent.getLongExtra(MAX_AGE_MS_EXTRA, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, and it takes priority over a
                    // loaded playlist. An expander cancelled by an earlier EXPAND on this same
                    // instance also makes this load report CANCELLED_LOADING.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist leaves the status that loadPlaylist set (STALE,
                        // NOT_FOUND or ERROR_LOADING), or LOADING if the loader failed without
                        // throwing, and that status name goes out in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist summaryPlaylist = getCurrentPlaylist();
                // Expansion needs a summary playlist already stored by an earlier load or
                // expansion.
                if(summaryPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = summaryPlaylist.id;
                Playlist expandedPlaylist = null;
                // Missing extras default to 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException for it.
                final int filesResId		= intent.getIntExtra(FILES_RESID_EXTRA, 0);
                final int titlesResId		= intent.getIntExtra(TITLES_RESID_EXTRA, 0);
                final int descResId			= intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
                final int trackTypesResId	= intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
                final String outFilename 	= intent.getStringExtra(FILENAME_EXTRA);

                boolean saveAfterExpanding = false;
                // Saving follows only if the extra is true and the filename is not empty; a null
                // filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if(!"".equals(outFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
                    saveAfterExpanding = true;
                }

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, summaryPlaylist.id);
                    return;
                } else if(summaryPlaylist != null) {
                    Resources res = getResources();
                    if(res != null) {
                        // Assigned to the field before expand runs so that onStartCommand and
                        // onDestroy can cancel the expansion while it is in progress.
                        expander = new Playlist.PlaylistExpander(summaryPlaylist.id, summaryPlaylist.title);
                        if(expander != null) {
                            String[] files 			= res.getStringArray(filesResId);
                            String[] titles 		= res.getStringArray(titlesResId);
                            String[] descriptions 	= res.getStringArray(descResId);
                            String[] trackTypes 	= res.getStringArray(trackTypesResId);

                            // The summary playlist's metadata is copied so that the expanded
                            // playlist keeps it.
                            expander.artist = summaryPlaylist.artist;
                            expander.imageUrl = summaryPlaylist.imageUrl;
                            expander.album = summaryPlaylist.album;
                            expander.genre = summaryPlaylist.genre;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins even when a playlist was built, so a late cancel still
                // reports CANCELLED_EXPANDING.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the summary playlist here, while the expanded one
                    // becomes current through the broadcast below.
                    AudioService.onPlaylistExpanded(summaryPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if(saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, outFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is current; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String outFilename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, outFilename);
            } else if(CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus in another component
     * already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pmp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);

        if(pmp != null) {
            SharedPreferences.Editor edit = pmp.edit();

            if(edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so a file's age is measured from when the
                // request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with maxAge 86400000 and a file timestamp 25 hours old, age is
                    // 90000000 > maxAge, so the status is STALE and null is returned. A timestamp
                    // in the future gives a negative age and is also STALE. With maxAge 0 the
                    // check is skipped.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only when it is fresh; stale,
                        // cancelled or failed loads do not reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if( (playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saver wrapping the playlist; onDestroy leaves it
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The return skips the error path below, so bad input or an IOException are
                    // the cases that end in ERROR_SAVING and an error broadcast.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before sending, so receivers can fetch it with
            // getCurrentPlaylist as soon as the broadcast arrives; the intent carries only its id.
            Radio80079_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Overwrites the summary playlist with the expanded one, so a later SAVE writes the
            // expanded version.
            Radio80079_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before the call tells receivers which operation failed and whether
        // it was cancelled; filename and id are added only when known.
        intent.putExtra(STATUS_EXTRA, status.name());
        if(filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if(playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With a maximum age of 0 the staleness check is off, so any file that reads successfully
     * loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio80079_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MS_EXTRA, 0L);
        return intent;
    }
}
