/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-item download and cache state that is reconciled in
 * the background by CacheSyncTask. Loading, expanding and saving the playlist are handed to
 * Radio87340_PlaylistManager through startService intents, and the results come back as local
 * broadcasts that PlaylistManagerReceiver handles. Player state, position and title changes arrive
 * through AudioServiceReceiver. onStart binds both services and registers three receivers, and
 * onStop undoes all of that after saving an expandable playlist. When the player connects, the
 * activity either adopts the service's matching playlist or hands its own playlist to the service,
 * and then runs any pending auto-play.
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
 * The activity is its own listener for the control buttons and for the adapter's row-click and
 * context-menu callbacks; updateAdapter passes this in for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Radio87340 extends MivorioActivity implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy. It is null
     * before the player connects, so almost every use below checks it first.
     */
    private AudioService audioService;

    /**
     * All three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null value means the receiver is not currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These views are looked up lazily with findViewById. onStop nulls trackTitleView and seekBar,
     * and playTrack nulls trackTitleView, so the next access looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested stops onStart from calling bindService a second time while a bind
     * is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceRef.get(), which can give null. That
            // is why the steps below check audioService again, even though serviceBound is already
            // set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the time label and play or pause buttons at once, without waiting for the
            // service's next broadcast.
            updateProgress();

            // The time label blinks while preparing, stopped or playing. A service already paused
            // on this playlist gets a steady label, just as the Paused broadcast would give.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            // Three outcomes. If the service has a non-empty list that isSameAs ours, the activity
            // adopts the service's object. If the service has no list or an empty one, ours is
            // pushed to it. If the service has a different non-empty list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // take the service's playlist to keep its state properties
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter must be pointed at the adopted object as well; otherwise the
                        // rows keep showing the replaced list and miss the service's state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit index from the launch intent wins over the generic pending flag.
                // Both are consumed here, so a later reconnect does not start playback again. For
                // example, AutoPlayTrack 4 calls playTrack(4) and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True between the cache service connecting and onStop unbinding it.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Once the cache service is reachable, its cache files are selected and a load is
            // requested, and then a sync pass runs so the rows show the current cache flags.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Radio87340_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcomes of the LOAD, EXPAND and SAVE intents sent to
     * Radio87340_PlaylistManager. The new playlist itself is read from the manager's static
     * current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the check runs against the old list. It
                // is true when the service has no list or is already on the list being shown. If
                // the service is playing some other list, it is left untouched here.
                boolean updateService = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // A loaded list gets repeat OFF and the shuffle mode from getPlaylistMode,
                // whatever modes it was stored with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio87340_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track index and playback state into the new
                    // list. It also relinks the service when the service list is this same
                    // playlist.
                    syncPlaylistWithService(playlist);

                    // updateAdapter may also trigger a pending auto-play. savePlaylist writes the
                    // list back through the manager, so the copy on disk carries the adjusted
                    // modes.
                    updateAdapter();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Same refresh as on service connection: time label, buttons, and a steady
                    // label when paused.
                    updateProgress();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }

                // Nothing else applies to a LOADED broadcast.
                return;
            }
            else if ("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be loaded, the list is rebuilt from resources. This
                // starts the refresh spinner, which the EXPANDED or ERROR broadcast stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except that nothing is saved here, because the expand request
                // asked the manager to save after expanding. The spinner stops even when no list
                // came back.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio87340_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING has an effect:
                // it stops the spinner.
                String sstate = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (sstate != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(sstate);
                    switch (state) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Turns the player service's state, position, title and error broadcasts into UI updates for
     * the controls, seek bar and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing the list shown here. This also
            // covers a null service or a null playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and must name a PlaybackState, or valueOf
                // throws. The PLAYER_TYPE extra is read but its value is not used.
                String sstate = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
                switch (state) {

                // Preparing: the title comes from the service, the pause button shows, the label
                // starts blinking and the position resets to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updateControls(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // On stop the title is blanked, unless it already shows the no-track text,
                    // which is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // updateProgress restarts the one-second position poll for the new playing
                    // state.
                    updateProgress();
                    updateControls(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused: play button shown, and the label stops blinking so the paused time
                    // stays visible.
                    updateControls(false);
                    if (blinker != null) {
                        blinker.stop();
                    }
                    break;
                default:
                    break;
                }

                // Row appearance depends on playback state, so every row is redrawn. A cache sync
                // then moves the current item's cache status to PLAYING, STREAMING or PAUSED.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives the seek bar and, once formatted by
                // TimeFormatter, the time label. Without a seek bar only the label changes.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text. While the service is stopped, a real
                // title is replaced by an empty string unless the label already shows no-track.
                // For example, stopped with status "Song A" and a new title gives "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String title = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }

    }

    /**
     * Looks the label up once and caches it. If the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Background pass over the playlist that brings cache service entries in line with the files
     * on storage and with the player's state. doInBackground returns a Boolean telling
     * onPostExecute whether the rows need redrawing. startCacheSync cancels any earlier task and
     * starts a new one.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute. The background thread reads the activity's
         * playlist and services through this reference.
         */
        Radio87340 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean updateUi = false;

            if (currentList != null && activity.cacheService != null) {
                // Both flags are sampled once, so the whole pass uses one consistent view.
                boolean storageMounted = isExternalStorageMounted();
                boolean onNetwork = NetworkState.isDownloadAllowed();

                // With a player service the pass also fixes play, stream and pause markers.
                // Without one, only the persistent flags and DOWNLOADED entries are fixed, in the
                // branch below.
                if (activity.audioService != null) {
                    // When the service is on a different list, AudioItem.empty() is used as the
                    // comparison item, so isCurrentItem matches no playlist entry unless an entry
                    // isSameAs the empty item.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (currentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so a newer sync started from a
                    // broadcast ends this pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // ensure a valid cache item
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A persistent entry is only kept while storage is mounted and its
                                // file still exists. Otherwise the persistent flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(storageMounted && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(key, false);
                                        updateUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }

                                // restart a queued download when there is network
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED download is restarted only when downloading is allowed
                                // and the item is downloadable and not a live stream. A QUEUED
                                // entry never reaches the stale-marker check below.
                                if (onNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // handle playlist item is current item
                            if (currentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // isPlaying is tested before isStreaming, so a playing stream is
                                // marked STREAMING and local playback is marked PLAYING. A service
                                // that is neither playing nor paused leaves the entry's status
                                // unchanged through continue.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(key, newState);
                                updateUi = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service, a cached entry whose file still exists and an
                    // uncached entry that is not DOWNLOADED are skipped with continue. Every other
                    // existing entry changes, and the rows are redrawn.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // ensure a valid cache item
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (storageMounted && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(key, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. Nothing is redrawn when the task was cancelled, when no entry
            // changed, or when the list is gone.
            Boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A file counts as available only when the cache service is bound to resolve its path, the
     * name is non-empty, and that path exists on disk.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Each tick of the controller flips the time label's visibility. blinkVisible starts false, so
     * the first tick hides the label and the next one shows it again.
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
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's Looper, which is the main thread for an activity. It
     * is used to move track-info results and fallbacks onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position and re-posts itself after 1000 ms while the service reports
     * playing, so the loop ends on its own once playback pauses or stops. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The list shown in the adapter. It can be replaced by the service's own object when both are
     * the same playlist, and then the activity and the service share that object's state.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved across recreation and compared
     * with the no-track text to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * autoPlayTrack holds a row index from the launch intent, with -1 meaning none.
     * autoPlayPending asks for track 0. Both are consumed by onServiceConnected or updateAdapter,
     * whichever first has a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private TrackInfoLoader trackInfoLoader;

    /**
     * Stays -1 until onCreate resolves the app-name resource id. The share fallback uses it for
     * its text.
     */
    int themeId = -1;
    private MenuItem refreshMenuItem;
    /**
     * refreshNeeded decides whether the refresh menu item exists. startProgressWhenReady remembers
     * a spinner request made before the menu was built, and onCreateOptionsMenu replays it.
     */
    private boolean refreshNeeded;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private int displayRotation = -1;
    /**
     * The pending ringtone request: the code (1 ringtone, 2 notification sound, 3 alarm sound) and
     * the row index. -1 means nothing is pending. The values survive the permission dialogs and
     * the system settings screen.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Switches that decide which context menu entries are offered and whether the share action is
     * shown in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private static boolean firstRun = true;

    private View trackInfoView;
    /**
     * Track info dialog state. It is written to the instance state and restored in onCreate, so an
     * open dialog and its scroll position survive recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;

    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;

    /**
     * The last stream URL whose status page was judged bad. A live item with this URL skips the
     * stream lookup and shows empty info. volatile makes a write from any thread visible to later
     * reads.
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds share text from a row's metadata. For example, title "Song", artist "A", no album and
     * year "1999" gives "Song (A, 1999)", followed by a space and the URI when the item has a URL.
     * The result is then wrapped in the listening_to format. Without a title, only the URI is
     * used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // build a title string
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The details go in brackets, joined with ", " in the order artist, album, year,
                // with missing parts skipped.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // append URL
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The format is applied even when nowPlaying is empty, for example when the item is null
        // or has neither a title nor a URI.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values getRingtoneTypeName
     * accepts. If the storage permission is granted, the ringtone is set at once and the pending
     * state cleared. Otherwise a rationale dialog or a direct permission request follows, and the
     * pending code and index wait for onRequestPermissionsResult.
     */
    private void setRingtoneOrSound(int ringtoneCode, int itemIndex) {
        permissionRequestCode = ringtoneCode;
        permissionItemIndex = itemIndex;

        // Check if the write permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneCode) {
                case 1 :
                    setRingtoneFromItem(itemIndex, 1);
                    break;
                case 2 :
                    setRingtoneFromItem(itemIndex, 2);
                    break;
                case 3 :
                    setRingtoneFromItem(itemIndex, 4);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain to the user why the permission is needed before asking again.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which){
                                case DialogInterface.BUTTON_POSITIVE :
                                    // Reads the request code from the field, which still holds the
                                    // value stored when this method was entered.
                                    ActivityCompat.requestPermissions(Radio87340.this,
                                            new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE :
                                default :
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });

            return;
        } else {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneCode);
        }
    }

    /**
     * Uses the same 1→1, 2→2, 3→4 mapping as setRingtoneOrSound, with the row index kept in
     * permissionItemIndex. An empty grantResults array, which a cancelled request gives, does
     * nothing. The pending state is cleared for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1 : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, 1);
                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, 2);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, 4);
                }
                break;
            }

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for ringtones only. Each failure shows its own toast. For example, a
     * device with no phone radio asking for type 1 gets the wifi toast, while type 2 goes on to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (!isLive) {
                        boolean isPhone = hasTelephony();
                        if (isPhone || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        String ringtoneTypeDesc = getRingtoneTypeName(ringtoneType);
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeDesc),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            String ringtoneTypeDesc = getRingtoneTypeName(ringtoneType);
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeDesc),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /** Checks whether the device reports a phone radio. */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            // No telephony manager -> assume telephony is available
            return true;
        }
        return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or a missing card gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for any other value, so callers
     * must pass the mapped ringtone type, not the request code.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1 :
                resId = R.string.ringtone;
                break;
            case 2 :
                resId = R.string.notification_sound;
                break;
            case 4 :
                resId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String title = getString(resId);
        return title;
    }

    /**
     * Below API 23 no runtime check exists, so the method returns true. From API 23 on, the result
     * depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87340_activity_title);
    }


    /**
     * The expander is built with id, source, modes and owner but no tracks, and is placed in the
     * manager's static slot before the EXPAND intent is sent. The manager fills it from the four
     * resource arrays and saves it to the JSON file. The spinner started here stops on EXPANDED or
     * on ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        final String playlistId = "Radio87340/radio_playlist_9";
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio87340_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio87340_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87340_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87340_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87340_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87340_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87340_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row. A pending auto-play starts only when the service is stopped, or is
     * paused on a different list. autoPlayTrack is cleared even when playback does not start.
     * Without a playlist or service, the pending values wait for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87340));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For example, a service paused on this same playlist is not restarted; the user's
                // paused position is kept and the auto-play request is simply dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }

    }


    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity-private
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is read from the saved PLAYLIST_MODE preference, and the fallback chain below is
     * only reached when nothing has been saved yet.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // A saved name that no longer matches a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the row saved by saveScrollPosition from the activity-private preferences, with 0 when
     * nothing has been saved yet.
     */
    private void restoreScrollPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, for example with an empty list.
     * It also stores the playlist's playback state name and current index. commit writes
     * synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * An AsyncTask can run only once, so each sync needs a new task. Cancelling the previous one
     * with interruption makes its loop stop at the next isCancelled check.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * True only when both objects exist and the service's list isSameAs the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return ( audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()) );
    }

    /**
     * The refresh item's expanded action view serves as the progress indicator. Before the menu
     * exists, the request is stored and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Does nothing unless the service plays this playlist. The title is set only when the label
     * has not been looked up yet. removeCallbacks comes before postDelayed, so repeated calls keep
     * a single poll chain running instead of stacking them.
     */
    private void updateProgress() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
                else {
                    setCurrentTime("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    private void updateControls(boolean isPlaying) {
        // The pause button shows only while playing this list; in every other case the play button
        // shows. The stop button is not touched here.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        // play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list travels through the manager's static current playlist rather than the intent, so
     * setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.action.SAVE", null,
                this, Radio87340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87340_playlist.json");
        Radio87340_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // if the playing song isn't accurately represented in the new playlist,
    // update the current index to reflect the state of the current one
    private void syncPlaylistWithService(Playlist newList) {
        // Playlist.prepare() runs before the comparison. When the service list does not match the
        // shown one but is the same playlist as newList, the index is worked out again. The
        // service's index is kept if it still points at the playing item; otherwise the item is
        // found in newList by indexOf, then by URI. An index that stays -1 leaves newList's index
        // unchanged.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        // The service is on an unrelated list, so it keeps that list and is not
                        // relinked to newList.
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // get current track by title (even if it has changed URL in the refresh)
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // get current track by url
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's state even when the lists match, so rows show the right
                // play or pause state.
                newList.playbackState = audioService.getState();
            }

            // link the service to the independent playlist
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced to show as an action with its own icon. The refresh item is kept
     * only when the playlist can be refreshed, and a spinner requested earlier is started as soon
     * as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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

    /**
     * The running track info task is cancelled, and the pending item and service reference are
     * dropped before the superclass tears down.
     */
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

    /**
     * Refresh saves the scroll row first, so the reloaded list comes back to it. The shuffle
     * entries leave didSomething false, so after changing the mode the item is also passed to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = false;

        switch (item.getItemId()) {
            case R.id.refresh :
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87340");
                Analytics.logEvent("Radio", "Refresh", null);
                didSomething = true;
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                didSomething = true;
                break;
            case R.id.share :
                // The message is taken from the first source that yields text: the service's
                // now-playing text plus the current URL; then the shown playlist's current item;
                // then the app name in the listening_to format.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                didSomething = true;
                break;
            case R.id.goto_current_track :
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                didSomething = true;
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didSomething = true;
                }
                break;

            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                didSomething = false;
                break;

            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                didSomething = false;
                break;
        }

        if (didSomething) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Play pushes this playlist to the service and sends the track index, or 0 without a playlist.
     * Prev and next go to the service only when it plays this list; otherwise they just move the
     * local cursor and redraw the rows. A control pressed with no service does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87340");
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, SHUFFLE included, switches to SEQUENTIAL;
                // SEQUENTIAL switches to SHUFFLE.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's current mode, or from OFF without a playlist.
                Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (mode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * The mode is set on both the shown and the service lists and saved under PLAYLIST_MODE, so
     * getPlaylistMode returns it from then on, even after a restart.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service and to the shown list and is saved under REPEAT_MODE. Loaded or
     * expanded lists are still reset to OFF by PlaylistManagerReceiver.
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

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
     */
    private void showToast(String message) {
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

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text still reaches the
        // saved instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so a lookup in progress can be resumed. The dialog's scroll
        // offset is read only while the info dialog is showing; otherwise the last stored value is
        // written.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87340_activity_title);

        ViewStub stub;

        // The controls stub must be inflated before the play, pause and stop buttons are looked
        // up. setInflatedId(-1), which is View.NO_ID, keeps the inflated layout's own id.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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


        // The layout must contain this RecyclerView, because setHasFixedSize is called on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restore data
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get arguments
        Intent intent = getIntent();
        autoPlayPending = false;
        if (intent != null) {
            // The auto-play index is taken only on a fresh start, so recreating the activity, for
            // example on rotation, does not restart playback.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // While the manager is already loading or expanding, no new request is sent and the result
        // arrives by broadcast. The expandable flag is worked out again only on a fresh start;
        // after recreation it comes from the saved state.
        if (Radio87340_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87340_track_types, R.array.Radio87340_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio87340_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Check if need to expand playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio87340_track_types, R.array.Radio87340_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean showingInfo = showingTrackInfo || gettingTrackInfo;
                // The maximum age is 0 while track info is shown or pending, otherwise 86400000
                // ms, which is 24 hours. The stored list and its age are handled by the manager.
                long maxAge = (showingInfo ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays on the
                // UI thread and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio87340/radio_playlist_9";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Radio87340_track_files,
                        R.array.Radio87340_track_titles, R.array.Radio87340_track_descriptions,
                        R.array.Radio87340_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();

                updateAdapter();
            }
        }

        // Set the stream to move as "media"
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember initial display rotation (portrait vs landscape)
        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation() ;
        }

        applyThemeColors(-1);
    }

    /**
     * A value of -1 means the text color is taken from the toolbar theme; if that theme does not
     * resolve, textColor keeps its previous value. accentColor is derived from textColor and
     * stored. The icons and labels in the controls are then tinted.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
                textColor = toolbarColor;
            }
        }
        else {
            textColor = toolbarColor;
        }

        accentColor = textColor;
        int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentTheme), textColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 shows the gathered track info, and its OK and cancel actions clear
     * showingTrackInfo. Dialog 3 is the progress dialog for a lookup; cancelling it cancels the
     * task and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2 :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3 :
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio87340.this.removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(cancelListener);
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 3 it starts the lookup: live streams
     * query stream info unless the URL is lastBadHtml, assets open an AssetFileDescriptor, and
     * anything else uses RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2 :
                setTrackInfoLabels();
                break;
            case 3 :
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Radio87340_StreamInfoListener infoListener = new Radio87340_StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Radio87340_MetadataCallback infoListener = new Radio87340_MetadataCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = infoTask;
                            AssetFileDescriptor afd = null;
                            String filename = item.uri;
                            try {
                                String audioFolder = (playlist != null ? playlist.folder : null);
                                // The asset path gets the playlist folder prefix. For example,
                                // folder "audio" and file "a.mp3" give "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                afd = getAssets().openFd(filename);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // On an open failure the lookup state is cleared and a fallback is
                                // posted to the handler, so it runs after onPrepareDialog returns.
                                if (handler != null) {
                                    handler.post(new Radio87340_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item the error is posted and logged, and no task starts.
                    if (handler != null) {
                        handler.post(new Radio87340_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * A null URL counts as not new, so a live item without a URI skips the stream lookup.
     */
    private boolean isNewHtml(String url) {
        if (url != null) {
            if (!url.equals(Radio87340.this.lastBadHtml)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        // A new dialog starts at the top. A restored scroll offset survives only when this method
        // is not called.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void setTrackInfoLabels() {
        // Does nothing unless the dialog is flagged as showing. Each empty field hides its
        // heading, separator line and text together, and an empty title falls back to
        // track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text = (trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                textView.setText(text);
            }

            View infoItem;
            infoItem = trackInfoView.findViewById(R.id.artist_heading);
            View infoLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (infoItem != null) {
                    infoItem.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (infoItem != null) {
                    infoItem.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            infoItem = trackInfoView.findViewById(R.id.album_heading);
            infoLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (infoItem != null) {
                    infoItem.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (infoItem != null) {
                    infoItem.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            infoItem = trackInfoView.findViewById(R.id.year_heading);
            infoLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (infoItem != null) {
                    infoItem.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (infoItem != null) {
                    infoItem.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            infoItem = trackInfoView.findViewById(R.id.shoutcast_heading);
            infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (infoItem != null) {
                    infoItem.setVisibility(View.VISIBLE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (infoItem != null) {
                    infoItem.setVisibility(View.GONE);
                }
                if (infoLine != null) {
                    infoLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }


            View heading = trackInfoView.findViewById(R.id.description_heading);
            View line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling at once would be clamped to the old content height.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * May be called from a lookup callback. The task state is cleared at once, and the dialog work
     * is posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        final AudioItem pendingTrack = item;
        final TrackInfo trackInfo = info;
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio87340.this.removeDialog(3);
                    // The check for TrackInfo.empty() compares identity. A real result adds the
                    // song title after a blank line and builds status, listener, peak, maximum and
                    // bitrate lines, each separated by the platform line separator.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = pendingTrack.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + trackInfo.getSongTitle();
                        }
                        trackInfoShoutcast = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = pendingTrack.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingTrack.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    // The same URL check as isNewHtml labels the event by whether the URL equals
                    // lastBadHtml at the time the dialog opens.
                    Analytics.logEvent("Radio", "Show Track Info", (isNewHtml(pendingTrack.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html"));
                }
            });
        }
    }


    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored and not logged.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87340");
    }

    /**
     * The index is set on the playlist and the item is fetched from the adapter. Nothing plays
     * when the adapter or service is missing. trackTitleView is nulled so the next title update
     * looks it up again. When not yet bound, the same play intent is used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // start playback
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateProgress();
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the row position, which
     * onContextItemSelected reads back. The track info entry appears only when the row has an
     * item, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listPosition)
    {
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, listPosition, 0, R.string.audio_context_menu_track_info); // group, id, order, title
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen started by requestWriteSettings. If the grant is
        // now present, the pending ringtone request is replayed through setRingtoneOrSound;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setRingtoneOrSound(permissionRequestCode, permissionItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending request is stored before the dialog opens. It is dropped on negative, on cancel,
     * or if onActivityResult finds the permission still missing.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's own page in the write-settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The group id selects the action and the item id is the row position. onCreateItemContextMenu
     * adds groups 1, 2, 3, 4 and 6. Any unlisted group goes to super, and an item id of -1 skips
     * the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int chosenTrack = item.getItemId();
        if (chosenTrack != -1) {
            switch (item.getGroupId()) {
                case 6 :
                    // show track information
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(chosenTrack);
                        if (playItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingItem to start the lookup.
                            pendingItem = playItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4 :
                    // share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(chosenTrack);
                            if (playItem != null) {
                                String message = buildNowPlayingText(playItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 1 :
                    // make it the ringtone
                    if (ringtoneEnabled) {
                        // Without the write-settings grant, the user is first sent through
                        // requestWriteSettings, and the ringtone is set on return in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneOrSound(1, chosenTrack);
                        }
                        else {
                            requestWriteSettings(1, chosenTrack);
                        }
                    }
                    break;
                case 2 :
                    // make it the notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(2, chosenTrack);
                        }
                        else {
                            requestWriteSettings(2, chosenTrack);
                        }
                    }
                    break;
                case 3 :
                    // make it the alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(3, chosenTrack);
                        } else {
                            requestWriteSettings(3, chosenTrack);
                        }
                    }
                    break;

                case 11 :
                    // download the track and play it when done
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(chosenTrack);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // The play intent carries the track, playlist id, manager prefix,
                            // title and a nested PendingIntent that reloads the saved playlist. It
                            // is wrapped in a PendingIntent that the download fires when done. The
                            // two wrappers take separate RequestCodes.next() values so they do not
                            // replace each other.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", chosenTrack);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio87340_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio87340_PlaylistManager.buildLoadIntent(this, "Radio87340_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // service is started with the same URI and the autoplay
                                // PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.requestDownload(playItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    // Start the service
                                    Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", playItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio87340");
                            }
                            else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                case 12 :
                    // download the track
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(chosenTrack);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Without a bound cache service, the service is started with a
                            // DOWNLOAD intent that has autoplay off; otherwise the file is queued
                            // on the bound instance.
                            if (cacheService == null) {
                                // Start the service
                                Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                // Queue it
                                cacheService.downloadFile(playItem.uri);
                            }
                        }
                    }
                    break;

                case 13 :
                    // cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem playItem = playlist.getItem(chosenTrack);
                        if (playItem != null) {
                            cacheService.cancelDownload(playItem.uri);
                        }
                    }
                    break;

                case 19 :
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(chosenTrack);
                        if (playItem != null) {
                            // Deleting works like downloading: a DELETE intent when the cache
                            // service is not bound, a direct call when it is.
                            if (cacheService == null) {
                                // Start the service
                                Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", playItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCacheFile(playItem.uri);
                            }
                        }
                    }
                    break;

                case 14 :
                case 15 :
                    // play
                    playTrack(chosenTrack);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87340");
                    break;
                case 16 :
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // list the service is playing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(chosenTrack)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17 :
                    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(chosenTrack)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18 :
                    // play from the beginning
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        // For the current track, playback is stopped and the saved progress reset
                        // to 0. Any other row just has its progress reset, which needs the cache
                        // service. Rows are redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(chosenTrack)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // restart the track
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(chosenTrack), 0);
                            }
                            updateList = true;
                        }
                        else if (cacheService != null) {
                            // start over
                            cacheService.setItemProgress(playlist.getUri(chosenTrack), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default :
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Get playlist
    private void loadPlaylist(long maxAge) {
        // The manager loads the stored JSON list and replies with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. maxAge is passed through in milliseconds.
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.action.LOAD", null,
                this, Radio87340_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87340_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static checker with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll row is saved here because onPause runs before the activity can be destroyed,
        // so updateAdapter can restore it later.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back, an EXPANDED status triggers a fresh expand and a SAVED status a load
        // with the 24-hour limit. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio87340_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, stops the position
     * poll, drops the cached views and the spinner. onStart rebuilds all of this.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is still saving or expanding.
            if (!Radio87340_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop ends here; onStart's updateProgress starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // These views are looked up again on next use, since a restart can give a new layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read from PodcastPreferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is pending. The START action with
        // PLAYER_TYPE 3 is the intent the service sees when binding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so one start never registers
        // it twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio87340.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls in line with the service at once when it is already bound; otherwise
        // onServiceConnected does it.
        updateProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A swatch color of -1 leaves the control bar's background unchanged. The title color
        // still goes to applyThemeColors, where -1 means use the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
