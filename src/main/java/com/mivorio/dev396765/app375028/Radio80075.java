/*
 * Runs a radio playlist screen: a RecyclerView list with play, pause and stop controls, where
 * playback goes through a bound AudioService and download state through a bound AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Radio80075_PlaylistManager to load or expand it, and that result comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes each of those steps. The playlist field, audioService and audioCacheService are shared by
 * the receivers, the service connections, CacheSyncTask and the menu handlers, so nearly every
 * path checks them for null first. Long-pressing a row can set a track as ringtone, notification
 * or alarm sound after write-settings and storage permission checks, share text, manage downloads,
 * or open a track info dialog filled by a background lookup.
 */
package com.mivorio.dev396765.app375028;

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

public class Radio80075 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Its onReceive returns without acting on any broadcast it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the playback broadcasts filtered in onStart. Nothing happens until the service
         * is bound and holds this activity's playlist, because isPlayingThisPlaylist is false
         * while audioService is null or on another list. Broadcasts about other playlists
         * therefore never touch this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the exact name of an AudioService.PlaybackState
                // constant; valueOf throws for any other text, including null.
                String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: take the title from the service, show the pause
                    // button, make the time steady, and put both the seek bar and the time back at
                    // the start.
                    case Preparing:
                        if (Radio80075.this.audioService != null) {
                            setTrackTitle(Radio80075.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // updateNowPlayingUi redraws the title and time, and restarts the one-second
                    // progress loop while the service is playing.
                    case Playing:
                        Radio80075.this.updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused: show the play button and make the elapsed time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        // resetProgress looks the seek bar up again if needed, since onStop drops
                        // the cached reference.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared only when it holds something other than the
                        // no-track text, so a no-track message survives a stop. Example: a title
                        // showing a reconnecting message becomes empty once the player reports
                        // Stopped.
                        if (Radio80075.this.statusText != null && !Radio80075.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // clear eg. Radio loading or Reconnecting
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows so per-row playing indicators follow the
                // service. A fresh CacheSyncTask then reconciles the cache states with what the
                // player is now doing.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar when one exists and is always formatted into
                // the time text; a missing extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the no-track string. Non-empty text is blanked only
                // while the service reports Stopped and the current title isn't the no-track
                // string, so a stopped player doesn't pick up a new track title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // don't clear out reconnecting and other stream feedback
                    if (Radio80075.this.audioService != null && Radio80075.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's success and error actions; neither
         * branch acts on them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from Radio80075_PlaylistManager. LOADED and EXPANDED both adopt the
         * manager's shared current playlist as this screen's list. NOT_LOADED falls back to
         * expanding from resources, and ERROR only ends the refresh action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because isSameAs must compare
                // against the old list. A service with no playlist counts as using ours, so it is
                // handed the new one below.
                boolean isPlaylistBeingUsed = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        // the service is currently using our playlist so keep it that way
                        isPlaylistBeingUsed = true;
                    }
                }
                // Repeat is reset to OFF on every load; shuffle follows the saved preference
                // through currentShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager leaves its result in a static holder rather than in the broadcast;
                // null means nothing usable was produced, and the screen keeps its current list.
                Playlist pl = Radio80075_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist must run before the redraw, so that the new list already
                    // carries the service's current track index and playback state when rows are
                    // bound.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the LOADED path writes the list back through the manager; the EXPANDED
                    // path relies on the SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    savePlaylistToFile();
                    // isPlaylistBeingUsed can only be true when audioService was non-null above,
                    // so this call has a service to use.
                    if (isPlaylistBeingUsed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Adopting a reloaded list sends no new state broadcast, so without this a
                    // paused player would show a steady time.
                    if (Radio80075.this.audioService != null && Radio80075.this.isPlayingThisPlaylist() && Radio80075.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be read, so the list is rebuilt from the resource arrays;
                // the outcome returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, but without saving to file and without the paused-blink
                // check.
                boolean isPlaylistBeingUsed = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        isPlaylistBeingUsed = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist pl = Radio80075_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaylistBeingUsed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager produced no playlist, so the refresh action view is
                // always collapsed once an expansion reports back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh action; other statuses are ignored. The
                // extra must name a PlaylistStatus constant, or valueOf throws.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-uri state with the disk and the
     * player. Cached flags are dropped when files vanish, finished downloads are promoted or
     * reset, queued downloads are started when allowed, and the active track is marked playing,
     * streaming or paused. It returns whether anything changed, so onPostExecute can redraw the
     * list. startCacheSync sets activity before execute and cancels any earlier run.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Used only for the null check; the loops below read activity.playlist again.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Mount state and download permission are sampled once per pass, so every item is
                // judged against the same two values.
                boolean storageMounted = isExternalStorageMounted();
                // Queued items are started below only when NetworkState.isDownloadAllowed returns
                // true.
                boolean mobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item matters only when the service is on this list;
                    // otherwise the AudioItem.empty() placeholder is what each row is compared
                    // against.
                    boolean isPlaylistBeingUsed = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem = isPlaylistBeingUsed ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // count is read once, so the pass covers the rows the list had when it
                    // started.
                    int count = activity.playlist.size();
                    // cancel(true) from startCacheSync or onStop ends the loop before the next
                    // item rather than partway through one.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        // Rows whose getItem returns null are skipped entirely.
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            // Cache entries are keyed by the item's uri.
                            String key = ai.uri;
                            boolean isActiveItem = ai.isSameAs(activeItem);
                            // clean up cache states
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(key);
                                if (item.cached) {
                                    // A cached flag is kept only while storage is mounted and the
                                    // file still exists on disk; losing either drops the item back
                                    // to uncached.
                                    if (!(storageMounted && activity.cachedFileExists(item.fileName))) {
                                        // Only the cached flag is cleared here; the item's state
                                        // is left as it was.
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.cachedFileExists(item.fileName)) {
                                        // cache fully
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // go back to non-cached remote file
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Example: a QUEUED downloadable file starts downloading when
                                // downloads are allowed, and a PLAYING entry left on a track the
                                // service has moved away from becomes STOPPED.
                                CacheItem.CacheState itemState = item.state;
                                if (mobile && itemState == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that aren't downloadable stay queued.
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(ai.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistBeingUsed || !isActiveItem)) {
                                    // Clears a stale playing or streaming marker left on a row the
                                    // service has moved away from, or on a list the service isn't
                                    // using at all.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active row's state mirrors the player, and this runs even when
                            // the uri has no cache entry yet.
                            if (isPlaylistBeingUsed && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // isStreaming decides between STREAMING and PLAYING for
                                        // the same active row.
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    // must be stopped
                                    continue;
                                }
                                // Set only for playing or paused; the stopped case skips it
                                // through continue.
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run, so no row can be marked
                    // as playing or paused.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String key = ai.uri;
                            // clean up cache states
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(key);
                                if (item.cached) {
                                    if (storageMounted && activity.cachedFileExists(item.fileName)) {
                                        // A cached item whose file is still present needs no
                                        // change, so continue skips setting changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only DOWNLOADED entries need promotion or reset; all
                                        // other uncached states are left alone.
                                        continue;
                                    }
                                    if (storageMounted && activity.cachedFileExists(item.fileName)) {
                                        // cache fully
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // go back to non-cached remote file
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws all rows only when the pass changed something, wasn't cancelled, and the
            // list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Set by startCacheSync before execute; doInBackground dereferences it without a null
         * check.
         */
        Radio80075 activity;
    }

    /**
     * -1 until onCreate resolves the app name resource id, which the share text falls back to.
     */
    int appId = -1;
    private LocalBroadcastManager broadcastManager;
    private Radio80075.CacheSyncTask cacheSyncTask;

    /**
     * Keeps at most one sync pass alive: the previous task is cancelled with interruption, and a
     * new one is created because an AsyncTask instance can execute only once. Called after each
     * playback state change and when the cache service connects.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private String statusText;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Request group (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the row whose sound request is waiting on permission; -1 means none.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    boolean showingTrackInfo;
    private int toolbarColor; // background color of the controls
    private boolean needRefreshAction; // the refresh action goes in the Options menu
    /**
     * Set when the refresh action view was asked for before the options menu existed.
     * onCreateOptionsMenu expands it once the item is found, and the flag is kept across rotation.
     */
    private boolean progressWhenReady;
    /**
     * Null until the menu is built, and null when the menu has no refresh item;
     * startRefreshAnimation uses that to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the first track is played once both the service and the list are ready. onCreate
     * sets it false, and it is cleared after use.
     */
    private boolean playFirstTrack;
    private boolean retainingConfig; // true during configuration changes, like screen rotation
    /**
     * Whether the list comes from the manager's load and expand cycle rather than being built
     * directly; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheStateListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // default control colors until the theme colors are known
    private int controlColor = -536870913;
    private int controlColorAlt = -536870913;
    private SeekBar seekBar;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 if none. It is played once,
     * by the service connection or by refreshPlaylistView, whichever finds both the list and the
     * service ready.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Next visibility for the blink step: true shows the time and false hides it. It is flipped on
     * every step.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that
     * constructed it.
     */
    private final Handler handler = new Handler();
    /**
     * Each step the BlinkController runs toggles the elapsed-time view between visible and
     * invisible; stopTimeBlink stops it and forces the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio80075.this.timeCurrentView != null) {
                int visibility = Radio80075.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE;
                Radio80075.this.timeCurrentView.setVisibility(visibility);
                Radio80075.this.timeBlinkOn = !Radio80075.this.timeBlinkOn;
            }
        }
    });
    /**
     * Set by serviceConnection and cleared in onDestroy; it is null until binding completes, so
     * every use is guarded.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and unbinding or disconnection.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart and playTrack from binding a second time while a bind is still in flight;
     * onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Gates for the context menu's sound and share entries; they start true, and this class never
     * changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share action is shown as a toolbar action or removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Progress loop: reads the player position, shows it on the seek bar and in the time text, and
     * reschedules itself one second later only while the service is playing, so it ends on its own
     * after pause or stop. updateNowPlayingUi starts it and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio80075.this.audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; the bar still receives the
                    // -1, and the time shows 0:00.
                    int playerPosition = Radio80075.this.audioService.getPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setTimeText(TimeFormatter.format(playerPosition));
                    } else {
                        seekBar.setProgress(playerPosition);
                        setTimeText("0:00");
                    }
                    if (Radio80075.this.audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int playerPosition = Radio80075.this.audioService.getPosition();
                    if (playerPosition != -1) {
                        setTimeText(TimeFormatter.format(playerPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (Radio80075.this.audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once the playback service binds. It refreshes the controls, then reconciles
        // playlists: an empty service gets this list, a service already on the same list gives its
        // own copy back to the activity, and a service on a different list is left alone. Finally
        // any pending autoplay or first-track request is served.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
            Radio80075.this.audioService = binder.serviceRef.get();
            Radio80075.this.serviceBound = true;
            Radio80075.this.updateNowPlayingUi();
            // A service that was already paused on this list sends no new state broadcast, so the
            // blink is started here.
            if (Radio80075.this.audioService != null && Radio80075.this.isPlayingThisPlaylist() && Radio80075.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = Radio80075.this.audioService.getPlaylist();
                // setAutoStart(false) hands the list over without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet, so give it the current one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    boolean forcePlay = false;
                    audioService.setAutoStart(forcePlay);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // the service is currently using the expected playlist
                    playlist = servicePlaylist; // pick up new playlist data
                    // Adopting the service's object makes index and state changes made by the
                    // service show in this list, and the adapter is pointed at the same object.
                    audioService.playerType = 3;
                    boolean forcePlay = false;
                    audioService.setAutoStart(forcePlay);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track asked for by the launching intent wins over playFirstTrack. Both are
                // cleared, so refreshPlaylistView won't start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstTrack = false; // handled by our call to playTrack after the service is bound
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio80075.this.serviceBound = false;
        }
    };

    /**
     * Row tap: negative positions are ignored; otherwise the track plays and a Play event is
     * logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80075");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Once the cache service binds, it selects the shared cache file, asks the service to load
     * this screen's cache file, and runs a sync pass. On disconnect the bound flag and the
     * listener are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) rawBinder;
            Radio80075.this.audioCacheService = binder.serviceRef.get();
            Radio80075.this.cacheServiceBound = true;
            // The shared cache file is selected before loading, so the sync pass that follows
            // compares the loaded entries with the disk.
            Radio80075.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Radio80075.this.audioCacheService.requestLoad("Radio80075_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio80075.this.cacheServiceBound = false;
            Radio80075.this.cacheStateListener = null;
        }
    };

    /**
     * True only when the service is bound, this screen has a list, and the service's list is the
     * same one by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * Activity.getPreferences(0), the per-activity file that the scroll-position methods use.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 if nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // Example: if rows 0 to 2 are partly hidden and row 3 is the first whole one, 3 is stored;
        // when no row is fully visible, 0 is stored.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The saved preference wins; otherwise the playlist, then the service, then SEQUENTIAL.
        String savedMode = getPreferences().getString("PLAYLIST_MODE", null);
        // A saved name that isn't a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Called by the lookup listeners. The dialog work is posted to the handler, so it runs on the
     * handler's looper whichever thread calls this. In order, it drops the progress dialog, copies
     * the result into the trackInfo fields, resets the scroll, then shows dialog 2, whose
     * onPrepareDialog fills the views from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        stopTrackInfoLoading();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio80075.this.removeDialog(3);
                    Radio80075.this.fillTrackInfo(item, trackInfo);
                    Radio80075.this.resetTrackInfoDialog();
                    Radio80075.this.showingTrackInfo = true; // before showDialog, which will cause it to actually show
                    Radio80075.this.showDialog(2);
                    // The analytics label depends on whether this uri differs from the last one
                    // recorded as failing.
                    Analytics.logEvent("Radio", "Show Track Info", Radio80075.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void stopTrackInfoLoading() {
        // Only the references are dropped; the task itself isn't cancelled, unlike in the progress
        // dialog's cancel listener and in onDestroy.
        trackInfoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoDialog() {
        // A newly opened info dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from a stream lookup. With real info, the song title follows the
     * item title after a blank line: item "Station" and song "Tune" give "Station", an empty line,
     * then "Tune". The stream section lists online status, listeners, peak, maximum and bitrate,
     * one per line. Artist, album and year are always blank here, and without info only the title
     * and description are set.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcastStatus;
        // TrackInfo.empty() is compared by reference, so only that exact placeholder object counts
        // as no info.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            // The platform line separator is used both between the stream lines and twice between
            // the item and song titles.
            String br = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + br + br + trackInfo.getSongTitle() : item.title;
            // Any non-zero status reads as online, and zero as offline.
            shoutcastStatus = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(br)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(br)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(br)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(br)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastStatus = "";
        }
        this.trackInfoShoutcast = shoutcastStatus;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from the last uri whose stream lookup failed.
     * onPrepareDialog treats false as a reason to skip a new lookup and show the item's basic
     * info.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service isn't bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service resolves for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Maps RingtoneManager type constants (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4) to
     * the display name used in error toasts; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Lower-cases the category, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the controls from the service only when it is playing this list. trackTitleView is
     * null after onStop or playTrack, and only then is the title reloaded from the service. The
     * time shows the current position, or 0:00 for -1 or no track, and while playing the progress
     * loop is restarted after removing any run already queued on the time view.
     */
    private void updateNowPlayingUi() { // update the now playing track title and progress bar
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playerPosition = audioService.getPosition();
                    String posText = "0:00";
                    if (playerPosition != -1) {
                        posText = TimeFormatter.format(playerPosition);
                    }
                    setTimeText(posText);
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this list; for any other list the play
        // button stays visible even if the service is playing. Views are found lazily, and missing
        // views are skipped.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void stopTimeBlink() {
        // Forces the time visible after stopping, because the blinker may have left it hidden
        // mid-cycle.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The view is found on first use; if the layout has no time view, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText keeps the last title even when no view exists. The receivers compare it with the
     * no-track string, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String text) {
        statusText = text; // for now, save the text, even though it may or may not be used
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the share text for one item. A non-empty title is followed by whichever of album,
     * artist and year are present, in parentheses, and then by the uri when the item has one.
     * Example: title "Song", album "Live", artist "Band" gives "Song (Live, Band)", followed by a
     * space and the uri. Without a title the uri alone is used, and with neither the listening_to
     * string gets an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    // also indicate broadcast
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                // no title, but there could still be an url or filename
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Dialog 2 content. It is set by the lookup callbacks and fillTrackInfo, and saved and
     * restored with the instance state so the dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. A non-null value after restore makes onCreate treat
     * track info as in progress, and it is saved as a parcelable.
     */
    AudioItem pendingItem;
    /**
     * Current background lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose lookup reported error -3 or -1. It is volatile, so a write from
     * the lookup listener is seen by any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog; captured in onSaveInstanceState and reapplied when the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * Set when dialog 2 is created; updateTrackInfo and onSaveInstanceState skip their dialog work
     * while it is null.
     */
    private View trackInfoView;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The control stub is inflated before the buttons are looked up, and
        // the list view is set up before any playlist is built. Saved state is read before
        // deciding how to load the list, because a shown or pending info dialog changes the load's
        // maximum age.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // the audio view uses a toolbar with a color that changes based on the image swatch
        setToolbarTitle(R.string.Radio80075_activity_title);
        // inflate the right implementation of the controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id that the inflated layout gives its own root.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are found once here, and their clicks are routed to onClick.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Rotation or process restore: the info dialog fields and flags are reloaded.
        // restoringTrackInfo becomes true if the dialog was open or a lookup was pending.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a restored instance doesn't replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstTrack = false;
        // If the manager isn't already loading, this either asks it to load the saved list or
        // builds the list now from resources.
        if (!Radio80075_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio80075_track_types, R.array.Radio80075_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; the age passed is 0 when an info dialog is showing or
                // being restored.
                long delay = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L; // 24 hours
                startPlaylistLoad(delay);
            } else {
                // A list that can't be expanded is built at once from the resource arrays, with
                // repeat OFF and shuffle from preferences, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio80075/radio_playlist_36";
                expander = expander.fromResources(this, R.array.Radio80075_track_files, R.array.Radio80075_track_titles, R.array.Radio80075_track_descriptions, R.array.Radio80075_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // playlist has already been loaded in another instance
            if (savedInstanceState == null) {
                // Another instance started loading. The flags are recomputed only on a fresh
                // start, and the list arrives later as PLAYLIST_LOADED.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio80075_track_types, R.array.Radio80075_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // If an expansion is already running, the refresh action view is expanded, or deferred
            // until the menu exists.
            if (Radio80075_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the volume controls to affect the music stream
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1); // default theme color
    }

    /**
     * Dialog 2 shows the collected track info, and dialog 3 an indeterminate progress while the
     * info is looked up. Dismissing dialog 2 clears showingTrackInfo; cancelling dialog 3 cancels
     * the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio80075.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio80075.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling cancels the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and its onPrepareDialog starts a new
                        // lookup.
                        if (Radio80075.this.trackInfoTask != null) {
                            Radio80075.this.trackInfoTask.cancel(true);
                            Radio80075.this.trackInfoTask = null;
                            Radio80075.this.pendingItem = null;
                            Radio80075.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 3 it starts the lookup that fits the pending item: live
     * streams go to StreamInfoTask unless the uri last failed, packaged assets go to
     * AssetInfoTask, and everything else goes to RemoteTrackInfoTask. Results come back through
     * the listener objects, which fill the fields and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfo();
        } else if (id == 3) {
            final AudioItem selectedItem = pendingItem;
            if (selectedItem != null) {
                // A stream whose uri last failed gets dialog 2 straight away, with only the item's
                // own title and description.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewBadHtml(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackLoadListener(this, selectedItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    showTrackInfo(selectedItem, TrackInfo.empty());
                    return;
                }
                pendingItem = selectedItem;
                TrackMetadataCallback listener = new TrackMetadataCallback(this, selectedItem);
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = selectedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path example: folder "radio" with uri "a.mp3" gives "radio/a.mp3";
                        // a null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd failed: the lookup state is cleared and TrackInfoErrorTask is
                        // posted, which shows the item's basic fields instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorTask(this, selectedItem));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask mediaTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = mediaTask;
                mediaTask.execute(new String[]{selectedItem.uri});
                return;
            }
            // With no pending item nothing can be looked up, so an error runnable is posted and an
            // error event logged.
            if (handler != null) {
                handler.post(new UnableToGetTrackInfoTask(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfo() {
        // Does nothing unless the dialog is flagged as showing and its view exists. Each section's
        // heading, divider and text are shown only for non-empty text and hidden otherwise, and
        // the title falls back to the no-title string.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is reapplied only when the description section is
                    // visible; it is posted so it runs after the views have been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the scroll position once the dialog is laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio80075.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void startRefreshAnimation() {
        // With no menu item yet, progressWhenReady records the request for onCreateOptionsMenu;
        // otherwise the item's action view is expanded right away.
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears progressWhenReady, so a menu rebuilt later doesn't expand the action view again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean validOption;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio80075.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                validOption = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll first so the rebuilt list returns to the same row, then
                // rebuilds from resources through the manager.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80075");
                Analytics.logEvent("Radio", "Refresh", null);
                validOption = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    validOption = true;
                } else {
                    validOption = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    validOption = true;
                } else {
                    validOption = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    validOption = true;
                } else {
                    validOption = false;
                }
                break;
            case R.id.share: {
                String listeningTo = "";
                // Share text prefers the service's now-playing title plus the current item's uri.
                // Without a service track it describes the list's current item, and failing both
                // it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                validOption = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                validOption = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                validOption = false;
                break;
            case R.id.stop:
                // Stop goes to the service as a start command carrying its stop action; before
                // binding this does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                validOption = true;
                break;
            default:
                validOption = false;
                break;
        }

        return validOption || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to start the lookup.
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String listeningTo = buildListeningText(selectedItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    // Download then play, for downloadable non-live items only. The play request
                    // is wrapped in a PendingIntent carrying track index, player type 3 and
                    // playlist id, plus a nested PendingIntent to reload the saved list. It is
                    // then handed to the bound cache service, or sent with a DOWNLOAD start
                    // command when the service isn't bound.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and reload intents stay separate.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio80075_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio80075_PlaylistManager.createLoadIntent(this, "Radio80075_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio80075");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    // Downloads without playing, through the bound cache service or a DOWNLOAD
                    // start command.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row exactly as a tap does.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80075");
                break;
            case 16:
                // Pause acts only on the row the service is currently playing from this list.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop, like pause, acts only on the service's current row in this list.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind: the current row is stopped and its saved progress zeroed, while any
                // other row just has its progress zeroed when the cache service is bound. The list
                // is redrawn only if something changed.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, either directly or with a DELETE start command when the
                // cache service isn't bound.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Applies the mode to both this list and the service's list, which can be different objects.
     * It is also stored as PLAYLIST_MODE, so later loads and expansions pick it up through
     * currentShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and to this list, and stores it as REPEAT_MODE in the named
     * preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks in order: mounted storage, a valid row, not a live stream, and telephony for
     * ringtones; each failure shows a toast naming the sound type. Items that pass go to
     * SetRingtoneService with the list's folder and the sound type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // no playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. First a bare playlist
     * carrying id, shuffle and repeat settings is placed in the manager's shared holder. Then the
     * EXPAND command names the arrays and the file to save to. The result returns as
     * PLAYLIST_EXPANDED or ERROR, both of which collapse the refresh action view expanded here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio80075_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio80075/radio_playlist_36";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio80075_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80075_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80075_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80075_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80075_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80075_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file, with delay passed as the maximum age in
     * milliseconds; the answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long delay) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.action.LOAD", null, this, Radio80075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80075_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }

    /**
     * Selects the track in this list, makes this list the service's list, then sends the service a
     * play command for the track. Nothing is sent when the adapter or the item is missing or the
     * service isn't bound. If the connection dropped, the same play intent is used to bind again.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(track) : null;
        if (item != null && audioService != null) {
            // reinforce that it's the current playlist and track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", track);
            startService(intent);
            trackTitleView = null; // in case it has changed
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, 1);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80075");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast saying which.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves to the next repeat mode: off, one track, all tracks.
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
            }
        }
    }

    /**
     * -1 resolves the text color of the toolbar theme; if that attribute doesn't resolve,
     * controlColor keeps its last value. The alternate color is derived from controlColor. The
     * play, pause and stop icons are tinted, and the title and time text recolored.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attr = R.attr.toolbar_theme;
            int toolbarThemeId = ThemeUtils.resolveAttr(this, attr);
            if (toolbarThemeId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                color = ThemeUtils.getTextColor(themeContext);
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlColorAlt = controlColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            controlColorAlt = ThemeUtils.getSecondaryColor(themeContext, controlColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request, then explains why write-settings access is needed. OK opens the system
     * screen for this package, whose answer comes to onActivityResult; the negative button or a
     * dismiss clears the parked request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(writeSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reconciles a newly adopted playlist with the service before handing it over. If the
     * service's list differs in content but is the same list, the service's current track is
     * located in the new list. Example: service index 4 whose entry no longer matches the playing
     * item, with that item at row 2 of the new list, sets index 2. A service on another list is
     * left unchanged.
     */
    private void syncServicePlaylist(Playlist activePlaylist) {
        if (audioService == null || activePlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameAs(activePlaylist)) {
                    return; // the service is using a different playlist
                }
                // get the service selection using the service playlist
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service list's index is trusted only when it points at the item the service
                // is actually on; otherwise the item is searched for, first as an object and then
                // by uri.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        trackIndex = activePlaylist.indexOf(currentAudioItem);
                        if (trackIndex == -1) {
                            // no exact item match, so look the track up by its URI
                            trackIndex = activePlaylist.indexOfUri(currentAudioItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // A result of -1 or out of range leaves the new list's index as it was.
                if (activePlaylist.isValidIndex(trackIndex)) {
                    activePlaylist.setCurrentIndex(trackIndex);
                }
            }
            activePlaylist.playbackState = audioService.getState(); // in case it changed
        }
        // Reached when the service had no list or is on this one; the service then uses the new
        // object.
        audioService.setPlaylist(activePlaylist);
        audioService.playerType = 3;
    }

    /**
     * The same listener gets both buttons, so callers switch on which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositiveListener, DialogInterface.OnCancelListener onCancelListener) {
        DialogInterface.OnClickListener listener = onPositiveListener;
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Activity request code for the write-settings screen, distinct from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Parks the request and checks storage write permission. Without it, a rationale dialog or a
     * direct request follows, using requestCode (1 to 3) as the permission code so
     * onRequestPermissionsResult knows which sound to set. With it, the group maps to a
     * RingtoneManager type, setAsSound runs at once, and the parked request is cleared.
     */
    private void requestSetSound(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Verify that the storage permission has been granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // positive button clicked
                                ActivityCompat.requestPermissions(Radio80075.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {
                // The permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int type;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(itemIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemIndex, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reuses a single Toast, so a new message replaces the one still showing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                CharSequence text = message;
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio80075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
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
     * A missing TelephonyManager counts as capable; otherwise PHONE_TYPE_NONE (0) means no
     * telephony.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Publishes the current list in the manager's shared holder, which the SAVE command then
     * writes to the playlist file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.action.SAVE", null, this, Radio80075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80075_playlist.json");
        Playlist savingPlaylist = playlist;
        Radio80075_PlaylistManager.setCurrentPlaylist(savingPlaylist);
        startService(intent);
    }

    /**
     * Points the adapter at the current list, creating it the first time, then restores the
     * scroll. Once both list and service exist, a pending autoplay track plays if the service is
     * stopped or paused on another list; otherwise playFirstTrack plays row 0 under the same rule.
     * Both requests are cleared once reached, so each runs at most once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80075));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist); // force the list to reload
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSameSelection = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameSelection)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    // not in progress, wait for user
                    return;
                }
                boolean isSameSelection = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameSelection)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Set in onCreate from the default display's rotation; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio80075_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Called when our Activity has been made visible to the user.
    @Override
    public void onStart() {
        // Binds the playback service once, with the START action and player type 3, binds the
        // cache service, and registers the three local receivers if not already registered. onStop
        // reverses each step. updateNowPlayingUi runs last, so the controls reflect a service that
        // is already bound.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, the same flag used for the cache service below.
            bindService(intent, serviceConnection, 1);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80075.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio80075_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // bindRequested is reset with serviceBound, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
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
        // The progress loop ends here; onStart's updateNowPlayingUi starts it again.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout bottomBox = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBox != null) {
                bottomBox.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listener for the stream info lookup. A result goes to showTrackInfo, which shows dialog 2.
     * Errors -3 and -1 record the uri in lastBadHtml, so later info requests for that stream skip
     * the lookup; other errors record nothing.
     */
    static final class TrackLoadListener implements TrackLoader.LoadListener {
    	final Radio80075 radio;
    	final AudioItem item;

    	TrackLoadListener(Radio80075 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onLoaded(TrackInfo result) {
    		radio.showTrackInfo(item, result);
    	}

    	@Override
    	public final void onError(String filePath, int error) {
    		if (error == -3 || error == -1) {
    			radio.lastBadHtml = filePath;
    		}
    	}
    }

    /**
     * Displays track metadata once it has been retrieved.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
    	final Radio80075 radio;
    	final AudioItem item;

    	TrackMetadataCallback(Radio80075 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata metadata) {
    		// Removes the progress dialog and clears the lookup, then fills the fields from the
    		// metadata, with artist, album and year blank when it is null. showingTrackInfo is set
    		// before showDialog(2) because onPrepareDialog's updateTrackInfo skips all work while
    		// it is false. The earlier updateTrackInfo call changes views only if the dialog
    		// already exists and is flagged as showing.
    		radio.removeDialog(3);
    		radio.stopTrackInfoLoading();
    		radio.trackInfoTitle = item.title;
    		if (metadata != null) {
    			radio.trackInfoArtist = metadata.artist;
    			radio.trackInfoAlbum = metadata.album;
    			radio.trackInfoYear = metadata.year;
    		} else {
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;

    		radio.updateTrackInfo();

    		radio.showingTrackInfo = true;
    		radio.resetTrackInfoDialog();
    		radio.showDialog(2);
    		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Displays track info if track metadata cannot be retrieved.
     */
    static final class TrackInfoErrorTask implements Runnable {
    	final Radio80075 radio;
    	final AudioItem item;

    	TrackInfoErrorTask(Radio80075 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		// Used when an asset can't be opened: shows dialog 2 with only the item's title and
    		// description, and logs where the error came from.
    		radio.removeDialog(3);
    		radio.stopTrackInfoLoading();
    		radio.resetTrackInfoDialog();
    		radio.trackInfoTitle = item.title;
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.updateTrackInfo();
    		radio.showingTrackInfo = true;
    		radio.showDialog(2);
    		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }
}
