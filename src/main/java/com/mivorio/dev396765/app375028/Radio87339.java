/*
 * Runs a radio playlist screen that shows a Playlist in a RecyclerView and controls playback
 * through a bound AudioService and a bound AudioCacheService. The list is built from resource
 * arrays directly, or, when it is expandable, loaded, expanded and saved by
 * Radio87339_PlaylistManager, which answers through local broadcasts. onStart binds both services
 * and registers three receivers, and onStop undoes each of them. Service broadcasts drive the
 * play/pause buttons, time text, seek bar and title, while CacheSyncTask reconciles cache entries
 * with storage and playback. Per-track context menu actions set sounds after permission checks,
 * share, show track info through dialogs 3 and 2, and manage downloads.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter. State such as playlist, audioService and
 * cacheService is shared by the lifecycle callbacks, the broadcast receivers, the dialogs and the
 * background CacheSyncTask.
 */
public class Radio87339 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set to true just before bindService in onStart and playTrack, and cleared in onStop once the
     * service was bound. onStart uses it so that a bind still waiting for its connection is not
     * started a second time.
     */
    private boolean	bindingInProgress = false;
    /**
     * Becomes true in onServiceConnected and false on disconnect or in onStop. playTrack checks it
     * to decide whether to bind with its play intent or only refresh the now-playing display.
     */
    private boolean	serviceBound = false;
    /**
     * Tracks the cache service binding, which onStart, cacheConnection and onStop each use, so
     * that onStop unbinds only a connection that exists.
     */
    private boolean	cacheBound;

    /** Menu state tracking variables for audio context menu */
    private boolean					ringtoneMenuEnabled = true;
    /**
     * Each of these flags is checked twice: onCreateItemContextMenu uses it to decide whether to
     * add the entry, and onContextItemSelected checks it again before acting on that group.
     */
    private boolean					notificationMenuEnabled = true;
    private boolean					alarmMenuEnabled = true;
    private boolean					shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu forces the share item to show as an always-visible action
     * with its own icon. When false, the item is removed from the menu.
     */
    private boolean					shareShownInBar = true;

    /**
     * Taken from the binder in audioConnection. It is null until the first connection and again
     * after onDestroy, so every use in this class checks it first.
     */
    private AudioService			audioService;
    /**
     * Set in cacheConnection.onServiceConnected. Context menu actions fall back to sending
     * explicit AudioCacheService intents while it is null.
     */
    private AudioCacheService		cacheService;
    protected RecyclerView			recyclerView;
    protected LinearLayoutManager	layoutManager;

    /**
     * Broadcast manager tasked with broadcasting and receiving local app messages.
     * Includes receivers for the AudioService and Playlist Manager Service
     */
    private LocalBroadcastManager broadcastManager;

    /** 
     * Receiver for AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service broadcasts to every listener in the app. Unless its playlist is this
            // activity's playlist, the screen must not reflect another list's state, so all
            // actions, including errors and position ticks, are dropped here.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if( "com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch( state ) {
                    // A new track is loading. The title comes from the service, the pause button
                    // is shown, any paused-state blinking stops with the time left visible, and
                    // both the seek bar and the time text are reset to zero.
                    case Preparing: {
                        if( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                        {
                            // onStop clears the seekBar field, so the view is looked up again here
                            // before it is reset.
                            if( seekBar == null ) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if( seekBar != null ) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if( blinker != null && timeCurrentView != null ) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it currently shows something other
                            // than the "no track" text. For example, "Listening to X" becomes "",
                            // while the "no track" text stays.
                            if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing: {
                        // updateNowPlaying restarts the one-second progressUpdater loop and also
                        // stops the blinker, which otherwise keeps toggling the time view.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the blinker toggles the time view between visible and
                        // invisible. The Preparing, Playing and Stopped cases each stop it again.
                        if( blinker != null ) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so that per-row playback indicators follow
                // the service. It then restarts the cache sync so cache entries move to the
                // matching PLAYING, STREAMING or PAUSED state. recyclerView is assigned in
                // onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }

            else if( "com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action) ) {
                // Both branches write the formatted position to the time text. The seek bar is
                // updated only when it is present, because onStop clears the field.
                if( seekBar != null ) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }

                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            else if( "com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to the "no track" string. A real text is
                // replaced by "" when the service is stopped and the screen is not already showing
                // "no track", so a stopped player does not keep an old title.
                if( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                }

                else {
                    if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }

            else if( "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place. Any other message replaces the
                // title and is also stored in statusText.
                if( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }
    private AudioServiceReceiver   	audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Like the other receivers, this one is created and registered in onStart and unregistered and
     * nulled in onStop, so a non-null value means it is registered.
     */
    private SetRingtoneReceiver    	ringtoneReceiver;

    /**
     * Receives the manager's results. LOADED and EXPANDED install the manager's current playlist
     * as this screen's list, NOT_LOADED falls back to an expansion, and ERROR can end the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean resume = true;

                // Only hand the new list to the audio service if it is tracking this playlist
                if( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ) {
                    // resume is decided against the old playlist, before it is replaced. It stays
                    // true when the service exists and either has no playlist or has one that
                    // isSameAs ours. A null service makes it false.
                    resume = false;
                }

                // After every load, repeat starts at OFF, and shuffle comes from the saved
                // preference, with fallbacks, in getShuffleMode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager passes the loaded list through its static current-playlist slot
                // rather than through the intent. If that slot is null, nothing is replaced.
                Playlist p = Radio87339_PlaylistManager.getCurrentPlaylist();
                if( p != null ) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // playlist already points at the new list here, so savePlaylistPositionDetails
                    // compares the service's list against it. When the same list is playing, it
                    // moves the service's current track and playback state onto the new object.
                    savePlaylistPositionDetails(playlist);

                    refreshList();
                    // Writes the refreshed list back to Radio87339_playlist.json through the
                    // manager, which also puts this object into the manager's static slot.
                    savePlaylist();

                    // Use the new list if playing
                    if( resume ) {
                        // Hands the new object to the service only when it was already tracking
                        // this playlist (or had none), so a different playing list is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Uses the new list object, so the blinker restarts if the service is paused
                    // on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking current time view
                        if( blinker != null ) {
                            blinker.start();
                        }
                    }
                }
            }

            else if( "com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // A list that could not be loaded is rebuilt by expansion from the resource
                // arrays, and expandPlaylist also starts the refresh animation.
                expandPlaylist();
            }

            else if ("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except that the expansion was already saved
                // (SAVE_AFTER_EXPANDING), so there is no savePlaylist here. The refresh animation
                // stops even when the manager's slot is empty.
                boolean resume = true;

                // Only hand the new list to the audio service if it is tracking this playlist
                if( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ) {
                    resume = false;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist p = Radio87339_PlaylistManager.getCurrentPlaylist();
                if( p != null ) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    savePlaylistPositionDetails(playlist);

                    refreshList();

                    // Use the new list if playing
                    if( resume ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if( statusName != null ) {
                    // valueOf needs a PlaylistStatus constant name. Only ERROR_EXPANDING changes
                    // the screen, by ending the refresh animation that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch( status ) {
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
    private PlaylistManagerReceiver			playlistReceiver;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager. It turns
     * on the load/expand/save flow in onCreate, onRestart and onStop, and it is saved in instance
     * state.
     */
    private boolean							playlistExpandable;
    /**
     * Checked in refreshList and onServiceConnected to play track 0. onCreate sets it to false,
     * and both methods clear it after use.
     */
    private boolean							autoPlayFirst;

    private boolean					retainingInstance;

    /**
     * The menu's refresh item, kept only while needRefreshAction is true, so the expand/collapse
     * animation can reach it.
     */
    private MenuItem				refreshItem;
    /**
     * Remembers that an expansion began before the options menu existed, so onCreateOptionsMenu
     * starts the animation once refreshItem is available.
     */
    private boolean					startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh action. It is true for expandable lists
     * and saved across recreation.
     */
    private boolean 				needRefreshAction;

    // Variables for track info state
    boolean					showingTrackInfo;
    private View			trackInfoView;
    /**
     * Scroll offset of the track info description, captured in onSaveInstanceState and applied
     * after layout in updateTrackInfoView. prepareTrackInfo resets it to 0 for each new result.
     */
    int						trackInfoScrollY;
    String					trackInfoTitle;
    String					trackInfoAlbum;
    String					trackInfoArtist;
    String					trackInfoYear;
    String					trackInfoShoutcast;
    String					trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), saved as
     * GettingTrackInfo so a recreated activity knows a fetch was pending, and cleared by
     * resetTrackInfo, cancellation or onDestroy.
     */
    AudioItem				pendingItem;
    TrackInfoTask			trackInfoTask;
    /**
     * Holds the URI that isNewHtml treats as not worth a stream-info request. volatile makes a
     * write from any thread visible to isNewHtml's reads on the main thread.
     */
    volatile String			lastBadHtml;

    private Playlist playlist;
    /**
     * Mirrors the last text passed to setTrackTitle, even if the title view was missing. It is
     * saved as StatusText and compared with the "no track" string by the receiver.
     */
    private String   statusText;

    private TrackInfoLoader htmlLoader;

    /**
     * These views are found lazily by the setters and nulled again in onStop, which is also how
     * updateNowPlaying decides to refresh the title.
     */
    private TextView         timeCurrentView;
    private TextView         trackTitleView;

    private ImageButton   playButton;
    private ImageButton   pauseButton;
    private ImageButton   stopButton;
    private SeekBar		  seekBar;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int						defaultIcon = -1;

    /**
     * Usually -1, unless a permission request was issued to set a ringtone etc.,
     * in which case it contains the request code (1 = ringtone, 2 = notifications,
     * 3 = alarm)
     */
    private int				pendingPermissionRequest = -1;

    /**
     * Usually -1, unless a permission request was issued to set a ringtone etc.,
     * in which case it contains the index of the track to set
     */
    private int			pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerStyle = PlayerType.STREAM;

    /**
     * A single Toast is reused so that rapid toggles replace the visible message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarTheme, which onCreate calls, before any control
     * is tinted.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int swatchColor;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity, the
     * main thread. Track info results are moved back onto the UI thread through it.
     */
    private final Handler handler = new Handler();
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * -1 means no pending auto-play. On a fresh launch it is read from the AutoPlayTrack extra and
     * is used once by refreshList or onServiceConnected, which reset it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * Only the latest sync task is kept. startCacheSync cancels the previous one, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Phase of the pause blink. It starts false, so the first tick hides the time view and the
     * next one shows it again.
     */
    private boolean blinkState = false;

    static {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /** Blinks the current time view while playback is paused */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view's visibility. The blinker itself is started on Paused
            // and stopped on Preparing, Playing or Stopped.
            if( timeCurrentView != null ) {
                if( blinkState ) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }

                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reconciles the cache service's entries for every playlist item with what is on storage and
     * with the service's current playback. doInBackground runs off the main thread, returns
     * whether any entry changed, and onPostExecute redraws the list. activity must be assigned
     * before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio87339 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if( currentPlaylist != null && activity.cacheService != null) {
                // Both conditions are sampled once per run: usesStorage controls whether cached
                // files can count as present, and usesNetwork controls whether QUEUED items may
                // start downloading.
                boolean usesStorage = isExternalStorageMounted();
                boolean usesNetwork = NetworkState.isDownloadAllowed();

                if( activity.audioService != null ) {
                    boolean isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in for the current
                    // item, so isSameAs below does not match any of this list's items.
                    AudioItem currentItem = (isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // The loop checks isCancelled on every item, so a newer sync or onStop ends it
                    // early. Whatever was already written to the cache service stays written.
                    for( int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if( item != null ) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // If the item is in the cache...
                            if( activity.cacheService.hasItem(uri) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if( cacheItem.cached ) {
                                    // An entry flagged as cached whose file is missing, or whose
                                    // storage is unmounted, loses its cached flag.
                                    if( !usesStorage || !activity.isFileDownloaded(cacheItem.fileName) ) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }

                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( usesStorage && activity.isFileDownloaded(cacheItem.fileName) ) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }

                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                // If cache state still QUEUED, start the download
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the item is a downloadable, non-live item. Otherwise
                                // the entry is left queued.
                                if( usesNetwork && state == CacheItem.CacheState.QUEUED ) {
                                    if( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }

                                else {
                                    // If cache state thinks item is currently streaming with the audio service but
                                    // it isn't, fix it
                                    if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                        if( !isPlayingThisList || !isCurrentItem ) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }

                            // This block runs whether or not the item had a cache entry. It sets
                            // the current item's state to STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves the state as it is.
                            if( isPlayingThisList && isCurrentItem ) {
                                // Tell the cache service what our playback state is for this track
                                if( activity.audioService.isPlaying() ) {
                                    if( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }

                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                }

                                else if( activity.audioService.isPaused() ) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }

                // If there is no loaded audio service, reconcile with what is actually in storage
                else {
                    // Without a bound audio service, only the cached flag and the DOWNLOADED
                    // promotion are reconciled. No download is started and no playback state is
                    // written.
                    for( int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);

                        if( item != null ) {
                            String uri = item.uri;

                            if( activity.cacheService.hasItem(uri) ) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                boolean foundInStorage = false;
                                if( cacheItem.cached ) {
                                    if( usesStorage && activity.isFileDownloaded(cacheItem.fileName) ) {
                                        foundInStorage = true;
                                    }

                                    if( !foundInStorage ) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }

                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( usesStorage && activity.isFileDownloaded(cacheItem.fileName) ) {
                                        foundInStorage = true;
                                        activity.cacheService.setItemFlag(uri, true);
                                    }

                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            else if( activity.playlist != null ){
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed as a Boolean, and onPostExecute unboxes it. The value is false when the
            // playlist or the cache service was missing.
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean cacheTouched = (Boolean) result;

            // onPostExecute runs on the main thread. The adapter is notified only when the run was
            // not cancelled and at least one entry changed.
            if( !isCancelled() ) {
                if( cacheTouched ) {
                    if( activity.recyclerView != null ) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the literal, so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /** Create a String indicating the now-playing track, artist, album, etc. */
    private String formatNowPlaying(AudioItem item) {
        String songTextTitle = "";

        if( item != null ) {
            String songTitle = item.title;

            if( songTitle != null && songTitle.length() > 0 ) {
                boolean hasArtist = true;
                boolean hasAlbum = true;
                boolean hasYear = true;

                String songArtist = item.artist;
                if( songArtist == null || songArtist.length() == 0 ) {
                    hasArtist = false;
                }

                String songAlbum = item.album;
                if( songAlbum == null || songAlbum.length() == 0 ) {
                    hasAlbum = false;
                }

                String songYear = item.year;
                if( songYear == null || songYear.length() == 0 ) {
                    hasYear = false;
                }

                if( hasArtist || hasAlbum || hasYear ) {
                    songTextTitle = songTitle + " (";
            
                    if( hasArtist ) {
                        songTextTitle += songArtist;

                        if( hasAlbum ) {
                            songTextTitle += ", " + songAlbum;
                        }

                        if( hasYear ) {
                            songTextTitle += ", " + songYear;
                        }
                    }

                    else if( hasAlbum ) {
                        songTextTitle += songAlbum;

                        if( hasYear ) {
                            songTextTitle += ", " + songYear;
                        }
                    }

                    else if( hasYear ){
                        songTextTitle += songYear;
                    }

                    songTextTitle += ")";
                }

                else {
                    songTextTitle = songTitle;
                }

                if( item.hasUrl() ) {
                    if( songTextTitle.length() > 0 ) {
                        songTextTitle += " ";
                    }
                    songTextTitle += item.uri;
                }
            }

            else {
                String audioUri = item.uri;

                if( audioUri != null && audioUri.length() > 0 ) {
                    songTextTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, songTextTitle);
    }

    /**
     * soundType carries the track index chosen in the context menu. Both values are stored first
     * so the permission callbacks can finish the job. Without WRITE_EXTERNAL_STORAGE, it shows a
     * rationale dialog or asks directly. With the permission, request code 1, 2 or 3 maps straight
     * to a ringtone, notification or alarm sound.
     */
    private void saveSoundWithPermission(final int requestCode, int soundType) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = soundType;

        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick( DialogInterface dialog, int which ) {
                                          switch( which ) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The pending request code is read from the field,
                                                  // which this method set a moment earlier, so
                                                  // onRequestPermissionsResult receives 1, 2 or 3.
                                                  ActivityCompat.requestPermissions(Radio87339.this, new String[] {
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  // Declining or cancelling the rationale dialog
                                                  // clears the pending request, so no later callback
                                                  // acts on it.
                                                  pendingPermissionRequest = -1;
                                                  pendingSoundType = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingPermissionRequest = -1;
                                          pendingSoundType = -1;
                                      }
                                  });
            }

            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        
        else {
            switch( requestCode ) {
                case 1:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The action finished synchronously, so the pending values go back to -1 right away.
            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which value (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE). A back-press cancel goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system's write settings screen
        if( requestCode == 50 ) {
            // Code 50 is the one requestWriteSettingsPermission passes to the system
            // write-settings screen. The outcome is checked with canWriteSettings rather than
            // resultCode. If writing is now allowed, the flow continues to the storage permission
            // check with the stored request.
            if( canWriteSettings() ) {
                if( pendingPermissionRequest != -1 && pendingSoundType != -1 ) {
                    saveSoundWithPermission(pendingPermissionRequest, pendingSoundType);
                }
            }

            else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from saveSoundWithPermission. An empty grantResults array or a denial
        // does nothing, other codes go to the superclass, and the pending values are cleared in
        // every case.
        switch( requestCode ) {
            case 1:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dlg) {
        super.onPrepareDialog(dialogId, dlg);

        // Refresh track info dialog with current values
        if( dialogId == 2 ) {
            updateTrackInfoView();
        }

        // Start fetching the track info for the pending item
        else if( dialogId == 3 ) {
            final AudioItem item = pendingItem;
            if( item != null ) {
                if( item.type.isLiveStream() ) {
                    // For a live stream, stream info is requested only when the URI differs from
                    // lastBadHtml. Otherwise the dialog is shown at once with TrackInfo.empty().
                    if( isNewHtml(item.uri) ) {
                        pendingItem = item;

                        Radio87339_StreamInfoListener listener = new Radio87339_StreamInfoListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfoResult(item, TrackInfo.empty());
                    return;
                }

                pendingItem = item;
                Radio87339_MetadataCallback listener = new Radio87339_MetadataCallback(this, item);

                if( item.isAsset() ) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String uri = item.uri;
                        String path = (playlist != null ? playlist.folder : null);
                        // The asset path is the playlist folder plus the item uri. For example
                        // folder "radio" and uri "a.mp3" give "radio/a.mp3", and a null or empty
                        // folder leaves "a.mp3".
                        String assetPath = (path != null && !"".equals(path) ? path + "/" + uri : uri);

                        // AssetManager.openFd throws IOException for a missing or compressed
                        // asset. The catch clears the pending state and posts
                        // Radio87339_TrackInfoFallback onto the main thread.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }

                    catch( IOException e ) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if( handler != null ) {
                            handler.post(new Radio87339_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets get their metadata through
                // RemoteTrackInfoTask, using the item uri.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }

            // A null pendingItem closes the progress dialog with a toast and records an analytics error.
            if (handler != null) {
                handler.post(new Radio87339_TrackInfoError(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onPause() {
        // The top visible row and the playlist state are saved on every pause, so
        // restoreListPosition can return to the same row.
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reconsidered. EXPANDED status triggers a fresh expansion,
        // SAVED reloads a saved file no older than one day, and any other status leaves the list
        // alone.
        if( playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Radio87339_PlaylistManager.getStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }

            if( status == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if( view != null ) {
            int id = view.getId();

            // Play hands this playlist to the service each time, then sends the play action with
            // the current index, or 0 when there is no playlist. The service must be bound,
            // otherwise the tap does nothing.
            if( id == R.id.play ) {
                if( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87339");
                }
                return;
            }

            else if( id == R.id.pause ) {
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            else if( id == R.id.stop ) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            else if( id == R.id.prev ) {
                // While the service plays this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn, and a
                // missing playlist shows a toast.
                if( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                    return;
                }

                else if( playlist != null ) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            else if( id == R.id.next ) {
                // Mirrors the previous-track handling, using next with MANUAL as the reason for
                // the local advance.
                if( isPlayingThisPlaylist() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                    return;
                }

                else if( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            else if( id == R.id.indicator_shuffle ) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so the saved
                // preference rather than the list field decides the current mode.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            else if( id == R.id.indicator_repeat ) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                // A null playlist counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

                switch( repeatMode ) {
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
                return;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the track info fields from the fetched metadata
     */
    private void processTrackInfoAfterFetch(AudioItem item, TrackInfo info) {
        // TrackInfo.empty() is compared by reference, so only that exact instance takes the
        // fallback. The title joins the playlist title and the stream's song with a blank line, so
        // "Station" and "Tune" become "Station", an empty line, then "Tune". An empty song title
        // leaves "Station". A status of 0 is reported as offline.
        if( info != null && info != TrackInfo.empty() ) {
            String crlf = System.getProperty("line.separator");

            // Combine the playlist title with the title from the stream info
            String title = info.getSongTitle();
            title = (title.length() > 0 ? item.title + crlf + crlf + title : item.title);
            trackInfoTitle = title;

            // Construct shoutcast information string
            boolean online = (info.status != 0);
            String shoutcast = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += crlf + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += crlf + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += crlf + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcast;
        }

        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared after every fetch, so their sections stay hidden
        // unless the values come from saved state. The description always comes from the playlist
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a track info fetch is complete; shows the track info dialog
     */
    void showTrackInfoResult(final AudioItem item, final TrackInfo info) {
        // Runs on whichever thread delivers the result. The fetch state is cleared there, and the
        // dialog work is posted to the main thread.
        resetTrackInfo();

        if( handler != null ) {
            handler.post( new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog (id 3) is removed first. showingTrackInfo is set
                        // before showDialog(2) so that onPrepareDialog's updateTrackInfoView
                        // passes its guard and fills the views.
                        Radio87339.this.removeDialog(3);
                        processTrackInfoAfterFetch(item, info);
                        prepareTrackInfo();
                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.logEvent("Radio", "Show Track Info",
                                isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                    }
                });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void resetTrackInfo() {
        // Only drops the references. Cancelling the task is left to the progress dialog's cancel
        // listener and to onDestroy.
        trackInfoTask = null;
        pendingItem = null;
    }

    void prepareTrackInfo() {
        // A new result starts scrolled to the top. A non-zero offset comes only from saved state
        // after recreation.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoView() {
        // Each section (artist, album, year, stream status, description) is shown with its heading
        // and divider only when its text is non-empty, and hidden with GONE otherwise. Every view
        // lookup is null-checked, so a layout without a section is tolerated.
        if( showingTrackInfo && trackInfoView != null ) {
            // Set track name
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if( titleView != null ) {
                if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                    titleView.setText(trackInfoTitle);
                }

                else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Show/hide artist heading
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                // Show artist section
                if( artistHeadingView != null ) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }

                if( artistLineView != null ) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if( artistTextView != null ) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }

            else {
                // Hide artist section
                if( artistHeadingView != null ) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if( artistLineView != null ) {
                    artistLineView.setVisibility(View.GONE);
                }
                if( artistTextView != null ) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Show/hide album heading
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                // Show album section
                if( albumHeadingView != null ) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }

                if( albumLineView != null ) {
                    albumLineView.setVisibility(View.VISIBLE);
                }

                if( albumTextView != null ) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }

            else {
                // Hide album section
                if( albumHeadingView != null ) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if( albumLineView != null ) {
                    albumLineView.setVisibility(View.GONE);
                }
                if( albumTextView != null ) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Show/hide year heading
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                // Show year section
                if( yearHeadingView != null ) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }

                if( yearLineView != null ) {
                    yearLineView.setVisibility(View.VISIBLE);
                }

                if( yearTextView != null ) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }

            else {
                // Hide year section
                if( yearHeadingView != null ) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if( yearLineView != null ) {
                    yearLineView.setVisibility(View.GONE);
                }
                if( yearTextView != null ) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            
            // Show/hide shoutcast heading
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                // Show shoutcast section
                if( shoutcastHeadingView != null ) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }

                if( shoutcastLineView != null ) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }

                if( shoutcastTextView != null ) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }

            else {
                // Hide shoutcast section
                if( shoutcastHeadingView != null ) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if( shoutcastLineView != null ) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if( shoutcastTextView != null ) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // Show/hide description heading
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if( trackInfoDescription != null && trackInfoDescription.length() > 0  ) {
                // Show description section
                if( descriptionHeadingView != null ) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }

                if( descriptionLineView != null ) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }

                if( descriptionTextView != null ) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the view is laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if( scrollView != null ) {
                        scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }} );
                    }
                }
            }

            else {
                // Hide description section
                if( descriptionHeadingView != null ) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if( descriptionLineView != null ) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if( descriptionTextView != null ) {
                    descriptionTextView.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml. For example, "x" gives false once
     * lastBadHtml equals "x", and a null URI gives false.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is empty. Otherwise the cache service
     * turns the stored name into a path, which is checked on disk.
     */
    private boolean isFileDownloaded(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void requestWriteSettingsPermission(final int requestCode, int soundType) {
        // The pending values are stored before the dialog so that onActivityResult(50) can resume
        // the sound request once the user returns from the system screen.
        pendingPermissionRequest = requestCode;
        pendingSoundType = soundType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick( DialogInterface dialog, int which ) {
                                  switch( which ) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // Opens the system write-settings page for this package
                                          // with request code 50, which onActivityResult matches.
                                          intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                          startActivityForResult(intent, 50);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionRequest = -1;
                                          pendingSoundType = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionRequest = -1;
                                  pendingSoundType = -1;
                              }
                          });
    }

    /**
     * Transfers the playing position to a freshly loaded list. If the service's list is not this
     * one and is not the same as the new list, the method returns and the service keeps its list.
     * When the service index no longer points at its current item, the item is found in the new
     * list by identity, then by uri.
     */
    private void savePlaylistPositionDetails(Playlist newPlaylist) {
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.prepare();
                // When the service's list already matches this activity's list, no index is
                // carried over, and only the playback state is copied.
                if( !servicePlaylist.matches(playlist) ) {
                    if( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }

                    // Carry the service's current track over to the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service has index 4 but its current item now sits at 6 in the
                    // new list, so indexOf gives 6. -1 from both lookups, or a null current item,
                    // fails isValidIndex, and the new list keeps its own index.
                    if( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if( item != null ) {
                            index = newPlaylist.indexOf(item);
                            if( index == -1 ) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }

                        else {
                            index = -1;
                        }
                    }

                    if( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // The new list is handed to the service whenever the service exists, including when
            // the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldShowPause = false;
        // Pause replaces play only when the service reports playing and its playlist is this one.
        // In every other case play is visible and pause is GONE.
        if( isPlaying ) {
            shouldShowPause = isPlayingThisPlaylist();
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if( playButton != null ) {
            if( shouldShowPause ) {
                playButton.setVisibility(View.GONE);
            }

            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if( pauseButton != null ) {
            if( shouldShowPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                // The toast is created once with empty text, and each call changes its text and
                // shows it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if( timeCurrentView != null ) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so saved state and the
        // receiver's comparisons still see the latest title.
        statusText = title;

        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * trackIndex refers to the playlist. The checks run in order: storage mounted, playlist
     * present, valid index, not a live stream, then telephony available unless the type is a
     * notification or alarm. Each failure shows its own toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, final int ringtoneType) {
        // Make sure external storage is mounted
        if( isExternalStorageMounted() ) {
            // Pass selected file name to service to save ringtone
            if( playlist != null ) {
                AudioItem item = null;

                if( playlist.isValidIndex(trackIndex) ) {
                    item = playlist.getItem(trackIndex);
                }

                if( item != null ) {
                    if( !(item.type.isLiveStream()) ) {
                        if( hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }

                        // Cannot set ringtone on a Wifi-only Android tablet
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int position) {
        if( playlist != null ) {
            // The local current index moves first, so the play and pause buttons and the rows
            // reflect the choice even before the service answers.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter by position. If there is no adapter or no bound
        // service, only the index change above takes effect.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the reference makes updateNowPlaying fetch the title again, because it sets
            // the title only when trackTitleView is null.
            trackTitleView = null;

            // When unbound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the display.
            if( !serviceBound ) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }

            else {
                updateNowPlaying();
            }
        }
    }

    private String soundTypeName(int type) {
        // Maps a RingtoneManager type to its display name. Any other value throws
        // IllegalArgumentException, but only the three handled types reach it from setAsSound.
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));  
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns a String representing the activity's title that can be used when
     * sending analytics events
     *
     * @return a String with the activities title  
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87339_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the superclass sets the content view, the transport controls are inflated into the
        // stub, the buttons are wired to onClick, and the list gets a fixed-size linear layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87339_activity_title);

        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if( music_controls != null ) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in radio_controls
            // rather than taking the stub's id.
            music_controls.setInflatedId(-1);
            if( music_controls.inflate() == null ) {
                music_controls.setVisibility(View.GONE);
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( defaultIcon == -1 ) {
            defaultIcon = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // Restores the track info state, the title, the refresh flags and expandability. A
        // restored pendingItem means a fetch was pending, so gettingTrackInfo becomes true and the
        // saved list's maximum age below drops to 0.
        if( savedInstanceState != null ) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if( pendingItem != null ) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null ) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else {
            gettingTrackInfo = false;
        }

        // Grab the track number to start playing, if one was passed in
        Intent intent = getIntent();
        if( intent != null ) {
            // The AutoPlayTrack extra is honoured only on a fresh creation, so recreating the
            // activity, for example on rotation, does not play the track again.
            autoPlayTrackIndex = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If list is not currently being loaded or expanded, load it
        boolean loading = Radio87339_PlaylistManager.isLoadingOrExpanding(this);
        if( !loading ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87339_track_types,
                                            R.array.Radio87339_track_files);

            if( playlistExpandable ) {
                needRefreshAction = true;

                // Use the saved list if it is less than a day old, unless track info is being shown
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }

            else {
                // A list that is not expandable is built here directly from the resource arrays,
                // with the fixed id used elsewhere, with repeat OFF and the saved shuffle mode. No
                // manager or file is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio87339/radio_playlist_42";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio87339_track_files,
                           R.array.Radio87339_track_titles,
                           R.array.Radio87339_track_descriptions,
                           R.array.Radio87339_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        }

        // Otherwise, connect to running service
        else {
            // On recreation, expandability and the refresh flag come from the bundle, so they are
            // recomputed only on a fresh launch. An expansion already running restarts the refresh
            // animation.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87339_track_types,
                                                R.array.Radio87339_track_files);
                needRefreshAction = playlistExpandable;
            }

            if( Radio87339_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the theme's toolbar colour until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds both services, then registers the three local receivers. Each receiver is created
        // only when its field is null, which pairs with the unregister-and-null in onStop.
        playerStyle = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if( !serviceBound && !bindingInProgress ) {
            bindingInProgress = true;

            // PLAYER_TYPE 3 is the same value this activity puts in every play intent and assigns
            // to audioService.playerType.
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if( !cacheBound ) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service
        if( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for broadcasts from the set ringtone service
        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for broadcasts from the playlist loader / expansion service
        if( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, this does nothing. onServiceConnected calls it
        // again once the binder arrives.
        updateNowPlaying();
    }

    /** Called in response to the back button */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if( pendingItem != null ) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is
        // showing. Otherwise the last stored offset is not saved.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if( scrollview != null ) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If the share action should be in the bar, make it visible
        if( shareShownInBar ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Otherwise, remove it from the list
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable lists. If an expansion started before the
        // menu existed, startProgressWhenReady makes the animation start as soon as refreshItem is
        // set.
        if( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);

            if( startProgressWhenReady ) {
                startRefreshAnimation();
            }
        }

        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the superclass to complete the process
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu items carry the track index as their item id and the action as their group
        // id, as built in onCreateItemContextMenu. An id of -1 goes to the superclass.
        int trackIndex = item.getItemId();

        if( trackIndex == -1 ) {
            return super.onContextItemSelected(item);
        }

        boolean consume = true;

        switch( item.getGroupId() ) {
            case 1:
                // Setting a sound first needs permission to write system settings. Without it, the
                // user is sent to the system screen and onActivityResult resumes the flow. With
                // it, the storage permission is checked next.
                if( ringtoneMenuEnabled ) {
                    if( canWriteSettings() ) {
                        saveSoundWithPermission(1, trackIndex);
                    }

                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;

            case 2:
                if( notificationMenuEnabled ) {
                    if( canWriteSettings() ) {
                        saveSoundWithPermission(2, trackIndex);
                    }

                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;

            case 3:
                if( alarmMenuEnabled ) {
                    if( canWriteSettings() ) {
                        saveSoundWithPermission(3, trackIndex);
                    }

                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;

            case 4:
                // Shares the chosen track's formatted text. The app-name fallback applies when
                // that text is empty. A missing playlist or item shows an error toast instead.
                if( shareMenuEnabled ) {
                    Intent intent = null;

                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if( audioItem != null ) {
                            String shareText = formatNowPlaying(audioItem);
                            if( shareText.length() == 0 ) {
                                String name = AppInfo.getAppName(this, defaultIcon);
                                shareText = getString(R.string.listening_to, name);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }

                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if( intent != null ) {
                        startActivity(intent);
                    }
                }

                break;

            case 6:
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( audioItem != null ) {
                        // Storing the item and then calling showDialog(3) makes onPrepareDialog
                        // start the fetch for this item.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // Tell the audio service to start playing this track when it finishes
                        int autoPlayRequestCode = RequestCodes.next();
                        Playlist selectedPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);

                        if( selectedPlaylist != null ) {
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio87339_PlaylistManager.getPrefix());
                        if( itemTitle != null && !itemTitle.isEmpty() ) {
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", itemTitle);
                        }

                        // The play intent carries a pending load intent for
                        // Radio87339_playlist.json, together with the playlist id and the manager
                        // prefix.
                        Intent loadIntent = Radio87339_PlaylistManager.createLoadIntent(this, "Radio87339_playlist.json");
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);

                        // The cache service receives the play intent to fire after the download.
                        // When the cache service is not bound, the same request goes out as a
                        // DOWNLOAD intent with AUTOPLAY set.
                        if( playIntent != null ) {
                            // Start playing if it is cached to storage
                            // If it is not yet cached, start the download and set the play action
                            if( cacheService != null ) {
                                cacheService.requestDownload(audioItem.uri, false, true, playIntent);
                            }

                            // If no audio cache service object is available, call the cache download action
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87339");
                        }

                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        Intent intent;
                        // Download only, with no auto-play. When the cache service is not bound,
                        // an explicit DOWNLOAD intent starts it.
                        if( cacheService == null ) {
                            intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling needs a bound cache service. Otherwise the action does nothing.
                if( playlist != null && cacheService != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( audioItem != null ) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play the selected
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87339");
                
                break;

            case 16:
                // Pause the selected item if it's currently playing
                if( audioService != null && playlist != null ) {
                    boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());

                    // Pause and stop act only when the chosen row is the current index of the list
                    // the service is playing. A tap on any other row does nothing.
                    if( isPlayingThisList && playlist.isCurrentIndex(trackIndex) ) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio87339.this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop the selected item if it's currently playing
                if( audioService != null && playlist != null ) {
                    boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                    if( isPlayingThisList && playlist.isCurrentIndex(trackIndex) ) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Radio87339.this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Unqueue the selected item (forcing stop if it's currently playing)
                boolean cacheServiceItemUpdated = false;
                if( audioService != null && playlist != null ) {
                    boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());

                    // The current track of the playing list is stopped directly on the service. In
                    // both branches the cached progress for the track's uri goes back to 0, and
                    // rows are redrawn only when something changed.
                    if( isPlayingThisList && playlist.isCurrentIndex(trackIndex) ) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if( cacheService != null ) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setItemProgress(uri, 0);
                        }
                        cacheServiceItemUpdated = true;
                    }

                    else {
                        if( cacheService != null ) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setItemProgress(uri, 0);
                            cacheServiceItemUpdated = true;
                        }
                    }

                    // if an item changed, refresh the list
                    if( cacheServiceItemUpdated ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if( audioItem != null ) {
                        Intent intent;
                        if( cacheService == null ) {
                            // Deletes the cached file, either through the bound service or through
                            // an explicit DELETE intent.
                            intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        else {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }

                break;

            default:
                consume = false;
        }

        // Groups 1 to 19 that are handled return true even when their action did nothing. Unknown
        // groups fall through to the superclass.
        return (consume || super.onContextItemSelected(item));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu. Track info needs a non-null item, and the
        // ringtone entry also needs a telephony-capable device, matching setAsSound's rule.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackInfo = playlist.getItem(position);

            if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the pertinent set ringtone items...
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int selectedTrackPosition) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (selectedTrackPosition < 0) {
            return;
        }

        playTrack(selectedTrackPosition);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87339");
    }

    private void expandPlaylist() {
        // The manager's static slot is seeded with an empty list holding the id, the source, the
        // modes and the owner. The service then fills it from the four resource arrays and saves
        // it to Radio87339_playlist.json, and the result comes back as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio87339_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio87339/radio_playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio87339_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87339_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87339_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87339_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87339_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87339_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshList() {
        if( recyclerView == null ) {
            return;
        }

        // The adapter is created on the first call. Later calls swap its playlist and keep the
        // same adapter.
        if( recyclerView.getAdapter() == null ) {
            PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87339);
            recyclerView.setAdapter(mAdapter);
        }

        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a bound service. It starts only when the service is
        // stopped, or paused on a different list, so a list already playing or paused here is not
        // restarted.
        if( playlist != null && audioService != null ) {
            // If activity was started with auto-play
            if( autoPlayTrackIndex >= 0 ) {
                boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList) ) {
                    int playIndex = autoPlayTrackIndex;
                    playTrack(playIndex);
                }

                // The requested index is consumed even when playback was not started, so it is
                // tried only once.
                autoPlayTrackIndex = -1;
            }

            else {
                if( !autoPlayFirst ) {
                    return;
                }

                boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList) ) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        // This file is shared by the shuffle and repeat settings, under the keys PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is set on this list and on the service's list, then persisted with a synchronous
     * commit so getShuffleMode reads it straight away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }

        else {
            servicePlaylist = null;
        }

        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service applies the mode through setRepeatMode, while the local list field is set
        // directly. The new mode is then persisted under REPEAT_MODE.
        if( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's serviceRef. The later null checks cover get()
            // returning null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if( audioService != null && isPlayingThisPlaylist() ) {
                if( audioService.getState() == AudioService.PlaybackState.Paused ) {
                    // Start blinking current time view
                    if( blinker != null ) {
                        blinker.start();
                    }
                }
            }

            if( playlist != null && audioService != null ) {
                // If a list is currently playing, it takes priority over this activity's list
                Playlist p = audioService.getPlaylist();
                // A non-empty service list that isSameAs ours replaces our object, so the screen
                // and the service share one index and state, and the adapter is relinked to it. A
                // non-empty different list is left playing. An empty or missing list is replaced
                // by ours.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Re-link the adapter with the service's list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A pending AutoPlayTrack index wins over autoPlayFirst. Either one is consumed
                // after its playTrack call.
                if( autoPlayTrackIndex >= 0 ) {
                    int index = autoPlayTrackIndex;
                    playTrack(index);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }

                else if( autoPlayFirst ) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache files are named before the sync starts, so the sync works against the
            // cache that requestLoad was asked to load.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Radio87339_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect clears cacheBound and htmlLoader. cacheService keeps its reference.
            htmlLoader = null;
        }
    };

    /**
     * Runnable that updates the seek bar and current time at one second intervals
     * while the player is playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run shows the service position and, while playing, schedules itself again one
            // second later, so the loop ends on its own once playback stops. A position of -1
            // shows "0:00". Without a seek bar, the time view carries the callback.
            if( audioService != null ) {
                if( seekBar != null ) {
                    int position = audioService.getPosition();
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }

                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                else {
                    int position = audioService.getPosition();
                    if( position != -1 ) {
                        setTimeText(TimeFormatter.format(position));
                    }

                    else {
                        setTimeText("0:00");
                    }

                    if( audioService.isPlaying() ) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int adjustedSwatchColor) {
        // -1 means no swatch, in which case the controls' background is left unchanged. The
        // adjusted colour still goes through applyToolbarTheme, where -1 selects the theme
        // default.
        if( swatchColor != -1 ) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if( musicControls != null ) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(adjustedSwatchColor);
    }

    private void applyToolbarTheme(int adjustedSwatchColor) {
        // If toolbar background is default, use the theme's default color
        if( adjustedSwatchColor == -1 ) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if( theme != 0 ) {
                adjustedSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = adjustedSwatchColor;
            }
        }

        else {
            primaryColor = adjustedSwatchColor;
        }

        // accentColor defaults to primaryColor and is replaced by the theme's secondary colour
        // when the theme resolves. The play, pause and stop icons, the title and the time are all
        // tinted with primaryColor.
        accentColor = primaryColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if( playButton != null ) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if( pauseButton != null ) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if( titleView != null ) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if( timeView != null ) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if( stopButton != null ) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Each dialog is built once per id until removeDialog. Dialog 2 keeps its inflated view in
        // trackInfoView so updateTrackInfoView and onSaveInstanceState can reach it, and both of
        // its exits clear showingTrackInfo.
        switch (id) {
            // Track info dialog
            case 2: {
                    trackInfoView = LayoutInflater.from(Radio87339.this).inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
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
                }

            // Progress dialog shown while getting track info
            case 3: {
                    ProgressDialog pdialog = new ProgressDialog(Radio87339.this);
                    dialog = pdialog;
                    pdialog.setMessage( getString(R.string.getting_track_info) );
                    pdialog.setIndeterminate(true);
                    pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and removes
                                // dialog 3 so it is rebuilt next time. With no task in flight,
                                // this listener changes nothing.
                                if( trackInfoTask != null ) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                    break;
                }

            default: {
                    dialog = super.onCreateDialog(id);
                }
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // An unfinished fetch is cancelled, and the pending item and the service reference are
        // dropped.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Item ids choose the action. Handled items return true, except the shuffle entries, which
        // leave result false and so also reach the superclass.
        switch( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio87339");
                Analytics.logEvent("Radio", "Refresh", null);
                
                result = true;
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share: {
                String shareDetail = "";

                // The share text prefers the service's now-playing text, unless it is the "no
                // track" text, followed by its current item's URL. Without a service track it uses
                // the list's current item, and an empty result falls back to the app name.
                if( audioService != null && audioService.hasTrack() ) {
                    String songTitle = audioService.getNowPlayingText();
                    if( songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)) ) {
                        shareDetail = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.hasUrl() ) {
                        if( shareDetail.length() > 0 ) {
                            shareDetail += " ";
                        }

                        shareDetail += currentItem.uri;
                    }
                }

                // No current track so use the current track of the playlist
                else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    shareDetail = formatNowPlaying(playlist.getCurrentItem());
                }

                if( shareDetail.length() == 0 ) {
                    shareDetail = getString(R.string.listening_to, AppInfo.getAppName(this, defaultIcon));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareDetail);
                startActivity(intent);

                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Returns the shuffle mode to use for this activity's playlist
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins, and valueOf needs a valid ShuffleMode name. With no
        // preference, the mode comes from the playlist, then from the service, then SEQUENTIAL.
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);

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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if( prefs != null ) {
            // With no saved value, the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);

            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if( layoutManager != null ) {
            // Save the top item in the list, not the selected item (allows for browsing while playing)
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( topIndex == -1 ) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor ed = prefs.edit();
                if( ed != null ) {
                    // Save top item
                    ed.putInt("listIndex", topIndex);

                    // Playlist state
                    if( playlist != null ) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void startCacheSync() {
        // Cancelling the earlier task before starting a new one leaves at most one reconciliation
        // running.
        if( cacheTask != null ) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing. Otherwise true only when this
        // list isSameAs the service's list.
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // On API 23 and later, writing system settings needs the user's approval. Below that level
        // no such check exists, so the method returns true.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite(this);
        }

        else {
            canWrite = true;
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean isActionInstalled = true;
        // With the menu item present, the animation starts now and nothing is deferred. Without
        // it, startProgressWhenReady becomes true and onCreateOptionsMenu starts the animation
        // later.
        if( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
            isActionInstalled = false;
        }

        startProgressWhenReady = isActionInstalled;
    }

    private void stopRefreshAnimation() {
        if( refreshItem != null ) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Acts only while the service plays this list. The title is refreshed only when the view
        // reference was cleared, by playTrack or onStop. Any pending updater is removed before a
        // new one is posted, so only one one-second loop runs.
        if( audioService != null && isPlayingThisPlaylist() ) {
            if( audioService.hasTrack() ) {
                if( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Start updating seek bar
                if( audioService.isPlaying() ) {
                    if( timeCurrentView != null ) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long period) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.action.LOAD", null, this, Radio87339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87339_playlist.json");
        // Age limit in milliseconds. Callers pass 86400000, which is 24 hours, or 0, and the
        // manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", period);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87339.PlaylistManager.action.SAVE", null, this, Radio87339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87339_playlist.json");
        // The manager reads the list from its static slot, so the slot is filled before the SAVE
        // service starts.
        Radio87339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding. Then the
        // sync is cancelled, both services unbound, the receivers unregistered, the progress loop
        // removed and the cached views dropped, so the next onStart finds everything afresh.
        if( playlistExpandable && !Radio87339_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if( serviceBound ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop ends here; onStart's updateNowPlaying starts it again.
        if( timeCurrentView != null )
            timeCurrentView.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;

        // Stop any ongoing progress animation
        stopRefreshAnimation();
    }

}
