/*
 * Runs playlist jobs (load from file, expand with resource arrays, save to file, cancel) as a
 * queued background service and reports each outcome through local broadcasts. Load, expand and
 * save run one at a time on the IntentService worker thread through onHandleIntent. Cancel is
 * handled earlier, in onStartCommand on the main thread, so it can reach a job already running.
 * Every status change is written both to a field and to private SharedPreferences, so the static
 * isLoading, isExpanding, isSaving and getStatus helpers can read progress from any component. The
 * loaded or expanded playlist is kept in a static field shared by all instances.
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

public class Radio87334_PlaylistManager extends IntentService {
    /**
     * Request actions; the prefix returned by getActionPrefix is the common start of these and of
     * the broadcast actions.
     */
    private static final String LOAD_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, sent only through LocalBroadcastManager, so only receivers inside this
     * app process get them.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST_ACTION = "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.ERROR";

    private static final String FILENAME_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TYPES_RES_ID_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it survives between service instances; the service stops once its queue is empty,
     * and the static getter and setter let other code share the playlist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread writes them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    public Radio87334_PlaylistManager() {
        super("Radio87334_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.";
    }

    /**
     * Counts EXPANDING as loading as well, so callers see a single busy state during the expand
     * step.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // EXPANDING is also reported as saving, because an expand request may end with a save.
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reads the status that setStatus persisted, so it gives the last stored value even when
        // no service instance is running.
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager", Context.MODE_PRIVATE);
        if( settings  !=  null  &&  settings.contains("STATUS")) {
            // storeStatus always writes value.name(), so valueOf finds a matching constant;
            // UNKNOWN is returned when nothing has been stored yet.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(Radio87334_PlaylistManager.LOAD_ACTION, null, context, Radio87334_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, file);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
        // positive value.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long)0);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a running
        // save as cancelled; pending or running loads and expansions are cancelled.
        if(status != PlaylistStatus.SAVING  &&  playlistLoader != null  &&  (playlistLoader.isPending()  ||  playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(playlistExpander != null  &&  (playlistExpander.isPending()  ||  playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if( intent != null ) {
            final String action = intent.getAction();

            if( Radio87334_PlaylistManager.LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String file = intent.getStringExtra(FILENAME_EXTRA);
                // When the extra is absent the default is one day, 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; intents from createLoadIntent always carry 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);

                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (file == null  ||  "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendErrorBroadcast(file, null);

                } else {
                    final Playlist playlist = loadPlaylist(file, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING even when some playlist came back.
                    if(cancelled  ||  (playlistLoader != null  &&  playlistLoader.isCancelled())  ||  (playlistExpander != null  &&  playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        sendErrorBroadcast(file, null);

                    } else if(playlist == null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra(STATUS_EXTRA, status.name());
                        bcIntent.putExtra(FILENAME_EXTRA, file);

                        broadcastManager.sendBroadcast(bcIntent);

                    } else if(playlist != null) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes the shared current one before receivers are told,
                        // so a receiver that calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        bcIntent.putExtra(FILENAME_EXTRA, file);
                        bcIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }

            } else if(Radio87334_PlaylistManager.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expansion works on the playlist already held in memory, so a load has to succeed
                // first.
                if(currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendErrorBroadcast((String)null, (String)null);

                } else {

                    // The id is read before expansion because currentPlaylist is replaced with the
                    // expanded playlist later on.
                    final String currentPlaylistId = currentPlaylist.id;
                    // getStringArray throws Resources.NotFoundException for an id that is not a
                    // string array, so callers must set all four resource id extras.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int typesResId = intent.getIntExtra(TYPES_RES_ID_EXTRA, 0);

                    final String file = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty file name turns off saving after expansion; a null name does not,
                    // and then savePlaylist ends with ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(file)  &&  intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // The cancel flag may have been set by onStartCommand while this intent waited
                    // in the queue.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast((String)null, currentPlaylist.id);
                        return;
                    } else if(currentPlaylist != null) {
                        Resources resources = getResources();

                        if(resources != null) {
                            // The expander starts with the current playlist's id and title; link,
                            // album, artist and image URL are copied below so the rebuilt playlist
                            // keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if(playlistExpander != null) {
                                final String[] mediaFiles = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);

                                playlistExpander.link = currentPlaylist.link;
                                playlistExpander.album = currentPlaylist.album;
                                playlistExpander.artist = currentPlaylist.artist;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;

                                playlist = playlistExpander.expand(mediaFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over the build result, as it does in the load
                    // path.
                    if(playlistExpander != null  &&  playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendErrorBroadcast((String)null, currentPlaylistId);

                    } else if(playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        sendErrorBroadcast((String)null, currentPlaylistId);

                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        Intent bcIntent = new Intent();
                        bcIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist with the expanded one before the broadcast
                        // carries its id.
                        currentPlaylist = playlist;
                        bcIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                        broadcastManager.sendBroadcast(bcIntent);

                        if(saveAfterExpand) {
                            //savePlaylist verifies that playlist not null and file neither null nor empty

                            savePlaylist(playlist, file);
                        }
                    }
                }
            } else if(Radio87334_PlaylistManager.SAVE_ACTION.equals(action)) {
                // savePlaylist sets SAVING again on success or ERROR_SAVING on failure, so this
                // status only lasts until the file name has been read.
                setStatus(PlaylistStatus.SAVING);

                final String file = intent.getStringExtra(FILENAME_EXTRA);

                //savePlaylist verifies that playlist not null and file neither null nor empty

                savePlaylist(currentPlaylist, file);
            } else if(Radio87334_PlaylistManager.CANCEL_ACTION.equals(action)) {
                //Do nothing here, onStartCommand has already done
            }
        }
    }

    /**
     * Loads the playlist from the given file; returns null when it is missing,
     * older than maxAgeMilliSecs (if positive) or could not be read.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {
        // Stored in the field before loading so a cancel from onStartCommand or onDestroy can set
        // its state while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if(playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the file's age.
                long fileTime = System.currentTimeMillis();
                playlistLoader.load(this, file);

                if(!playlistLoader.isCancelled()  &&  !playlistLoader.hasFailed()) {
                    long elapsed = fileTime - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives elapsed
                    // greater than maxAge, so the status is STALE and null is returned; a
                    // timestamp later than now gives a negative elapsed and also counts as stale.
                    if (maxAgeMilliSecs  >  0  &&  (elapsed  <  0  ||  elapsed  >  maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The status becomes FRESH before the caller checks cancellation, so
                        // onHandleIntent can still overwrite it with CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String file) {
        // Every path that does not reach the successful return falls through to ERROR_SAVING and
        // an error broadcast, including a null playlist and a null or empty name.
        if(playlist != null  &&  file != null  &&  !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the loader field, so a cancel that arrives during the save sets this loader's
            // state.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, file);
                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(file);
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        sendErrorBroadcast(file, null);
    }

    /**
     * Updates the field for this instance and the shared preference for the static readers; both
     * are written on every change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, before it is queued; the
            // cancel flag and the loader and expander states then stop or discard the job running
            // on the worker thread.
            if (Radio87334_PlaylistManager.CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service calls onDestroy, which cancels any loader or expander that
                // is still pending or running.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendErrorBroadcast(String file, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into every error broadcast, so receivers can tell a cancel from
        // a failure or a missing file.
        bcIntent.putExtra(STATUS_EXTRA, status.name());
        if(file != null) {
            bcIntent.putExtra(FILENAME_EXTRA, file);
        }
        if(playlistId != null) {
            bcIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(bcIntent);
    }

    private void sendSavedBroadcast(String file) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(FILENAME_EXTRA, file);

        broadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Uses the same preferences name that getStatus reads.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager", Context.MODE_PRIVATE);

        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

}
