/*
 * An Android activity that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks which entries are downloaded, queued
 * or playing. onCreate builds the playlist from resource arrays, or asks
 * Radio80066_PlaylistManager to load, expand or save it. onStart binds both services and registers
 * three local receivers, and onStop undoes all of that. The player's status broadcasts update the
 * title, the time, the play and pause buttons and the blinking paused clock, then start
 * PlaylistCacheTask, which reconciles cache records with files on disk and with the playing track.
 * Context-menu actions open track-info dialogs, queue downloads, or set a track as a ringtone; the
 * ringtone path first requests permission, and the fields requestCode and pendingType carry its
 * state across those callbacks.
 */
package com.mivorio.dev396765.app375028;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row-click and context-menu callbacks, and View.OnClickListener for the
 * play, pause and stop buttons that onCreate wires to this instance.
 */
public class Radio80066 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {

    /**
     * A {@link BroadcastReceiver} that receives status updates from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives a broadcast from {@link AudioService} updating the user's UI with the
         * player's status.
         * @param context The context in which this {@link BroadcastReceiver} is running.
         * @param intent A Broadcast {@link Intent} from {@link AudioService}.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action goes through the check below. Status from a player working on another
            // playlist, or before the service or the playlist exists (isPlayingThisPlaylist is
            // then false), never reaches the views.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; // only interested in our own playlist
            }
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the STATE extra is missing, so the sender
                // must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Preparing resets the display for a new track: the title comes from the
                    // service, the pause button is shown, and the seek bar and clock return to
                    // zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        // The blinker may have left the clock INVISIBLE halfway through a blink,
                        // so after stopping it the view is forced back to VISIBLE.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blinker, whose runnable flips the clock's visibility on
                    // each run so the paused position flashes.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here. A Stopped
                        // broadcast that arrives after a restart would otherwise leave the bar at
                        // its old position.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the no_track
                        // placeholder, so that placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Each state change redraws every row and starts a fresh cache sync, so the row
                // icons for PLAYING, PAUSED and STOPPED follow the player. This relies on
                // recyclerView having been set in onCreate.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. The same value feeds the seek
                // bar's progress and TimeFormatter; when the bar has not been looked up yet, only
                // the clock text changes.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is replaced by
                // an empty title while the service is Stopped and the title is not already
                // no_track, so a stopped player does not show stale track text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = ""; // clear
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged; any other message replaces
                // it, and statusText records it for saved state.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            // PLAYLIST_LOADED means the manager has read the saved playlist file and exposes the
            // result through its static getCurrentPlaylist.
            if ("com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is evaluated before the playlist field is replaced, so it compares the
                // player with the old playlist. A service that has no playlist yet also counts as
                // using this one; a missing service does not.
                boolean playerIsUsingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Each loaded playlist starts with repeat OFF, and its shuffle mode comes from
                // getShuffleMode, where the stored preference wins over whatever mode the file
                // held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Radio80066_PlaylistManager.getCurrentPlaylist();
                // A null result keeps the existing playlist and skips the whole refresh, including
                // the save.
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. The service is synced first so the new copy inherits its
                    // current track, then the adapter shows it, then savePlaylistFile writes it
                    // back under the same file name.
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    savePlaylistFile();

                    // When the player was on the old playlist or had none, it is pointed at the
                    // new instance with player type 3. This happens even when syncServicePlaylist
                    // took its early return without calling setPlaylist.
                    if (playerIsUsingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A playlist reload can happen while paused, and the blinker must keep
                    // flashing the clock for the reloaded list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the playlist is rebuilt from the resource arrays.
                // expandPlaylist also shows the refresh progress until PLAYLIST_EXPANDED or ERROR
                // arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This handles PLAYLIST_EXPANDED in the same way as a load, but without calling
                // savePlaylistFile, because expandPlaylist already asked the manager to save after
                // expanding. The refresh progress stops even when no playlist came back.
                boolean playerIsUsingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Radio80066_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    if (playerIsUsingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name, so the manager must send a
                // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it ends the
                // refresh progress that expandPlaylist started.
                String statusName = i.getStringExtra(
                        "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean sShowOnStart = true;

    /**
     * Shared by every instance of the activity. isParentReachable passes it this activity and the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Background task that checks the download state of the playlist items against the cache.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * startCacheSync assigns this before execute, and doInBackground dereferences it without a
         * null check, so every task must be given its activity before it runs.
         */
        Radio80066 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record or a row state was written, and onPostExecute
            // then redraws the list. A run that changes nothing leaves the adapter alone.
            boolean playlistUpdated = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, so
            // the task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per run, so a storage or network change during the loop
                // only takes effect on the next run.
                boolean storageMounted = isStorageMounted();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();

