/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService while a bound AudioCacheService tracks which items are downloaded or
 * active. onCreate either builds the playlist straight from resource arrays or asks the playlist
 * manager service to load or expand it. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of that. Service broadcasts flow into
 * AudioServiceReceiver and PlaylistManagerReceiver, which update the title, time, buttons and
 * list, and each playback state change restarts a background CacheSyncTask that reconciles cache
 * records with storage and playback. The playlist, audioService and audioCacheService fields are
 * shared by all of these paths, and pendingPermissionType with pendingTrackIndex carry a sound
 * assignment across permission dialogs and system callbacks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and the item and context-menu
 * listener for PlaylistAdapter; refreshList passes this for all three roles when it creates the
 * adapter.
 */
public class Shoutcastradio_1608754263_c740867ba2 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
     * ERROR broadcasts that onStart registers it for through LocalBroadcastManager, which delivers
     * on the main thread, so onReceive may touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s1 = intent.getAction();
            // Every action is dropped while no service is bound or the service holds a different
            // playlist, so playback started from another list never changes this screen's title,
            // buttons or time.
            if(!isPlaylistPlaying())
                return;
            if("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(s1))
            {
                String s3 = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws for an unknown name and for a missing, null extra.
                switch(AudioService.PlaybackState.valueOf(s3))
                {
                // Preparing: the new track's text is shown at once and the time resets to 0:00
                // with the pause button visible, before any POSITION_CHANGED broadcast arrives.
                case Preparing:
                    if(audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    // Passing true shows pause and hides play, because the guard at the top
                    // already proved the service holds this playlist.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // Stopped: progress is zeroed and play is shown; the title is blanked unless it
                // currently reads the no_track string, which is then kept.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track)))
                        setTitleText("");
                    break;

                // Playing: updateNowPlaying also starts the one-second progress chain, so the time
                // keeps moving between POSITION_CHANGED broadcasts.
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused: the play button returns and the time view starts blinking until a
                // Preparing, Stopped or Playing state calls stopBlinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws all rows and restarts CacheSyncTask, which moves the
                // current row between PLAYING, STREAMING and PAUSED and resets any other active
                // row to STOPPED.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
                return;
            }
            if("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(s1))
            {
                // The position goes to the seek bar when one has been looked up, and always to the
                // time text; a missing extra counts as 0 and is formatted by TimeFormatter like
                // any other value.
                if(seekBar != null)
                {
                    int i = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(TimeFormatter.format(i));
                    return;
                }
                int k = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(k));
                return;
            }
            // An empty or missing text is replaced by the no_track string. A non-empty text
            // becomes an empty title when the service is already Stopped and the title currently
            // shows something other than no_track.
            if("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s1))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if(s2 == null || s2.length() == 0)
                {
                    s2 = getString(com.mivorio.dev396765.app375028.R.string.no_track);
                } else
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track)))
                        s2 = "";
                }
                setTitleText(s2);
                return;
            }
            // The body runs only for ERROR: an ERROR action is never TRACK_CHANGED, so the first
            // test passes, while TRACK_CHANGED ends here with no effect. A null message leaves the
            // title unchanged.
            if(!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(s1) && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(s1))
            {
                String error = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if(error != null)
                    setTitleText(error);
            }
        }
    }

    /**
     * Cancelling the previous task first keeps a single sync running; a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, and its loop also stops at the next isCancelled check.
     * The activity field must be set before execute because doInBackground reaches every piece of
     * state through it.
     */
    private void startCacheSync()
    {
        if(cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Runs on a background thread, reading the activity's playlist and both services and writing
     * corrections into the cache service. doInBackground returns a Boolean that is true when any
     * record was changed; onPostExecute, on the main thread, redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is examined and the result stays
            // false.
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                // storageReady reports whether external storage is mounted. A cached file is
                // treated as usable only when storage is mounted and the file exists.
                boolean storageReady = isStorageMounted();
                // NetworkState.isDownloadAllowed gates only the start of downloads for QUEUED
                // items; flag and state corrections happen offline as well.
                boolean online = NetworkState.isDownloadAllowed();
                if(activity.audioService != null) {
                    // samePlaylist decides whether the service's current item belongs to this
                    // list; rows are compared against that item to find the single row whose
                    // status follows playback.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the service's playlist, AudioItem.empty() stands in for the current
                    // item, so isCurrent is false for every row.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop ends early once the task is cancelled; corrections already written
                    // to the cache service stay in place.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as cached loses the flag when storage is
                                // unmounted or its file is gone; for example, while storage is
                                // unmounted every flagged row in the list is cleared in one pass.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isStoredFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isStoredFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item starts downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream;
                                // otherwise it stays QUEUED for a later pass.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status mirrors the service: playing while
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED. This step runs even when hasItem returned false for
                            // the URI.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused, for example stopped or
                                        // preparing: the current row is left untouched and changed
                                        // is not set for it.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service is bound, so only file and flag reconciliation runs and no
                    // row is given a playback status.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isStoredFile(cacheItem.fileName)) {
                                        // A flagged entry whose file is still usable needs no
                                        // change, so changed stays false for it.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged records that are not DOWNLOADED need no change
                                    // here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isStoredFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag was cleared, or a DOWNLOADED record
                                // was flagged or reset to NONE.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task finished uncancelled, something changed and the
         * list view exists; the cast relies on doInBackground always returning a Boolean.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Set by startCacheSync before execute; the task reaches all activity state through this
         * field.
         */
        Shoutcastradio_1608754263_c740867ba2 activity;

    }

    /**
     * Receives PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR
     * from the playlist manager service; LOADED and EXPANDED both take the manager's current
     * playlist as this screen's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                boolean flag = false;
                // The flag is computed against the old playlist, before it is replaced: the
                // service gets the new list only when it has none or is playing the list being
                // replaced, so playback of another list is left alone.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    flag = true;
                // Repeat is always reset to OFF and shuffle is taken from getPlaybackMode, so the
                // saved shuffle preference wins over the loaded playlist's own value.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaybackMode();
                // A null playlist from the manager leaves the screen and the service as they were.
                Playlist loaded = Shoutcastradio_1608754263_c740867ba2_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncWithServicePlaylist runs first so the new list already carries the
                    // service's current index and state when the adapter shows it and when the
                    // file is written again.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylistFile();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        // The same player type 3 is set at every hand-off of this playlist to the
                        // service in this class.
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Blinking is restarted because a paused state sends no new broadcast after
                    // the list is replaced.
                    if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            // When no saved file could be loaded, the list is rebuilt by expanding the resource
            // arrays instead.
            if("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                startPlaylistExpand();
                return;
            }
            // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
            // startPlaylistExpand asked the manager to save after expanding; the refresh indicator
            // is hidden even when no playlist came back.
            if("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                boolean flag1 = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    flag1 = true;
                Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaybackMode();
                Playlist expanded = Shoutcastradio_1608754263_c740867ba2_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if(flag1)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            // The body runs only for ERROR. The STATUS extra must name a PlaylistStatus constant
            // or valueOf throws, and only ERROR_EXPANDING has an effect, hiding the refresh
            // indicator.
            if(!"com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String status = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    switch(PlaylistStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
        }

    }


    /**
     * -1 stands for none in pendingPermissionType, pendingTrackIndex, rotation and autoPlayTrack,
     * and for a theme not yet resolved in themeId, which onCreate fills in. The two
     * ServiceConnections, the blink runnable and the progress runnable are built here once and
     * reused for every bind and post.
     */
    public Shoutcastradio_1608754263_c740867ba2()
    {
        themeId = -1;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        audioBound = false;
        bindPending = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareAsAction = true;
        blinkVisible = false;
        // The Handler binds to the looper of the constructing thread, which for an activity is the
        // main thread, so runnables posted to it may touch views.
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder exposes only a reference to the service; the null checks that follow
                // cover a reference that returns null.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                audioBound = true;
                updateNowPlaying();
                if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with a non-empty playlist keeps it: when it is the same list, this
                    // activity adopts the service's instance so both share index and state; when
                    // it differs, neither list changes. An empty or missing service playlist is
                    // replaced by this one.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // An AutoPlayTrack index from the starting intent wins over playlistPending,
                    // and both are cleared so a later reconnect does not play again.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playlistPending = false;
                        return;
                    }
                    if(playlistPending)
                    {
                        playTrack(0);
                        playlistPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                audioBound = false;
            }

        };
        // On connect the cache service is pointed at its cache data names and asked to load, then
        // a sync runs so rows show their cache state as soon as the service is available.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.requestLoad("Shoutcastradio_1608754263_c740867ba2_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                // Clearing cacheBound makes the next onStart bind the cache service again.
                infoTask = null;
            }

        };
        // Each tick toggles the time view: with blinkVisible false it becomes INVISIBLE (4) and
        // the flag turns true, and the next tick makes it VISIBLE (0) again. INVISIBLE keeps the
        // layout space, so the controls do not shift while blinking.
        blinker = new BlinkController(new Runnable() {

            @Override
            public final void run()
            {
                if(timeCurrentView != null)
                {
                    TextView textview;
                    int i;
                    if(blinkVisible)
                    {
                        textview = timeCurrentView;
                        i = 0;
                    } else
                    {
                        textview = timeCurrentView;
                        i = 4;
                    }
                    textview.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Reads the position once per run and reposts itself one second later only while the
        // service is playing, so pausing or stopping ends the chain by itself. A position of -1 is
        // shown as 0:00.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if(audioService == null)
                    return;
                if(seekBar != null) {
                    int i = audioService.getPosition();
                    if(i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted
                // through the time view instead.
                int j = audioService.getPosition();
                if(j != -1)
                    setTimeText(TimeFormatter.format(j));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        };
    }


    /**
     * Background color from the toolbar swatch, applied to the music controls bar.
     */
    private int swatchColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing and saved across
     * recreation as StatusText.
     */
    private String statusText;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * dialog or the settings screen; -1 in both means no request is pending.
     */
    private int pendingPermissionType;
    private int pendingTrackIndex;
    /**
     * Replaced in each onStart from PodcastPreferences.
     */
    private PlayerType playerMode;
    /**
     * Single Toast created on first use by showMessage.
     */
    private Toast toast;
    /**
     * Tint for the control icons and texts; secondaryColor is derived from it in applyThemeColor.
     */
    private int primaryColor;
    private int secondaryColor;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev396765.app375028.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev396765.app375028.R.string.Shoutcastradio_1608754263_c740867ba2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev396765.app375028.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * i is the swatch color, -1 when there is none, in which case the controls keep their
     * background; j goes to applyThemeColor, where -1 means take the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            swatchColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(com.mivorio.dev396765.app375028.R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(swatchColor);
        }
        applyThemeColor(j);
    }

    /**
     * Control clicks with no bound service end without effect, except prev and next, which can
     * still move a local playlist.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null){
            int id = view.getId();
            if(id == R.id.play){
                // The playlist is handed to the service before the play intent, so the TRACK_INDEX
                // extra, the current index or 0 without a playlist, refers to this list.
                if(audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.playerType=3;
                    Intent intentPlay= new Intent(audioService.getPlayAction(), null
                    , this, audioService.getClass());
                    intentPlay.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist!=null?playlist.getCurrentIndex():0);
                    intentPlay.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intentPlay);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754263_c740867ba2");
                    return;
                }
            }else if(id == R.id.pause){
                if(audioService != null){
                    Intent intentPause= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intentPause);
                    return;
                }
            }else if(id ==R.id.stop){
                if(audioService!=null){
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                    return;
                }
            }else if(id== R.id.prev){
                // With the service on this list, prev and next are sent as service intents;
                // otherwise only the local current index moves and the list is redrawn, with no
                // playback started.
                if(isPlaylistPlaying()){
                    Intent intentPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intentPrev);
                    return;
                }else if(playlist!=null){
                    playlist.previous();
                    RecyclerView.Adapter adapterPrev =recyclerView.getAdapter();
                    if(adapterPrev!=null)
                        adapterPrev.notifyDataSetChanged();
                    return;
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }else if(id ==R.id.next){
                if(isPlaylistPlaying()){
                    Intent intentNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intentNext);
                    return;
                }else if(playlist != null){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapterNext = recyclerView.getAdapter();
                    if(adapterNext != null)
                        adapterNext.notifyDataSetChanged();
                    return;
                }else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }else if(id == R.id.indicator_shuffle){
                if(getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }else{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            }else if(id == R.id.indicator_repeat){
                // Each press moves from the playlist's current mode to the next one: off, one
                // track, all tracks, then off again.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754263_c740867ba2");
    }

    /**
     * Each menu entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the row index as its item id; onContextItemSelected reads both back.
     * Rows outside the playlist get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem1 = playlist.getItem(i);
            if(audioitem1 != null)
            {
                contextmenu.setHeaderTitle(audioitem1.title);
                contextmenu.add(6, i, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(com.mivorio.dev396765.app375028.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification, alarm and share depend
            // only on their allow flags.
            if(ringtoneAllowed && hasTelephony())
                contextmenu.add(1, i, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                contextmenu.add(2, i, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                contextmenu.add(3, i, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                contextmenu.add(4, i, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the flow goes on to the storage permission;
     * if not allowed, the pending pair is cleared. super always receives the result.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        if(i == 50)
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            } else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The pair is stored first so the rationale dialog and onRequestPermissionsResult can find it.
     * With WRITE_EXTERNAL_STORAGE already granted (0 is PERMISSION_GRANTED) the sound is set at
     * once, mapping type 3 to setTrackAs type 4; for example, alarm on row 5 calls setTrackAs(5,
     * 4). Otherwise a rationale dialog or the system request follows, using the type as request
     * code.
     */
    private void requestStoragePermission(int i, int j)
    {
        pendingPermissionType = i;
        pendingTrackIndex = j;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0)
        {
			if(i==1){
				setTrackAs(j, 1);
			}else if(i==2){
				setTrackAs(j,2);
			}else if(i==3){
				setTrackAs(j,4);
			}
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            return;
        }
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
			DialogInterface.OnClickListener l = (new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface paramDialogInterface, int which)
				{
					// -1 is the positive button and -2 the negative one; only OK goes on to the
					// system request, and any other answer drops the pending pair.
					switch(which){
						case -2:
							pendingPermissionType = -1;
							pendingTrackIndex=-1;
							break;
						case -1:
							// The request code is the stored type read when OK is tapped, which
							// onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(Shoutcastradio_1608754263_c740867ba2.this
							, new String[]{
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingPermissionType);
							break;
						default:
							pendingPermissionType=-1;
							pendingTrackIndex=-1;
							break;
					}
				}
			}
			);
            showChoiceDialog(getString(com.mivorio.dev396765.app375028.R.string.file_save_permission_request), l, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

            });
            return;
        } else
        {
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before refreshList can attach an adapter, and saved state is read
     * before the playlist load picks its maximum age.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        boolean flag;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev396765.app375028.R.string.Shoutcastradio_1608754263_c740867ba2_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(com.mivorio.dev396765.app375028.R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(com.mivorio.dev396765.app375028.R.layout.radio_controls);
            // NO_ID (-1) keeps the id from the inflated layout; a null inflation result hides the
            // stub with GONE (8).
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if(view == null)
                viewstub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev396765.app375028.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeId == -1)
            themeId = AppInfo.getAppNameResId(this);
        if(bundle != null)
        {
            // flag ends true when the track info dialog was open, or a lookup was pending, at save
            // time.
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTitleText(statusText);
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            expandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack is honored only on a fresh start, so recreating the activity, for
            // example on rotation, does not start the track again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistPending = false;
        // While the manager is not busy, an expandable list is requested from the saved file and
        // any other list is built directly from the resource arrays; while it is busy, this screen
        // waits for its broadcast and shows the refresh indicator only if it is expanding.
        if(!Shoutcastradio_1608754263_c740867ba2_PlaylistManager.isLoadingOrExpanding(this))
        {
            expandable = Playlist.isExpandable(this, com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_types, com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_files);
            if(expandable)
            {
                refreshNeeded = true;
                long maxAge;
                // A nonzero maximum age is used for a plain start; restoring the track info dialog
                // or its pending lookup passes 0.
                if(!showingTrackInfo && !flag)
                    maxAge = 0x5265c00L;
                else
                    maxAge = 0L;
                loadPlaylistFile(maxAge);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Shoutcastradio_1608754263_c740867ba2/radio_playlist_50";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
			com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_files,
			com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_titles,
			com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_descriptions,
			com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaybackMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else
        {
            // After recreation, expandable and refreshNeeded keep the values read from the bundle.
            if(bundle == null)
                refreshNeeded = expandable = Playlist.isExpandable(this, com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_types, com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_files);
            if(Shoutcastradio_1608754263_c740867ba2_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev396765.app375028.R.id.contentAdLayout));
        // "window" is the WindowManager service; the rotation is recorded once per creation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        // -1 takes the icon and text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when confirmed or cancelled; dialog 3
     * is the indeterminate progress shown while a lookup runs. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch(i)
        {
        case 2:
            // The inflated view is kept in a field so updateTrackInfoText and onSaveInstanceState
            // can reach its text fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev396765.app375028.R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(com.mivorio.dev396765.app375028.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialoginterface, int which)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialoginterface)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
            break;

        case 3:
        {
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(com.mivorio.dev396765.app375028.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling stops the running lookup and removes the dialog, so the next
                    // showDialog(3) builds a fresh one.
                    if(expandTask != null)
                    {
                        expandTask.cancel(true);
                        expandTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;
        }

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    /**
     * The share item is either removed or forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS).
     * The refresh item is kept only when refreshNeeded; its reference is stored so
     * showRefreshAction can expand it, and an indicator request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.mivorio.dev396765.app375028.R.menu.radio_list_options_menu, menu);
        if(!shareAsAction){
            menu.removeItem(R.id.share);
        }else{
            MenuItem mi = menu.findItem(R.id.share);
            if(mi!=null){
                mi.setShowAsAction(2);
                if(mi != null)
                {
                    mi.setShowAsAction(2);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(com.mivorio.dev396765.app375028.R.id.refresh);
            if(progressRunning)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev396765.app375028.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(com.mivorio.dev396765.app375028.R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled and the service reference dropped, so callbacks arriving after
     * destruction find no service.
     */
    @Override
    public void onDestroy()
    {
        if(expandTask != null)
        {
            expandTask.cancel(true);
            expandTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; anything else, and the two shuffle items, also go to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;

        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.no_current_track, 1).show();
            flag = true;
            break;

        case R.id.refresh:
            // The list position is saved first so refreshList, run when the expanded list arrives,
            // scrolls back to it.
            saveListPosition();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608754263_c740867ba2");
            // Refresh is logged twice, once with the activity label and once without.
            Analytics.logEvent("Radio", "Refresh", null);
            flag = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            } else
            {
                flag = false;
            }
            break;

        case R.id.share:
        {
            // With a track in the service the text is the listening_to string formatted with the
            // now-playing title, followed by the item URL; without one, the playlist's current
            // item goes through buildNowPlayingText. An empty result falls back to listening_to
            // with the app name.
            String s = "";
            if(audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track)))
                    s = getString(com.mivorio.dev396765.app375028.R.string.listening_to, title);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.hasUrl())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            String text = s.length() == 0 ? getString(com.mivorio.dev396765.app375028.R.string.listening_to, AppInfo.getAppName(this, themeId)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            flag = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        // Sends the stop intent when a service is bound; the item counts as handled either way.
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag || super.onOptionsItemSelected(menuitem);

    }

    /**
     * Saves the scroll position and playback snapshot on every pause and clears the retaining flag
     * set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Id 2 refreshes the dialog text each time it is shown. Id 3 starts the lookup for
     * pendingItem: live streams use StreamInfoTask, assets use AssetInfoTask on an opened file
     * descriptor, and other items use RemoteTrackInfoTask; a missing item posts an error toast.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            updateTrackInfoText();
        } else if(i == 3)
        {
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    // isNewBadHtml compares the URI with lastBadHtml, which
                    // TrackInfoLoadListener.onError sets from its content for codes -3 and -1;
                    // when they match, no request is made and the dialog opens with
                    // TrackInfo.empty().
                    if(isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoLoadListener(this, item));
                        // expandTask holds the running lookup so cancelling dialog 3, or
                        // onDestroy, can stop it.
                        expandTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoMetadataCallback listener = new TrackInfoMetadataCallback(this, item);
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    expandTask = assetTask;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // When the asset cannot be opened, the lookup state is cleared and
                        // TrackInfoFallbackRunnable is posted with the item.
                        ioexception.printStackTrace();
                        expandTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        return;
                    }
                }
                RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
                expandTask = urlTask;
                urlTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // Without a pending item, an error toast is posted and the failure is logged.
            if(handler != null)
                handler.post(new TrackInfoErrorRunnable(this));
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable lists react to a restart: EXPANDED status starts a new expansion, SAVED
     * reloads the file with the nonzero maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(expandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1608754263_c740867ba2_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylistFile(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Set while the activity hands its state to a recreated instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name. The dialog's scroll
     * offset is taken live from its scroll view only while it is showing; otherwise the last
     * stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", expandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * bindPending stops a second bind between bindService and onServiceConnected; flag 1 is
     * BIND_AUTO_CREATE. Each receiver is registered only while its field is null, and onStop
     * unregisters and nulls it, so every start registers each receiver once.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if(!audioBound && !bindPending)
        {
            bindPending = true;
            // The bind intent carries the START action and player type 3.
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // With no service connected yet this has no effect; onServiceConnected calls it again.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, then cancels the
     * sync, unbinds both services and unregisters all three receivers. The cached title and seek
     * bar views are dropped so they are looked up again after the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(expandable && !Shoutcastradio_1608754263_c740867ba2_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress loop ends here; onStart's updateNowPlaying starts it again.
        if(timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean audioBound;
    /**
     * True between bindService and the connection; onStop clears it together with audioBound.
     */
    private boolean bindPending;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader infoTask;
    /**
     * The running cache sync, cancelled before a new one starts and in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Allow flags for the context menu entries and for the matching actions in
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareAsAction;
    /**
     * Whether the refresh menu item is kept; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while a refresh indicator was requested but the menu item did not exist yet; saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    private MenuItem refreshMenuItem;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the playlist comes from the playlist manager rather than being built straight from
     * the resource arrays.
     */
    private boolean expandable;
    /**
     * The list the adapter shows; it may be replaced by the service's instance or by the manager's
     * loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * When true, the first track plays once both the service and the list are ready; onCreate sets
     * it false.
     */
    private boolean playlistPending;
    /**
     * Track index from the AutoPlayTrack extra, -1 when none; cleared once used.
     */
    private int autoPlayTrack;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private BlinkController blinker;
    /**
     * Visibility state the blinker toggles on each tick.
     */
    private boolean blinkVisible;
    private Runnable progressUpdater;
    private final Handler handler;
    private static boolean firstRun = true;
    private static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * View of dialog 2, inflated in onCreateDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, restored by updateTrackInfoText and reset to 0 for
     * each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; an empty or null text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int rotation;
    int themeId;
    /**
     * The item whose info is being fetched, null when no lookup is pending.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cleared by resetTrackInfo, by cancelling dialog 3 and by onDestroy.
     */
    TrackInfoTask expandTask;
    /**
     * volatile, so a value written on any thread is visible to later reads in isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is open; saved so onCreate knows the dialog was showing.
     */
    boolean showingTrackInfo;


    /**
     * Builds the share text for an item: the title with artist, album and year in parentheses,
     * then the URL when the item has one, all formatted into listening_to. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; album alone gives "Song
     * (Alb)". An item without a title uses its URI, and a null item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String s1 = audioitem.artist;
                String s2 = audioitem.album;
                String s3 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if(s1 != null && s1.length() > 0)
                    flag = true;
                else
                    flag = false;
                if(s2 != null && s2.length() > 0)
                    flag1 = true;
                else
                    flag1 = false;
                if(s3 != null && s3.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                if(flag || flag1 || flag2)
                {
                    String details = title + " (";
                    if(flag)
                    {
                        details = details + s1;
                        if(flag1)
                            details = details + ", " + s2;
                        if(flag2)
                            details = details + ", " + s3;
                    } else
                    if(!flag1)
                    {
                        // No artist: the album then the year, or the year alone, for example "Song
                        // (1999)"; with neither, this branch is not reached.
                        if(flag2)
                            details = details + s3;
                    } else
                    {
                        details = details + s2;
                        if(flag2)
                            details = details + ", " + s3;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a space always separates it from the URL.
                if(audioitem.hasUrl())
                    s = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                else
                    s = title;
            } else
            {
                String url = audioitem.uri;
                if(url != null && url.length() > 0)
                    s = audioitem.uri;
            }
        }
        return getString(com.mivorio.dev396765.app375028.R.string.listening_to, s);
    }

    /**
     * OK opens the system write settings screen for this package with request code 50, which
     * onActivityResult handles; any other answer or a cancel drops the pending pair.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingPermissionType = i;
        pendingTrackIndex = j;
        showChoiceDialog(getString(com.mivorio.dev396765.app375028.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int k)
            {
                switch(k)
                {
                case -2:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Request codes 1 to 3 are the sound types from requestStoragePermission; a grant (0) sets the
     * sound, with type 3 mapped to setTrackAs type 4. The pending pair is cleared after every
     * result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch(i){
            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
            case 1:
                if(ai.length > 0 && ai[0] == 0){
                    setTrackAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(ai.length > 0 && ai[0] == 0){
                    setTrackAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(ai.length > 0 && ai[0] == 0){
                    setTrackAs(pendingTrackIndex, 4);
                }
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * statusText is updated before the view lookup, so the text survives to onSaveInstanceState
     * even when the view is not found.
     */
    private void setTitleText(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.mivorio.dev396765.app375028.R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * The index is set on the playlist first so the service plays from it; the item comes from the
     * adapter, and nothing is sent when it or the service is missing.
     */
    private void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem;
        if(adapter != null)
            audioitem = (AudioItem)adapter.getItem(i);
        else
            audioitem = null;
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes updateNowPlaying look it up again and write the
            // new title, since it sets the title only while the view is null.
            trackTitleView = null;
            // When not bound, the play intent doubles as the bind intent, and onServiceConnected
            // then refreshes the display.
            if(!audioBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, 1);
            } else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Stores a fresh playlist built from this activity's settings as the manager's current
     * playlist, then asks the manager to expand the resource arrays and save the result to the
     * playlist file. The outcome arrives through PlaylistManagerReceiver as EXPANDED or ERROR,
     * which hide the refresh indicator shown here.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1608754263_c740867ba2_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Shoutcastradio_1608754263_c740867ba2/radio_playlist_50";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaybackMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.ownerClassName = getClass().getName();
        Shoutcastradio_1608754263_c740867ba2_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608754263_c740867ba2_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754263_c740867ba2_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The mode is applied to this playlist and to the service's playlist, and stored under
     * PLAYLIST_MODE, which getPlaybackMode reads before anything else. A null or empty message
     * shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showMessage(s);
    }

    /**
     * Applied through the service as well as to the playlist and stored under REPEAT_MODE; a null
     * message, as from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showMessage(s);
    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the which argument, -1
     * or -2; dismissing the dialog otherwise goes to the cancel listener.
     */
    private void showChoiceDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
            new AlertDialog.Builder(this)
                .setMessage(s)
                    .setPositiveButton(android.R.string.ok, onclicklistener)
                    .setNegativeButton(android.R.string.cancel, onclicklistener)
                    .setOnCancelListener(oncancellistener)
                    .create()
                    .show();
    }

    /**
     * Pause is visible and play GONE only when flag is true and the service holds this playlist;
     * in every other case play is shown and pause hidden. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean flag1;

            if(flag && isPlaylistPlaying())
                flag1 = true;
            else
                flag1 = false;

            if(playButton == null)
                playButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.play);
            if(playButton != null)
                if(flag1)
                    playButton.setVisibility(View.GONE);
                else
                    playButton.setVisibility(View.VISIBLE);
            if(pauseButton == null)
                pauseButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.pause);
            if(pauseButton != null)
                if(flag1)
                    pauseButton.setVisibility(View.VISIBLE);
                else
                    pauseButton.setVisibility(View.GONE);

    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isStoredFile(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * Hands newPlaylist to the service while carrying over its position. When the service's list
     * does not match the activity's playlist but is the same list as newPlaylist, the current
     * index is taken from the service, or, if that index does not point at the service's current
     * item, searched in newPlaylist by item and then by URI. For example, service index -1 and
     * current URI u found at row 6 make row 6 current.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int i = servicePlaylist.getCurrentIndex();
                    if(i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            i = newPlaylist.indexOf(current);
                            if(i == -1)
                                i = newPlaylist.indexOfUri(current.uri);
                        } else
                        {
                            i = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves its current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                // The service's playback state is copied whenever the service holds a list, even
                // when no index was carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always receives newPlaylist, including when it had no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is created on first use and its text is reset for each message; null or empty
     * messages show nothing.
     */
    private void showMessage(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", 0);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * False for a null URI; true whenever the URI differs from the last recorded failure content.
     */
    private boolean isNewBadHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Clears the lookup at once, then on the main thread removes the progress dialog, fills the
     * trackInfo fields and opens dialog 2. Shoutcast statistics appear only when info is present
     * and is not the TrackInfo.empty() instance; otherwise the title is the item title alone and
     * the statistics section stays empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        resetTrackInfo();
        if(handler !=null){
            this.handler.post(new Runnable(){
                @Override
                public void run(){
                    removeDialog(3);
                    String s = "";
                    if(info != null && info != TrackInfo.empty()){
                        String s1 = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0){
                            // For example, item title "Radio" and song "Tune" give "Radio", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + s1 + s1 + info.getSongTitle();
                        }else{
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; current and unique listeners,
                        // peak, maximum and bitrate follow, one per line.
                        s = getString(info.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)
                        + s1 + getString(R.string.metadata_current_listeners, new Object[]{
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)
                        }) + s1 + getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(info.peakListeners)
                        }) + s1 + getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(info.maxListeners)
                        }) + s1 +getString(R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(info.bitrate)
                        });
                     }else{
                        trackInfoTitle = item.title;
                     }
                    trackInfoShoutcast = s;
                    // Album, artist and year are emptied so their sections stay hidden for
                    // streams.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset before showDialog, so the new dialog opens at the
                    // top.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label uses isNewBadHtml on the item URI at the moment the dialog opens.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri)? "Valid 7.html":"Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void resetTrackInfo()
    {
        expandTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog()
    {
        // Only the scroll offset is reset; a dialog restored from saved state keeps the offset
        // read in onCreate.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoText()
    {
        // Runs only while the dialog is marked showing and its view exists. Each section, artist,
        // album, year, Shoutcast and description, shows its heading, divider and text when the
        // text is non-empty and is GONE (8) otherwise; 0 is VISIBLE.
        if(showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.title_text);
            if(titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.mivorio.dev396765.app375028.R.string.track_has_no_title));
            View artistHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(0);
                if(artistLine != null)
                    artistLine.setVisibility(0);
                if(artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(0);
                }
            } else
            {
                if(artistHeading != null)
                    artistHeading.setVisibility(8);
                if(artistLine != null)
                    artistLine.setVisibility(8);
                if(artistText != null)
                    artistText.setVisibility(8);
            }
            View albumHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(0);
                if(albumLine != null)
                    albumLine.setVisibility(0);
                if(albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            } else
            {
                if(albumHeading != null)
                    albumHeading.setVisibility(8);
                if(albumLine != null)
                    albumLine.setVisibility(8);
                if(albumText != null)
                    albumText.setVisibility(8);
            }
            View yearHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(0);
                if(yearLine != null)
                    yearLine.setVisibility(0);
                if(yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(0);
                }
            } else
            {
                if(yearHeading != null)
                    yearHeading.setVisibility(8);
                if(yearLine != null)
                    yearLine.setVisibility(8);
                if(yearText != null)
                    yearText.setVisibility(8);
            }
            View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(0);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(0);
                if(shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            } else
            {
                if(shoutcastHeading != null)
                    shoutcastHeading.setVisibility(8);
                if(shoutcastLine != null)
                    shoutcastLine.setVisibility(8);
                if(shoutcastText != null)
                    shoutcastText.setVisibility(8);
            }
            View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(0);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(0);
                if(descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // The scroll restore happens only when a description is shown, because the
                    // scroll view is looked up in that branch alone.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.scrollview);
                    if(scrollView != null)
                    {
                        // restore the saved scroll position once the layout is done
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                    return;
                }
            } else
            {
                if(descriptionHeading != null)
                    descriptionHeading.setVisibility(8);
                if(descriptionLine != null)
                    descriptionLine.setVisibility(8);
                if(descriptionText != null)
                    descriptionText.setVisibility(8);
            }
            return;
        }
    }

    private boolean hasTelephony()
    {
        // "phone" is the telephony service. A missing manager counts as having telephony; only
        // PHONE_TYPE_NONE (0) reports none.
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        boolean flag;
        if(telephonymanager == null || telephonymanager.getPhoneType() != 0)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the result is always true.
     */
    private boolean canWriteSettings()
    {
        boolean flag = true;
        if(android.os.Build.VERSION.SDK_INT >= 23)
            if(!Settings.System.canWrite(this))
                flag = false;
        return flag;
    }

    /**
     * -1 resolves the text color of the toolbar theme; when the theme attribute is missing,
     * primaryColor keeps its previous value, at first the constructor default. Only primaryColor
     * is applied, to the play, pause and stop icons and the title and time texts; secondaryColor
     * is computed and stored.
     */
    private void applyThemeColor(int i)
    {

        if(i == -1){
            int toolbarTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app375028.R.attr.toolbar_theme);
            if(toolbarTheme != 0){
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = i;
            }
        }else{
            primaryColor = i;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app375028.R.attr.toolbar_theme);
        if(toolbarTheme != 0){
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(R.id.pause);
        if(imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(primaryColor);
        textview = (TextView)findViewById(R.id.time_current);
        if(textview != null)
            textview.setTextColor(primaryColor);
        imageview = (ImageView)findViewById(R.id.stop);
        if(imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Looks up the time view on first use and skips the update while the layout has none.
     */
    private void setTimeText(String s)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(com.mivorio.dev396765.app375028.R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for type 1 a phone radio; each failure shows a long toast. On success SetRingtoneService
     * gets the item, the playlist folder and the type, whose values 1, 2 and 4 getSoundTypeName
     * can name.
     */
    private void setTrackAs(int i, int j)
    {
        if(isStorageMounted()){
            if(playlist != null){
                AudioItem audioitem;
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.type.isLiveStream())
                    {
                         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(j)), 1).show();
                         return;
                    }
                    if(!hasTelephony() && j == 1)
                    {
                        Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                } else
                {
                    Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_could_not_get_selected_item, 1).show();
                }
            } else{
                Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_no_playlist, 1).show();
            }
        }else{
            Toast.makeText(this, getString(com.mivorio.dev396765.app375028.R.string.unable_to_set_no_external_storage, getSoundTypeName(j)), 1).show();
        }
    }

    /**
     * 1 is ringtone, 2 notification and 4 alarm; any other value throws, for example 3 gives
     * "Invalid type: 3". Callers map menu type 3 to 4 before calling setTrackAs.
     */
    private String getSoundTypeName(int i)
    {
        int resId;
        if(i != 4){
            switch(i){
                case 1:
                    resId = R.string.ringtone;
                    break;

                case 2:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
            }
        }else{
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The group id selects the action and the item id is the row. An item id of -1 goes straight
     * to super, as does an unknown group; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        switch (menuitem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuitem);
            // Sound types 1 to 3 first need write settings: when allowed, the storage permission
            // step follows, otherwise the system settings screen is requested.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, i);
                        break;
                    }
                    requestWriteSettingsPermission(1, i);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, i);
                        break;
                    }
                    requestWriteSettingsPermission(2, i);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, i);
                        break;
                    }
                    requestWriteSettingsPermission(3, i);
                }
                break;
            // Shares a single row: the text from buildNowPlayingText, or listening_to with the app
            // name when that is empty; a null row or no playlist shows a toast instead.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String s = buildNowPlayingText(audioitem);
                            if (s.length() == 0)
                                s = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Groups 15 and 14 both play the row, exactly as a row click does.
            case 15:
            case 14: {
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754263_c740867ba2");
                break;
            }
            // Downloads a downloadable, non-live item directly through the bound cache service, or
            // starts the service with a DOWNLOAD intent when it is not bound.
            case 12: {
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioitem.uri);
                        }
                    }
                }
                break;
            }
            // Downloads the item and then plays it. The play intent names the track, player type,
            // playlist id, manager prefix and title, and carries a pending intent that reloads the
            // playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the two
                        // PendingIntents distinct, since pending intents that differ only in
                        // extras are matched as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1608754263_c740867ba2_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                        Intent loadIntent = Shoutcastradio_1608754263_c740867ba2_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1608754263_c740867ba2_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playTrackIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioitem.uri, false, true, playTrackIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioitem.uri);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playTrackIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754263_c740867ba2");
                        } else {
                            Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            }
            // Shows the progress dialog; onPrepareDialog then starts the lookup for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        pendingItem = audioitem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Cancels a download only through a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        audioCacheService.cancelDownload(audioitem.uri);
                    }
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioitem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(audioitem.uri);
                        }
                    }
                }
                break;
            }
            // For the service's current row in this list, playback stops and saved progress resets
            // to 0; for any other row only progress resets, which needs the cache service. The
            // list is redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean flag2 = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(i), 0);
                        flag2 = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(i), 0);
                        flag2 = true;
                    }
                    if (flag2) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Pause (16) and stop (17) act only on the row that is the service's current item in
            // this playlist.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
        }
        return true;
    }

    /**
     * Scrolls to the saved first row, 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * No fully visible row (-1) is stored as 0. The playback state name and current index are
     * stored next to it in the activity's own preferences.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age travels in
     * the milliseconds extra.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1608754263_c740867ba2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754263_c740867ba2_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        // Without a saved mode: the playlist's, then the service's, else SEQUENTIAL.
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else
            if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Shared preference file for the shuffle and repeat modes; the list position uses
     * getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
    }

    /**
     * With the menu item available it is expanded and progressRunning becomes false; without it,
     * progressRunning stays true so onCreateOptionsMenu can expand it once the menu exists.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Also drops any indicator request still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * True when the service holds this same playlist, whatever its state; a paused or stopped
     * service on this list also counts.
     */
    private boolean isPlaylistPlaying()
    {
        boolean flag = false;
        if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            flag = true;
        return flag;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the playlist, then restores the
     * scroll position. With a service bound, a pending AutoPlayTrack or playlistPending plays only
     * when the service is stopped, or paused on another list; for example, paused on this list
     * plays nothing, yet autoPlayTrack is still cleared.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev396765.app375028.R.layout.audio_list_row_shoutcastradio_1608754263_c740867ba2));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Nothing pending: return before clearing playlistPending.
                if(!playlistPending)
                    return;
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
            }
            playlistPending = false;
        }
    }

    /**
     * The playlist is handed to the manager through its static current playlist before the SAVE
     * intent starts.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754263_c740867ba2.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1608754263_c740867ba2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754263_c740867ba2_playlist.json");
        Shoutcastradio_1608754263_c740867ba2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Does nothing until the time view has been looked up; then it stops the blinker and leaves
     * the view VISIBLE.
     */
    private void stopBlinking()
    {
        if(blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Shows 0 on the seek bar, looked up if needed, and 0:00 as the time.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(com.mivorio.dev396765.app375028.R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Runs only while the service holds this playlist. The title is written only when the title
     * view is not yet cached, which is why playTrack clears that cache.
     */
    private void updateNowPlaying()
    {
        if(audioService != null && isPlaylistPlaying())
        {
            int i;
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());
                i = audioService.getPosition();
                if(i != -1)
                    setTimeText(TimeFormatter.format(i));
                else
                    setTimeText("0:00");
                // Starts the one-second progress polling. An earlier post is removed first, so
                // repeated calls keep a single chain.
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; any other state, including read-only mounting, gives
     * false.
     */
    private static boolean isStorageMounted()
    {
        boolean flag;
        if("mounted".equals(Environment.getExternalStorageState()))
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Callback for StreamInfoTask: a result goes to showTrackInfo, and error codes -3 and -1
     * record their content in lastBadHtml, so a later lookup whose URI equals it skips the
     * request. Other codes change nothing.
     */
    static final class TrackInfoLoadListener
        implements TrackLoader.LoadListener {
      final Shoutcastradio_1608754263_c740867ba2 activity;

      TrackInfoLoadListener(Shoutcastradio_1608754263_c740867ba2 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
      }

      final AudioItem item;

      @Override
      public final void onLoaded(final TrackInfo response) {
        activity.showTrackInfo(item, response);
      }

      @Override
      public final void onError(String content, final int errorCode) {
        if (errorCode == -3
            || errorCode == -1) {
          activity.lastBadHtml = content;
        }
      }
    }

    /**
     * Callback for asset and remote metadata lookups: removes the progress dialog, clears the
     * lookup, fills the trackInfo fields from the tag, or with empty texts for a null tag, and
     * opens dialog 2 with the Shoutcast section empty.
     */
    static final class TrackInfoMetadataCallback
        implements MetadataCallback {
      final Shoutcastradio_1608754263_c740867ba2 activity;

      TrackInfoMetadataCallback(Shoutcastradio_1608754263_c740867ba2 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
      }

      final AudioItem item;

      @Override
      public final void onMetadata(final TrackMetadata tag) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (tag != null) {
          activity.trackInfoArtist = tag.artist;
          activity.trackInfoAlbum = tag.album;
          activity.trackInfoYear = tag.year;
        } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // If showingTrackInfo is still false here, this call has no effect; onPrepareDialog for id
        // 2 fills the views when showDialog runs.
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
      }
    }

    /**
     * Posted when there is no item to look up: removes the progress dialog and shows a long toast.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable {
      final Shoutcastradio_1608754263_c740867ba2 activity;

      TrackInfoErrorRunnable(Shoutcastradio_1608754263_c740867ba2 activity) {
        this.activity = activity;
      }

      @Override
      public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
            .show();
      }
    }
}
