/*
 * Runs playlist work on the IntentService worker thread: loading from a file, expanding the
 * current playlist with track data from string-array resources, and saving. Each step records a
 * PlaylistStatus in a field and in a private SharedPreferences file, so the static helpers can
 * query progress from elsewhere. Outcomes are sent as local broadcasts carrying the filename,
 * playlist id or status name. onHandleIntent dispatches on the intent action into loadPlaylist,
 * the inline expansion branch and savePlaylist, and the resulting playlist is kept in a static
 * field that expand and save read later. Cancel intents are acted on in onStartCommand on the main
 * thread, where they flag whichever loader or expander is running.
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

public class Radio87342_PlaylistManager extends IntentService {
    
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save, and flagged as cancelled from the main thread by
     * onDestroy and onStartCommand.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set only by a cancel intent and never cleared, so any load or expand this instance handles
     * afterwards reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; set after a successful load or expand, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Reads the same preferences file and "STATUS" key that putStatus writes, returning UNKNOWN
     * when the key has never been stored. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.mivorio.dev396765.app375028.Radio87342.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING ||
               s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING ||
               s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }


    public Radio87342_PlaylistManager() {
        super("Radio87342_PlaylistManager");
    }
    
    /**
     * Each action is the shared prefix plus a suffix, for example getActionPrefix() +
     * "action.LOAD".
     */
    private static final String ACTION_LOAD = Radio87342_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Radio87342_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Radio87342_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Radio87342_PlaylistManager.getActionPrefix() + "action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * onHandleIntent falls back to 86400000 ms (one day) when this extra is absent; 0 turns the
     * age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";

    static final String BROADCAST_PLAYLIST_LOADED = Radio87342_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio87342_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = Radio87342_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = Radio87342_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = Radio87342_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, without checking its age.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this service class explicitly, so only this service receives the intent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio87342_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age check, since loadPlaylist compares ages only when the limit is above
        // zero.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale, is not found or throws IOException,
     * and sets STALE, NOT_FOUND or ERROR_LOADING for the last three. Age is measured from the
     * start of the load, e.g. start 1000000, file timestamp 900000 gives 100000 ms, which passes a
     * one-day limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) { return p; }
        try {
            long timeAtStartOfLoad = System.currentTimeMillis();
            playlistLoader.load(Radio87342_PlaylistManager.this, filename);
            // Leaves the status at LOADING; onHandleIntent then separates cancellation from
            // failure.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { return p; } // if cancelled or in error, exit
            long loadedPlaylistCreatedMins = timeAtStartOfLoad - playlistLoader.timestamp;
            // A negative age, meaning a timestamp later than the load start, is also treated as
            // stale.
            if (maxAgeMillis > 0 && (loadedPlaylistCreatedMins < 0 || loadedPlaylistCreatedMins > maxAgeMillis)) { // stale
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = playlistLoader.createPlaylist(Radio87342_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            // Runs before onHandleIntent stores the playlist as current and broadcasts it.
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio87342_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
       // While saving, the loader holds the playlist being written, so it is left alone; the
       // expander is cancelled in every state.
       if (status != PlaylistStatus.SAVING) {
           // interrupt PlaylistLoader
           if (playlistLoader != null) {
               if (playlistLoader.isRunning() ||
                       playlistLoader.isPending()) {
                   playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
           }
       }
       if (playlistExpander != null) {
           if (playlistExpander.isRunning() ||
               playlistExpander.isPending()) {
               playlistExpander.cancel();
           }
       }
       super.onDestroy();
     }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the stored status unchanged.
        if (intent != null) {
            Playlist p = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Any of three flags counts as cancellation, including an expander left
                    // cancelled by an earlier expand in this instance.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) { // if cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(p);
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // The status name, such as STALE or NOT_FOUND, lets receivers tell why
                            // nothing was loaded; a loader failure leaves it at LOADING.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expand; without one it
                // ends with ERROR_EXPANDING.
                p = getCurrentPlaylist();
                String currentPlaylistId = null;
                if (p != null) {
                    currentPlaylistId = p.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Missing extras give id 0, which getStringArray cannot resolve, so all four array
                // ids need to be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    p = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title, gets its
                        // artist, image, album and genre copied over, and build returns a new
                        // Playlist.
                        playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.artist = p.artist;
                            playlistExpander.imageUrl = p.imageUrl;
                            playlistExpander.album = p.album;
                            playlistExpander.genre = p.genre;
                            p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                }
                // Checked after expand returns, since a cancel from the main thread can arrive
                // while it runs.
                if (playlistExpander != null &&
                        playlistExpander.isCancelled()) { // if cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentPlaylistId);
                } else {
                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before setCurrentPlaylist below, so AudioService is passed the
                        // playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(getCurrentPlaylist());
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(p);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving follows the broadcast, so receivers hear of the expansion first
                        // and then get a separate saved or error broadcast.
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,currentPlaylistId);
                    }
                }                
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                p = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Success sets SAVED, broadcasts and returns early; invalid input or an IOException falls
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so onDestroy sees SAVING and does not cancel this
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) { return; }
            try {
                playlistLoader.save(this, filename);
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
     * Updates the field and the preferences together so readStatus callers and broadcasts agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(
                "com.mivorio.dev396765.app375028.Radio87342.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                ed.commit();
            }
        }
    }
    
    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on the
     * worker. The intent still goes to super, which queues it, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service once queued work finishes, and onDestroy then cancels anything
                // still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The preferences file name is this prefix without its trailing dot.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.";
    }
}