                // With a player bound, the loop also marks rows as playing, streaming, paused or
                // stopped. Without one, only the records are checked against files on disk.
                if (activity.audioService != null) {
                    boolean playerIsUsingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playerIsUsingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty(); // default item won't match anything
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per item, so cancel(true) from startCacheSync or onStop
                        // ends the loop at the next item instead of finishing the whole playlist.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            CacheItem ci;
                            CacheItem.CacheState cs;

                            // Example: a record with cached set whose file has been deleted gets
                            // its flag cleared. A DOWNLOADED record whose file exists is flagged
                            // cached; if the file is missing, it falls back to NONE. Both cases
                            // count as an update.
                            if (activity.audioCacheService.hasItem(uri)) {
                                // item is in the cache DB
                                ci = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached loses that flag when its file is gone
                                // or storage is not mounted.
                                if (ci.cached) {
                                    // item is cached
                                    boolean fileExists = storageMounted && activity.hasCachedFile(ci.fileName);

                                    if (!fileExists) {
                                        // item is cached but no file exists
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        playlistUpdated = true;
                                    }

                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // item is downloaded
                                    boolean fileExists = storageMounted && activity.hasCachedFile(ci.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }

                                cs = ci.state;

                                // A QUEUED entry starts downloading only while the network state
                                // allows it, and only for items that are downloadable and not live
                                // streams. Queued streams stay queued.
                                if (downloadingAllowed && cs == CacheItem.CacheState.QUEUED) {
                                    // see if item needs to be downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // Example: track 2 was PLAYING and the user then started track
                                    // 4, or another playlist. Track 2's record still says PLAYING,
                                    // so it is set to STOPPED.
                                    if ((cs == CacheItem.CacheState.PLAYING ||
                                        cs == CacheItem.CacheState.STREAMING) &&
                                        (!playerIsUsingThisPlaylist || !currentTrack)) {
                                        // item no longer matches what is playing
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }

                            // Player state display
                            if (playerIsUsingThisPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    // show play or stream state
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    // show paused state
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistUpdated = true;
                                } // else stopped state, do nothing
                            }
                        }
                    }
                } else {
                    // This branch reconciles the cache without a player: it runs the same file
                    // checks as above and skips the queued-download and playing-state logic.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            CacheItem ci;
                            if (activity.audioCacheService.hasItem(uri)) {
                                // item is in the cache DB
                                ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    // item is cached
                                    boolean fileExists = storageMounted && activity.hasCachedFile(ci.fileName);
                                    if (fileExists) {
                                        // item still has its file
                                        continue;
                                    } else {
                                        // item has no file
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // item is downloaded
                                    boolean fileExists = storageMounted && activity.hasCachedFile(ci.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
            }

            // The result goes back boxed because the task uses the raw AsyncTask type;
            // onPostExecute unboxes it.
            return Boolean.valueOf(playlistUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // onPostExecute runs on the UI thread. A cancelled run, such as one replaced by a
            // newer sync, never redraws the list, so only the latest task's result is shown.
            if (!isCancelled() && b) {
                if (activity.recyclerView != null) {
                    RecyclerView playlistView = activity.recyclerView;
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * -1 marks the value as unset until onCreate fills it from AppInfo.getAppNameResId. It is
     * later passed to AppInfo.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * requestCode holds the pending ringtone request (1 ringtone, 2 notification, 3 alarm), and
     * pendingType holds the track index it applies to. -1 in either field means no request is
     * pending.
     */
    private int requestCode = -1;
    private int pendingType = -1;
    private boolean cacheServiceBound;
    private PlayerType playerMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheListener;
    /**
     * startCacheSync cancels the previous task before replacing it, so at most one task's result
     * updates the list.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The seek bar, clock and title views are looked up on first use. onStop clears seekBar and
     * trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState saves it, onCreate restores it,
     * dismissPlaylistWindow resets it to 0, and processInfo applies it.
     */
    int trackInfoScrollY;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is reused by showToast, so a quick run of mode changes replaces the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * The STATE_ keys live in the activity's own preferences through saveListPosition and
     * restoreListPosition. The KEY_ names below are instance-state bundle keys for the track-info
     * dialog, the title and the refresh state.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_PLAYLIST_STATE = "playerState";
    private static final String STATE_LIST_POSITION = "listIndex";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Named preferences holding the "PLAYLIST_MODE" and "REPEAT_MODE" enum names written by
     * setShuffleMode and setRepeatMode.
     */
    private static final String PLAYER_PREFS_NAME = "com.mivorio.dev396765.app375028.AudioActivity";

    /**
     * Age limit in milliseconds, one day, passed as the MAX_AGE_MILLISECS extra when loading the
     * saved playlist file.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    private Playlist playlist;

    /**
     * Starting colours that applyToolbarColors replaces with the theme's text colour, or with the
     * swatch text colour, before the controls are tinted.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * serviceBindPending stops onStart and playTrack from binding twice while a connection is in
     * flight. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready. onCreate clears
     * it, and onServiceConnected and refreshPlaylistList consume it.
     */
    private boolean autoPlayPending;

    /**
     * Feature switches checked both when the context menu is built and when one of its items is
     * handled. The share action one also decides whether the toolbar keeps its share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Non-null only after onCreateOptionsMenu ran while refreshNeeded was true. Progress calls
     * made before that are deferred through progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when deciding whether to blank the title.
     */
    private String statusText;
    private boolean playlistExpandable;

    /**
     * startRefreshProgress sets this when the menu item does not exist yet, and
     * onCreateOptionsMenu later starts the progress and clears it.
     */
    private boolean progressPending; // true if need to start progress when ready
    private boolean refreshNeeded; // true when need to show refresh option

    /**
     * State of the track-info lookup. pendingTrackItem is the item being looked up,
     * trackInfoLoader its running task, and the trackInfo strings are what processInfo shows.
     * lastBadHtml is read by isTrackInfoChanged and may be written from another thread, hence
     * volatile.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoLoader;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private boolean retainedForConfig;
    /**
     * Toggled by the blinker runnable on each run, so successive runs alternate the clock between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means no colour was picked, so the controls keep their background. The
        // text colour is still applied; there, -1 means resolve it from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected or refreshPlaylistList first sees both the playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created on the thread that builds the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread even when the track-info tasks finish elsewhere.
     */
    private final Handler handler = new Handler(); // used to post track info dialog updates

    private int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio80066_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource instead of being
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the name from the activity type. Example: "Radio".toLowerCase() gives "radio", and
     * the result is "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track: the title, then a parenthesised list of the album, artist
     * and year that are present, then the uri when the item has a URL. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        boolean format1 = false;
        boolean format2 = false;
        boolean format3 = false;

        // A null item leaves the text empty, and the empty text is still wrapped in the
        // listening_to format below.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    format1 = true;
                }

                if (artist != null && artist.length() > 0) {
                    format2 = true;
                }

                if (year != null && year.length() > 0) {
                    format3 = true;
                }

                // The fields join with ", " in the order album, artist, year, and only non-empty
                // ones are used. With all three present the result is "Song (Album, Band, 1999)".
                if (format1 || format2 || format3) {
                    title += " (";
                    if (format1) {
                        title += album;
                        if (format2) {
                            title += ", " + artist;
                            if (format3) {
                                title += ", " + year;
                            }
                        } else if (format3) {
                            title += ", " + year;
                        }
                    } else if (format2) {
                        title += artist;
                        if (format3) {
                            title += ", " + year;
                        }
                    } else if (format3) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                // Without a title, the uri alone is used. If the uri is also empty, the text stays
                // empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request type and track index, then checks WRITE_EXTERNAL_STORAGE. Without the
     * permission it shows a rationale dialog or requests it directly, and
     * onRequestPermissionsResult finishes the job. With the permission it calls setAsRingtone at
     * once and clears the pending state.
     */
    private void startRingtoneFlow(int requestType, int index) {
        requestCode = requestType;
        pendingType = index;

        // check storage permission (prompt if needed)
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // show reason for requesting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface o, int i) {
                                switch(i) {
                                    // The re-request uses the requestCode field, which holds the
                                    // same 1 to 3 value, so onRequestPermissionsResult can map it
                                    // to a ringtone type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission again
                                        ActivityCompat.requestPermissions(Radio80066.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;

                                    default:
                                        // reset state
                                        requestCode = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // reset state
                                requestCode = -1;
                                pendingType = -1;
                            }
                        }
                );
            } else {
                // get permission
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // permission accepted, go to confirm
            switch (requestType) {
                // Maps request types to RingtoneManager types: 1 is the ringtone, 2 the
                // notification sound, 3 the alarm sound. onRequestPermissionsResult uses the same
                // mapping, and any other value does nothing.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // reset state
            requestCode = -1;
            pendingType = -1;
        }
    }

    final private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service instance comes from the binder's serviceRef and may be null, which is
            // why the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // synchronize the UI with the playback state of the service
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist asPl = audioService.getPlaylist();
                // There are three cases. A service with no playlist, or an empty one, gets ours
                // without auto-start. A service already on the same playlist is kept, and we adopt
                // its instance so the current index and state match. A service on another playlist
                // is left alone.
                if (asPl == null || asPl.size() == 0) {
                    // service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                 } else if (playlist.isSameAs(asPl)) {
                    // replace our playlist with the player's
                    playlist = asPl;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(asPl);
                    }
                }

                // start playback if requested
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, so the next onStart binds again.
            serviceBound = false;
        }
    };

    /**
     * A {@link ServiceConnection} attached to the {@link AudioCacheService}.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The current cache file is set before its load is requested, and the sync runs last
            // so the cache task checks the loaded records.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio80066_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Playback needs both the adapter's item at this index and a service. The item comes from the
     * adapter, so nothing plays before refreshPlaylistList has installed one. The index is set on
     * the playlist first so the service starts at it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);

            // The service is started as well as bound, so playback continues after onStop unbinds.
            startService(serviceIntent);
            // Clearing the cached title view makes updateNowPlaying read the now-playing text from
            // the service again, because it only sets the title when this reference is null.
            trackTitleView = null;

            // If the service is not bound yet, a bind is started and onServiceConnected refreshes
            // the display. Otherwise the display is refreshed at once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The clock view is looked up on first use, and nothing happens while the layout has no such
     * view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
     * by itself on pause or stop. A position of -1 shows "0:00". Without a seek bar, it posts on
     * the clock view instead.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
           if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
            }
        }
    }
    };

    /**
     * The pause button replaces the play button only when the player is playing and on this
     * playlist. Example: while another playlist is playing, this screen still shows play.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean hidePlay = false;
        if (playing && isPlayingThisPlaylist()) {
            // hide play button, show pause button if currently playing this playlist
            hidePlay = true;
        }

        // update main view
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each run of this runnable swaps the clock between visible and invisible using blinkVisible.
     * Callers that stop the blinker set the clock back to VISIBLE themselves.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets the status text shown as the track title.
     *
     * @param text The text to show.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is saved with the
        // instance state and restored on recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * False when either the service or the playlist is missing. Otherwise it is whatever
     * Playlist.isSameAs says about the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean usingPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            usingPlaylist = playlist.isSameAs(p);
        }
        return usingPlaylist;
    }

    /**
     * A null argument never counts as changed. Any other value counts as changed unless it equals
     * lastBadHtml, so a null lastBadHtml makes every non-null value count as changed.
     */
    private boolean isTrackInfoChanged(String html) {
        boolean changed = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * This is called from PlaylistCacheTask on its background thread. Without a cache service, or
     * with a null or empty file name, it returns false without touching the file system.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the service's current track
     * when it is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match, this returns early unless it is the same
        // playlist as the new one. It then keeps the service's current index if that still points
        // at the playing item. Otherwise it searches the new playlist by item, then by uri, and
        // applies the index only if it is valid. Example: the playing item moved from index 5 to
        // 2, so indexOf gives 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // attempt to find the current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new copy takes the service's playback state whether or not the index was
                // recovered, so rows and buttons start from the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * May be called from track-info task callbacks, so all dialog work is posted to the handler.
     * The progress dialog is removed before the info dialog is shown, and onPrepareDialog then
     * fills the info views through processInfo.
     */
    void showTrackInfo(AudioItem pendingItem, final TrackInfo info) {
        stopCurrentInfoThreads();
        final AudioItem item = pendingItem;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RADIO_GETTING_INFO);

                    String shoutcast = "";

                    if (info != null && info != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune". With no song title, only the item title
                        // remains.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream status text is built from the info fields: online when status
                        // is non-zero, offline when it is zero, then the current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are cleared because this path has no such data, and
                    // processInfo then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    dismissPlaylistWindow();

                    showingTrackInfo = true;
                    showDialog(DIALOG_RADIO_TRACK_INFO);

                    // The analytics label is chosen by isTrackInfoChanged applied to the item's
                    // uri: true gives the first label, false the second.
                    Analytics.logEvent("Radio",
                            "Show Track Info",
                            isTrackInfoChanged(item.uri) ?
                                    "Valid 7.html" :
                                    "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void stopCurrentInfoThreads() {
        // Only the references are dropped. The running task is not cancelled here, but the
        // progress dialog's cancel listener sees a null trackInfoLoader and does nothing.
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void dismissPlaylistWindow() {
        trackInfoScrollY = 0;
    }

    /**
     * A new task is made on every call, because an AsyncTask can execute only once. Cancelling the
     * old one first keeps its stale result from redrawing the list. Callers are the cache
     * connection and each STATE_CHANGED broadcast.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Fills the info dialog only while it is showing and its view exists. The title falls back to
     * track_has_no_title. Each optional section (artist, album, year, stream status, description)
     * shows its heading, divider and text only when its string is non-empty, and is set to GONE
     * otherwise.
     */
    void processInfo() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                String title;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                text.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description has been laid out.
                    // Scrolling at once could land short while the content height is still
                    // unknown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * If the refresh menu item exists, its action view is expanded now. Otherwise progressPending
     * records the request so onCreateOptionsMenu can start it later. Example: a refresh that
     * begins during onCreate is shown once the menu is built.
     */
    private void startRefreshProgress() {
        boolean progress = true;
        MenuItem action;
        if (refreshMenuItem != null) {
            action = refreshMenuItem;
            progress = false;
            MenuItemCompat.expandActionView((MenuItem) action);
        }
        progressPending = progress;
    }

    /**
     * Clearing progressPending as well keeps a refresh that ended before the menu was built from
     * showing progress later.
     */
    private void stopRefreshProgress() {
        MenuItem action;
        if (refreshMenuItem != null) {
            action = refreshMenuItem;
            MenuItemCompat.collapseActionView(action);
        }
        progressPending = false;
    }

    /**
     * Acts only while the player is on this playlist. The title is fetched only when no title view
     * is cached. The progress chain is removed before being posted again, so repeated calls keep
     * one 1000 ms chain instead of stacking several.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int ms = audioService.getPosition();
                if (ms != -1) {
                    setCurrentTimeText(TimeFormatter.format(ms));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
           } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseVisibility(audioService.isPlaying());
       }
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist, not through the
     * intent, so it must be set before the SAVE service starts.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.action.SAVE", null, this,
                Radio80066_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80066_playlist.json");
        Radio80066_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, which the adapter may report for a click without a position, are
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80066");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each item's group id names the action and its item id carries the track index, which
        // onContextItemSelected reads back. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group is used as the menu ID, so that specific items can be handled later
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) { // the item's ID is the track index
            boolean playlistUpdated = false;
            Intent i;
            AudioItem audioItem;
            String message;
            int index;
            switch (item.getGroupId()) {
                // This only records the item and shows the progress dialog; onPrepareDialog then
                // starts the actual lookup.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_RADIO_GETTING_INFO);
                        }
                    }
                    break;

                // Live streams and items that are not downloadable are skipped. When the cache
                // service is not bound, the download is started through an intent with AUTOPLAY
                // false.
                case MENU_GROUP_ADD_TO_QUEUE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(item.getItemId());
                        if (item1 != null && item1.isDownloadable()) {
                            if (!item1.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    i = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item1.uri);
                                    i.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);

                                    startService(i);
                                } else {
                                    audioCacheService.downloadFile(item1.uri);
                                }
                            }
                        }
                    }
                    break;

                // Builds a PLAY intent for the service, wrapped in a PendingIntent that fires when
                // the download completes. It carries the track index, player type 3, playlist id,
                // manager prefix, optional title, and a nested PendingIntent that reloads the
                // saved playlist file.
                case MENU_GROUP_IMMEDIATE_PLAY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(item.getItemId());
                        if (item1 != null ) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                // play immediately once the download is available
                                int queueRequestCode = RequestCodes.next();
                                Playlist queuePlaylist = playlist;
                                String queueTitle = item1.title;
                                Intent queueIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY",
                                        null, this, AudioService.class);
                                queueIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", item.getItemId());
                                queueIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                                if (queuePlaylist != null) {
                                    queueIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", queuePlaylist.id);
                                }
                                queueIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio80066_PlaylistManager.getActionPrefix());

                                if (queueTitle != null && !queueTitle.isEmpty()) {
                                    queueIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", queueTitle);
                                }

                                Intent playlistLoadIntent = Radio80066_PlaylistManager.createLoadIntent(this, "Radio80066_playlist.json");

                                queueIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0)
                                );
                                PendingIntent queuePendingIntent = PendingIntent.getService(this, queueRequestCode, queueIntent, 0);

                                if (queuePendingIntent != null) {
                                    // queue the item to play when its download completes
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(item1.uri, false, true, queuePendingIntent);
                                    } else {
                                        // Build the intent that will start up the audio cache service
                                        i = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        // add the uri to download
                                        i.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item1.uri);

                                        i.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                        i.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", queuePendingIntent);

                                        // start the service
                                        startService(i);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio80066");

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_QUEUED_DOWNLOAD:
                    // A queued download can only be cancelled through a bound service; without
                    // one, the action does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(item.getItemId());
                        if (item1 != null ) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case MENU_GROUP_REMOVE_FROM_STORAGE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(item.getItemId());
                        if (item1 != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                // add the uri to delete
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item1.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCacheFile(item1.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_NOW_PAUSED:
                case MENU_GROUP_PLAY_NOW_STOPPED:
                    playTrack(item.getItemId());
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80066");
                    break;

                // Pause is sent only when the player is on this playlist and the chosen row is its
                // current track, so pausing from an unrelated row does nothing.
                case MENU_GROUP_DO_PAUSE:
                    index = item.getItemId(); // index of track
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        if (playlist.isSameAs(p) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_STREAM:
                    index = item.getItemId(); // index of track
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        if (playlist.isSameAs(p) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                // On the current track of the active playlist, a reset stops playback and sets the
                // stored progress to 0. On any other row only the progress is reset, and that
                // needs the cache service. The list is redrawn only when something changed.
                case MENU_GROUP_RESET:
                    index = item.getItemId(); // index of track
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        if (playlist.isSameAs(p) && playlist.isCurrentIndex(index)) {
                            playlistUpdated = true;

                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            playlistUpdated = true;
                        }

                        if (playlistUpdated) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        i = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(item.getItemId());
                            if (item1 != null) {
                                message = buildListeningText(item1);
                                // When the built text is empty, the share falls back to the
                                // listening_to text with the app name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;

                // On API 23 and later, writing system settings needs the user's grant from the
                // settings screen. Without it, requestWriteSettings asks first and
                // onActivityResult resumes startRingtoneFlow with the same type and index.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            startRingtoneFlow(1, item.getItemId());
                        } else {
                            requestWriteSettings(1, item.getItemId());
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            startRingtoneFlow(2, item.getItemId());
                        } else {
                            requestWriteSettings(2, item.getItemId());
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            startRingtoneFlow(3, item.getItemId());
                        } else {
                            requestWriteSettings(3, item.getItemId());
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled in the switch reports the event as consumed; unknown groups
            // return from the default branch through super.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vId = v.getId();

        switch (vId) {
            case R.id.play:
                // Play always hands this playlist to the service and starts it at the playlist's
                // current index, or 0 without a playlist. A player on another playlist is switched
                // to this one.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // always start the service and start playing current track
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);

                    startService(serviceIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80066");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;


            // When the player is on this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the list is redrawn, with no
            // playback started.
            case R.id.prev:
                boolean playerIsUsingThisPlaylist = isPlayingThisPlaylist();
                if (playerIsUsingThisPlaylist) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                playerIsUsingThisPlaylist = isPlayingThisPlaylist();
                if (playerIsUsingThisPlaylist) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;


            case R.id.indicator_shuffle:
                // This flips the mode read by getShuffleMode, so a stored preference decides the
                // current state even when the playlist holds a different one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The mode cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist
                // the mode reads as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Ids for the managed dialogs shown through showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_RADIO_TRACK_INFO = 2;
    private static final int DIALOG_RADIO_GETTING_INFO = 3;

    /**
     * Context-menu group ids, each naming one action. The menu item id is the track index, so one
     * row's menu can hold several actions for the same track.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_IMMEDIATE_PLAY = 11;
    private static final int MENU_GROUP_ADD_TO_QUEUE = 12;
    private static final int MENU_GROUP_CANCEL_QUEUED_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW_PAUSED = 14;
    private static final int MENU_GROUP_PLAY_NOW_STOPPED = 15;
    private static final int MENU_GROUP_DO_PAUSE = 16;
    private static final int MENU_GROUP_CANCEL_STREAM = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_REMOVE_FROM_STORAGE = 19;


    /**
     * Managed dialogs are built once and reused until removeDialog. The inflated info view is kept
     * in trackInfoView for processInfo and onSaveInstanceState. Both close paths of the info
     * dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_RADIO_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_RADIO_GETTING_INFO:
                ProgressDialog g = new ProgressDialog(this);
                dialog = g;
                g.setMessage(getString(R.string.getting_track_info));
                g.setIndeterminate(true);
                g.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup. removeDialog
                        // makes the next request build a fresh dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_RADIO_GETTING_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * onPrepareDialog runs on every showDialog, so the lookup starts here each time the progress
     * dialog appears, and the info views are refilled each time the info dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_RADIO_TRACK_INFO:
                processInfo();
                break;

            case DIALOG_RADIO_GETTING_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // use Shoutcast status lookup
                        if (isTrackInfoChanged(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask loader = new StreamInfoTask(new Radio80066_StreamInfoListener(this, item));
                            trackInfoLoader = loader;
                            loader.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Radio80066_MetadataCallback listener = new Radio80066_MetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String uri = item.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set. Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                                String pathName = playlist != null ? playlist.folder : null;
                                if (pathName != null && !"".equals(pathName)) {
                                    uri = pathName + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio80066_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // use remote lookup
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoLoader = remoteTask;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item, which can happen after recreation, an error runnable
                    // is posted and the failure is logged to analytics.
                    if (handler != null) {
                        handler.post(new Radio80066_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with its icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            // change the share item style
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A progress request made before the
        // menu existed is applied now through startRefreshProgress.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and the service reference dropped before the superclass
        // tears the activity down.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // With a track loaded, the share text is the service's now-playing text, unless it
                // is empty or the no_track string, followed by the current item's uri when it has
                // a URL. Otherwise it is built from the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                        !text.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, text);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else {
                    // retrieved from current playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        message = buildListeningText(item1);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, because expanding replaces the playlist and
                // refreshPlaylistList scrolls back to the saved position.
                saveListPosition();
                expandPlaylist();
                handled = true;
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80066");
                Analytics.logEvent("Radio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; without one, the
            // event goes on to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here go to the superclass, including both shuffle items, which change
        // the mode but leave handled false.
        return handled || super.onOptionsItemSelected(item);
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types used by setAsRingtone are expected; any
                // other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index with an item, not a live
     * stream, and telephony when the type is a ringtone. The first failure shows a toast and
     * returns; if all pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony()) {
            // no ringtones on wifi-only devices
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    /**
     * The mode is set on both the local playlist and the service's, which may be different
     * objects. It is also committed under "PLAYLIST_MODE", which getShuffleMode reads back and
     * which overrides a playlist's own mode on each load.
     */
    private void setShuffleMode(Playlist.ShuffleMode state, String message) {
        if (playlist != null) {
            playlist.shuffleMode = state;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = state;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", state.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its own setter, the local playlist directly, and the enum
     * name is committed under "REPEAT_MODE". A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind starts with the START action and player type 3. serviceBindPending prevents a
        // second bind while the first connection is still in progress.
        if (!serviceBound && !serviceBindPending ) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null. onStop unregisters and nulls them, so each
        // start registers exactly one of each with the LocalBroadcastManager created in onCreate.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio80066.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio80066.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio80066.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This usually does nothing, because the service connects asynchronously after binding;
        // onServiceConnected refreshes again when it does.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Radio80066_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The cache task is cancelled before the services are unbound, so its background loop
        // stops at the next item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered before the cached views are dropped, so no broadcast updates
        // views after the activity has stopped.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress chain is removed, and the cached views are cleared so they are looked up
        // again on the next start.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        stopRefreshProgress();

    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is kept but not written to the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressPending);
        savedState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as being recreated for a configuration change; onPause clears the
        // flag again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause, so a later
        // refreshPlaylistList can scroll back.
        saveListPosition();
        retainedForConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. If the manager last expanded the
        // playlist, it is expanded again; if it last saved it, the file is loaded with the one-day
        // age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio80066_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // This must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Radio80066_activity_title);

        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            // The stub becomes the radio controls layout. NO_ID keeps the inflated layout's own id
            // instead of giving it the stub's id.
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View inflated = audioControlsStub.inflate();
            if (inflated == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // A local flag shadows the field. Both are restored from the bundle, but the local one is
        // also true when a lookup was pending, and only the local one decides the load age below.
        boolean showingTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        if (savedState != null) {
            this.showingTrackInfo = showingTrackInfo = savedState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedState.getParcelable(KEY_GETTING_TRACK_INFO);
            showingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            refreshNeeded = savedState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity does not replay
        // the auto-play request.
        if (intent != null && savedState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        // load or build the playlist
        boolean playlistInitialized = Radio80066_PlaylistManager.isLoading(this);
        if (!playlistInitialized) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio80066_track_types,
                    R.array.Radio80066_track_files);
            if (playlistExpandable) {
                refreshNeeded = true; // toolbar refresh
                long age = 0;
                // When no info dialog was showing or pending, the load uses MAX_PLAYLIST_AGE;
                // otherwise it passes 0.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    age = MAX_PLAYLIST_AGE;
                }
                loadPlaylistWithMaxAge(age); // load playlist
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with a
                // fixed id, AUTOMATIC source, the stored shuffle mode and repeat OFF, then shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio80066/radio_playlist_33";

                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio80066_track_files,
                        R.array.Radio80066_track_titles,
                        R.array.Radio80066_track_descriptions,
                        R.array.Radio80066_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistList();
            }
        } else {
            if (savedState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Radio80066_track_types,
                        R.array.Radio80066_track_files);
                playlistExpandable = refreshNeeded;
            } // else already set

            // notify user of refresh progress
            if (Radio80066_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads for device
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // "window" is the window service name; the rotation is read once here.
        Display d = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    private void showToast(String message) {
        // A null or empty message shows nothing, and the single Toast is created on first use.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from its resources.
     */
    private void expandPlaylist() {
        // The manager is given a built playlist carrying the id, source, shuffle and repeat
        // settings before EXPAND starts. The intent passes resource ids and the file name, and
        // asks for a save afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent i = new Intent("com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio80066_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio80066/radio_playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio80066_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80066_track_files);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80066_track_titles);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80066_track_descriptions);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80066_track_types);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80066_playlist.json");
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshProgress();
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager reads the saved file subject to the age limit and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent i = new Intent("com.mivorio.dev396765.app375028.Radio80066.PlaylistManager.action.LOAD", null, this,
                Radio80066_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80066_playlist.json");
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void applyToolbarColors(int color) {
        // -1 means use the toolbar theme's text colour. If the theme attribute does not resolve,
        // the previous toolbarTextColor stays. The play, pause and stop icons are tinted with
        // SRC_IN, and the title and clock take the same colour.
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }

        toolbarTintColor = toolbarTextColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Retrieves the audio player's SharedPreferences.
     *
     * @return The SharedPreferences of the audio player.
     */
    private SharedPreferences getPrefs() {
        // Private preferences under PLAYER_PREFS_NAME, separate from the activity's own
        // preferences used for the list position.
        return getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins, then the local playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void refreshPlaylistList() {
        if (recyclerView != null) {
            // The adapter is created on the first call with the radio row layout and this activity
            // as its listeners; later calls only swap in the new playlist. The list then scrolls
            // to the saved position.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80066));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();


            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a playing service is never interrupted. Example: the service is paused
            // on this same playlist, so nothing plays and the index is still discarded.
            if (playlist != null && audioService != null) {
                boolean playAfterLoad = false;
                if (autoPlayIndex >= 0) {
                    boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playAfterLoad = true;
                    } else if (audioService.isPaused()) {
                        if (!playlistMatch) {
                            playAfterLoad = true;
                        }
                    }

                    if (playAfterLoad) {
                        playTrack(autoPlayIndex);
                    }

                    autoPlayIndex = -1;
                } else if (autoPlayPending) {
                    boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playAfterLoad = true;
                    } else if (audioService.isPaused()) {
                        if (!playlistMatch) {
                            playAfterLoad = true;
                        }
                    }

                    if (playAfterLoad) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play request there is nothing to consume, so the method returns
                    // here.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        // Before API 23 the app may write system settings without asking, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettings(final int reason, final int index) {
        requestCode = reason;
        pendingType = index;
        // The positive button opens the system write-settings screen for this app's package with
        // result code 50, which onActivityResult handles. Any other button, or cancelling, clears
        // the pending ringtone state.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // get permission
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    default:
                        // reset state
                        requestCode = -1;
                        pendingType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // reset state
                requestCode = -1;
                pendingType = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                                             DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by the button value it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    // The saved type and index are reused only if no dialog path cleared them
                    // meanwhile. A refused grant clears them.
                    if (this.requestCode != -1 && pendingType != -1) {
                        startRingtoneFlow(this.requestCode, pendingType);
                    }
                } else {
                    this.requestCode = -1;
                    pendingType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case 1:
                // Codes 1 to 3 come from the ringtone flow. setAsRingtone reads pendingType before
                // the reset below. Pending state is cleared for every code, including unrelated
                // ones passed to super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        // reset state
        requestCode = -1;
        pendingType = -1;
    }

    /**
     * Restores the previous state of the list position.
     */
    private void restoreListPosition() {
        // Uses the activity's own preferences, defaulting to the top of the list when no position
        // was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(STATE_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, as with an empty or unlaid list,
            // is stored as 0. The playlist's playback state and current index are saved alongside.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_POSITION, topIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        // "phone" is the telephony service name. A device without a TelephonyManager counts as
        // having telephony; only PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED, so read-only media count as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
