/*
 * Background worker that loads, expands and saves playlists, handling LOAD, EXPAND and SAVE
 * intents one at a time on the IntentService worker thread. CANCEL is intercepted on the main
 * thread in onStartCommand so it can stop a loader or expander already running. Every status
 * change goes into a volatile field and is also committed to SharedPreferences, so other
 * components can query progress through the static helpers without binding. Results go out as
 * local broadcasts. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * read, so a LOAD or setCurrentPlaylist must come before them.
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
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1608754053_7026047fcb_PlaylistManager extends IntentService {
    /**
     * Used for both loading and saving, so it holds whichever ran last. It is volatile because
     * onStartCommand and onDestroy run on the main thread and change its state while the worker
     * thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last value passed to setStatus. broadcastError reads it for the STATUS extra, so
     * callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL on the main thread. LOAD checks it after loading finishes, and EXPAND checks
     * it before starting.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared by LOAD, EXPAND and SAVE and
     * by callers of the static getter and setter.
     */
    private static Playlist currentPlaylist;


    public static String getExtrasPrefix() {
        return "com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.";
    }

    public Shoutcastradio_1608754053_7026047fcb_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Shoutcastradio_1608754053_7026047fcb_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is not cancelled here; a
        // running or pending expansion is cancelled in every case.
        if (!PlaylistStatus.SAVING.equals(status)) { //if not saving, then
            //cancel any load
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        //cancel any expansion
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued. This lets
        // CANCEL reach work already in progress on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any remaining loader or
                // expander work.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so onHandleIntent receives it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent The {@link Intent} from which to get the extras and action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
                // The default maximum age, 86400000 ms, is 24 hours. buildLoadIntent passes 0,
                // which turns the age check off.
                long maxAge = intent.getLongExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    //filename given, let's load it
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAge);
                    // Loading runs synchronously on this thread, so cancellation can only be seen
                    // once it returns. The expander may be one left over from an earlier EXPAND.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        //cancelled mid task
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING, since broadcastError
                        // reads the status field that was just set.
                        broadcastError(filename, null);
                    } else {
                        //completed all steps
                        if (playlist != null) {
                            //loaded playlist
                            if (playlist != null) {
                                //broadcast load result if applicable
                                Intent response = new Intent();
                                response.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // Keep a reference.
                                currentPlaylist = playlist;
                                response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
                                // Receivers use this id together with getCurrentPlaylist, which
                                // already returns this playlist by the time the broadcast goes
                                // out.
                                response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(response);
                            }
                        } else {
                            //failed to load playlist
                            Intent response = new Intent();
                            response.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
                            response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
                } else {
                    //no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier LOAD or
                // setCurrentPlaylist. EXPANDING is persisted even when that playlist turns out to
                // be null.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    //get playlist resources from intent args
                    int filesNameId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesNameId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsNameId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesNameId = intent.getIntExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
                    // Example: with a null filename, the empty-string check passes, so
                    // saveExpanded follows the flag alone, and savePlaylist then rejects the null
                    // filename with ERROR_SAVING.
                    boolean saveExpanded = !"".equals(filename) && (intent.getBooleanExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Checks for a CANCEL that arrived before this intent was dequeued, so no
                    // expansion work is started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Replaces any earlier expander, so CANCEL and onDestroy act on this
                            // expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                //get string arrays and expand the episodes
                                String[] files = res.getStringArray(filesNameId);
                                String[] titles = res.getStringArray(titlesNameId);
                                String[] descriptions = res.getStringArray(descriptionsNameId);
                                String[] trackTypes = res.getStringArray(trackTypesNameId);
                                //add playlist metadata to expander
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                // The four arrays are passed together in this order. build()
                                // produces a new Playlist rather than changing the one that was
                                // loaded.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expansion runs synchronously, so a CANCEL that arrived during it is only
                    // seen here.
                    if ((expander != null) && (expander.isCancelled())) {
                        //cancelled mid task
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        //not cancelled
                        if (expanded != null) {
                            //succesfully expanded
                            setStatus(PlaylistStatus.EXPANDED);
                            //update audio service playlist in progress
                            AudioService.onPlaylistExpanded(playlist);
                            if (expanded != null) {
                                //broadcast expand result if applicable
                                Intent response = new Intent();
                                response.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the stored one before the
                                // broadcast, so receivers calling getCurrentPlaylist get the
                                // expanded version.
                                currentPlaylist = expanded;
                                response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcastManager.sendBroadcast(response);
                            }
                            //now save the playlist if requested
                            if (saveExpanded) {
                                // Saving moves the persisted status on to SAVING and then to SAVED
                                // or ERROR_SAVING, so EXPANDED does not remain the last stored
                                // status.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            //could not expand
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    //could not get playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is stored at this moment; a null playlist or filename
                // ends in ERROR_SAVING inside savePlaylist.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.CANCEL".equals(action)) {
                //handled by onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if loading was neither cancelled nor failed and the file is young
     * enough; otherwise returns null with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started rather than when the file finished reading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is
                    // 3600000 and is accepted. An age of 90000000 gives STALE, and a timestamp in
                    // the future gives a negative age, which is rejected.
                    boolean allowOldPlaylist = ((maxAge > 0) && (age >= 0) && (age <= maxAge));
                    // A maxAge of zero or less accepts a playlist of any age.
                    if (maxAge <= 0 || allowOldPlaylist) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        //update audio service playlist in progress
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        //playlist too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Not-found gets its own status so receivers can tell a missing file from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
     * filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Takes over the loader field; onDestroy checks for SAVING status so it does not
            // cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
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
     * Every status change is persisted straight away, which is what readStatus and the static
     * query helpers rely on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent response = new Intent();
        response.setAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.broadcast.PLAYLIST_SAVED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(response);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever written. The stored string is always an enum name
     * written by persistStatus, so valueOf can parse it.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent svcIntent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754053_7026047fcb.PlaylistManager.action.LOAD", null, context,
                Shoutcastradio_1608754053_7026047fcb_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", playlistFilename);
        // A max age of 0 means a load started through this intent accepts a saved playlist of any
        // age.
        svcIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return svcIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Shoutcastradio_1608754053_7026047fcb_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
