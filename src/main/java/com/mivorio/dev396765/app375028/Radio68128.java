/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks per-track cache state. At
 * creation the playlist is either built straight from resource arrays or requested from
 * Radio68128_PlaylistManager. The manager's answer arrives as a local broadcast, and
 * PlaylistManagerReceiver adopts the shared playlist and hands it to the service.
 * AudioServiceReceiver and the once-a-second progressUpdater keep the title, time, seek bar and
 * buttons in step with the service, but only while the service holds this activity's playlist.
 * Per-track context menu actions set ringtones, share, manage downloads or open a track info
 * dialog, and the pending fields carry a request across permission prompts. onStart binds both
 * services and registers the receivers, and onStop undoes all of it in the same order.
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, so every row and button event comes back into this class.
 */
public class Radio68128 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These start with this fixed value and are overwritten by applyTheme, which onCreate calls
     * with -1 and onToolbarSwatchReady calls with the swatch color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int defaultArtId = -1;

    /**
     * bindRequested stops onStart from issuing a second bindService while a bind is pending but
     * not yet connected; onStop clears both flags after unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Set from the binder's serviceRef in onServiceConnected and cleared only in onDestroy; almost
     * every method guards on this field being non-null rather than on serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Together with the three flags below, these decide which entries onCreateItemContextMenu adds
     * and whether onContextItemSelected acts on them; all start enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
     * item.
     */
    private boolean shareActionEnabled = true;
    private int currentToolbarSwatch;
    /**
     * -1 means nothing pending. These two hold a sound request (type 1 ringtone, 2 notification, 3
     * alarm) across the permission dialog, the permission result and the write-settings screen.
     * pendingTrackIndex is also read by onServiceConnected, which plays that track when it is 0 or
     * more.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Flipped on every blink tick so successive ticks alternate the time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /** The view of the track info dialog */
    private View trackInfoView;
    /**
     * Saved from the dialog's scroll view in onSaveInstanceState, reset to 0 by
     * prepareTrackInfoDialog, and reapplied by a posted scrollTo in updateTrackInfoViews.
     */
    int trackInfoScrollY;

    /**
     * These six strings feed the track info dialog; setTrackInfo fills them, updateTrackInfoViews
     * reads them, and they are kept in the saved-state Bundle so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is in flight. It is parcelled
     * under "GettingTrackInfo" so a recreated activity knows a lookup was running.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because lookup tasks may touch it off the main thread; isNewBadHtml compares a
     * stream uri against it, and it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * between loading and building directly, and whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;

    /**
     * onCreate sets this false; when true, refreshList and onServiceConnected start track 0, and
     * both clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private CacheSyncTask cacheTask;
    /**
     * Null until the menu is created, and stays null when needRefreshAction removed the refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can start the spinner once the item exists; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * Created with the activity, so runnables posted here run on the main thread; the track info
     * code posts dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; refreshList
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; the Stopped handling compares it to R.string.no_track.
     */
    private String statusText;
    /**
     * True while dialog 2 is meant to be up; cleared by the dialog's OK and cancel, saved across
     * recreation, and it blocks updateTrackInfoViews when false.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader trackInfoLoader;
    private Playlist playlist;
    /**
     * Each tick toggles the current-time view between visible and invisible; startBlinking and
     * stopBlinking start and stop the controller, and stopBlinking also forces the view visible
     * again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Overwritten in onStart from PodcastPreferences before the service is bound.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick successive mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Class for making calls to our audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once the bind from onStart or playTrack completes; it adopts or
        // supplies the service's playlist and then runs any pending or first-track play request.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // get() that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // A no-op unless the service already holds this activity's playlist, because
            // updatePlaybackUi returns early otherwise.
            updatePlaybackUi();

            // After a reconnect while the service is paused on this playlist, the time display
            // goes back to blinking just as the Paused broadcast would have made it.
            if (audioService != null) {
                if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            // Three cases: the service has no playlist, so it gets ours; it has the same list, so
            // we adopt the service's instance so indices and state match what is playing; or it
            // has another list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 3 is the playerType value this activity passes to the service everywhere,
                    // both on the field and as the PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Replacing the field with the service's instance means later index changes
                    // here and in the service act on one object, and the adapter is repointed so
                    // rows show the live state.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A queued track index wins over autoPlayFirst, and both are cleared so the play
                // happens once per connection; an index of 0 or more here can come from setAsSound
                // storing its track index.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the cache file, asks the service to load this activity's cache file, and starts
        // a sync pass so rows reflect cache state as soon as the service is ready.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");

            audioCacheService.requestLoad("Radio68128_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing trackInfoLoader on disconnect drops any loader tied to the lost service.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Handles the playlist manager's broadcasts; only registered between onStart and onStop, so
     * results that arrive while stopped are picked up by onRestart's status check instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so isSameAs compares against the
                // previous list: playback is handed over only when the service has no list or was
                // playing our old one.
                boolean startPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();

                // The manager passes the playlist through a static shared slot rather than the
                // intent; a null there leaves the current list and UI untouched.
                Playlist loadedPlaylist = Radio68128_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is always reset to OFF on load. Shuffle is taken from getPlayOrder,
                    // the saved mode when there is one.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // Carries the service's now-playing index and state over to the new list
                    // before the adapter sees it, then re-saves the list through the manager.
                    setPlaylistState(playlist);
                    refreshList();
                    savePlaylist();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Restores the blinking time display when the service is paused on the list
                    // just loaded.
                    if (audioService != null) {
                        if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays, which
                // also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding; the spinner stops even if no
                // shared playlist came back.
                boolean startPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();

                Playlist loadedPlaylist = Radio68128_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    setPlaylistState(playlist);
                    refreshList();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException on a
                // name PlaylistStatus doesn't define. Only ERROR_EXPANDING has an effect, stopping
                // the spinner.
                String statusValue = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Receives SetRingtoneService's result broadcasts, which onStart registers on the local
     * broadcast manager.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = false;
            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action))
                success = true;
            else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action))
                success = false;
        }
    }

    /**
     * Handles broadcasts from our audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to the audio service's state, position, title and error broadcasts to keep the
         * controls current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service plays some other playlist, so another
            // list's playback never moves this screen's buttons, time or title.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; a missing extra or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and rewinds the
                    // seek bar and time to zero before the first position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the time display blinking; every other state stops it so the
                    // view is left visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When stopped, the title is blanked unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // After any state change every row is redrawn and a cache sync is started, since
                // playing, paused and stopped states show per row through the cache service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();

            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions pushed by the service update the same views progressUpdater polls,
                    // so both paths format through formatTime.
                    int currentTime = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(formatTime(currentTime));
                } else {
                    int currentTime = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(currentTime));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track placeholder; a real title that arrives while
                // stopped is blanked unless the placeholder is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text so the message shows in the player bar.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Polls the service position and reschedules itself every 1000 ms while audio plays; it is
     * posted on the seek bar when one is present and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position, which shows as "0:00".
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(formatTime(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself every 1000 ms only while audio is playing. Once
                    // playback stops it ends on its own.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTime(formatTime(currentTime));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }

            }
        }
    };

    /**
     * Writes the track info and menu state under the keys onCreate reads back, so a recreated
     * activity can reopen the dialog or resume a pending lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup stores an item; onCreate treats its presence as a sign track info
        // was being restored.
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise any
        // earlier trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Set up the UI.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used both for the receivers registered in onStart and for their
        // matching unregister calls in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68128_activity_title);

        // The stub is replaced by the radio_controls layout; an inflate that yields nothing hides
        // the stub instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and reused; the same lazy lookup appears in
        // updatePlayPauseButtons so either call path can find them first.
        if (playButton == null) {
            playButton =  (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =  (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton =  (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is set to a fixed size and given a vertical LinearLayoutManager, whose first
        // fully visible position saveScrollPosition stores.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultArtId == -1)
            defaultArtId = AppInfo.getAppNameResId(this);

        // True when the dialog was showing or a lookup was in flight, in which case the playlist
        // load below is asked for a maximum age of 0 instead of a day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text through setTrackTitle also repopulates the title view
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Launch extras are read only on a fresh start, so a rotation doesn't replay the auto-play
        // request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and any
        // other playlist is built directly from the resource arrays. When the manager is busy, its
        // result arrives later by broadcast, and only the spinner needs restoring.
        if (!Radio68128_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68128_track_types, R.array.Radio68128_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the manager's maximum age for the saved file;
                // restoring track info passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? 86400000L
                        : 0L);
            } else {
                // The non-expandable path builds the list in place from the file, title,
                // description and type arrays, with the saved or inherited shuffle mode and repeat
                // set OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio68128/radio_playlist_16";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Radio68128_track_files, R.array.Radio68128_track_titles, R.array.Radio68128_track_descriptions, R.array.Radio68128_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = (getClass().getName());

                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags here, because a recreation already
                // restored them from the Bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68128_track_types, R.array.Radio68128_track_files);
            }
            if (Radio68128_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Radio68128.this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyTheme take the control color from the toolbar theme until the swatch
        // callback supplies one.
        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            // Storing the item lets startRefreshSpinner and stopRefreshSpinner expand and collapse
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            // Builds the share text from the service's now-playing title plus the current item's
            // uri, falls back to the playlist's current item, and finally to the app name.
            String shareString = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareString = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    // A single space joins the title part and the uri, and is left out when there
                    // is no title part.
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareString = describeTrack(playlist.getCurrentItem());
            }
            if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtId));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
            startActivity(shareIntent);

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items count as handled only when a playlist exists, because setRepeatMode
            // is skipped without one.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            // The list position is saved first so the refreshList that follows the expansion can
            // scroll back to it.
            saveScrollPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            // One event carries this activity's label and a second carries none.
            Analytics.logEvent("Radio", "Refresh", "Radio68128");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // The stop action name comes from the service and is sent back to it as a
                // started-service intent.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so a start while a bind is already pending or connected
        // doesn't bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);

        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // This refresh only has an effect when the service is already connected; otherwise
        // onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio68128_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads service fields in the background, so it is cancelled before the
        // services are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title view makes the next updatePlaybackUi look it up again and
        // rewrite the title.
        trackTitleView = null;
        // The progress loop ends here; onStart's updatePlaybackUi starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        seekBar = null;

        // The spinner is collapsed on stop; onRestart and the menu rebuild can start it again.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running track info lookup is cancelled and its item dropped, so its callback has
        // nothing pending to resume.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so the next refreshList can return to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        // Broadcasts missed while stopped are covered by polling the manager's status: an expanded
        // list is expanded again and a saved one reloaded with the 24 hour maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio68128_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handle our player buttons
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; play hands our playlist to the service, while previous and
        // next move only the local cursor when the service plays something else.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {

            if (audioService != null) {
                // Play always hands our playlist to the service first and starts the current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68128");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on our list, the service moves to the previous track; otherwise
            // only the local cursor moves and the rows are redrawn.
            if (isPlaylistActive()) {
                Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(rewindIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(skipIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator flips between sequential and shuffle, starting from the saved
            // order when one exists.
            Playlist.ShuffleMode playOrder = getPlayOrder();
            if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to one track, one track to all tracks, and all
            // tracks back to OFF; without a playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: // OFF -> Single
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK: // Single -> All
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS: // All -> OFF
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int i) {
        if (i < 0)
            return;

        playTrack(i);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68128");
    }

    /**
     * Moves the playlist cursor, then starts the track in the service only if the adapter has an
     * item at that index and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the title view forces updatePlaybackUi to write the new title, and an
                // unbound service is bound with the same play intent.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The time view is looked up lazily because it lives in the inflated controls and is reached
     * from broadcasts before or after onCreate's lookups.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =  (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is set before the view lookup so the text is kept for onSaveInstanceState even
     * when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =  (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Tints the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyTheme(int statusBarColor) {
        if (statusBarColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                statusBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = statusBarColor;
            }
        } else {
            primaryColor = statusBarColor;
        }
        secondaryColor = primaryColor;
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // color when the toolbar theme resolves.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(primaryColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the play/pause buttons.
     *
     * @param playing if true, the audioService is playing a song.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds our playlist; otherwise
        // play shows, so exactly one of the two is visible when both exist.
        boolean btnMode = playing && isPlaylistActive();
        if (playButton == null) {
            playButton =  (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (btnMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =  (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (btnMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns unless the service plays our playlist; otherwise it shows the title if it isn't
     * shown yet, the current time, and restarts the progress loop while playing.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistActive()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getPosition();
            String currentTimeStr = currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00";
            setCurrentTime(currentTimeStr);

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing pending callbacks before reposting keeps a single progress loop however
                // often this runs.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void stopBlinking() {
        // The time view is forced visible after stopping, so it can't stay hidden in the off half
        // of a blink.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    private void resetProgress() {
        // The seek bar is looked up here if needed, so a Stopped broadcast rewinds it even when no
        // earlier code found it.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as judged by hasCellularPhone.
        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        Intent shareIntent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound entries need write-settings access first; without it the request is parked and
            // the settings screen is offered.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setAsSound(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        setAsSound(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        setAsSound(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share text comes from describeTrack, and errorResId picks the toast when no
                    // playlist or no item exists.
                    int errorResId = -1;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String shareString = describeTrack(track);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (errorResId != -1) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable()) {
                        // Live streams get no download here; other downloadable tracks are queued
                        // with an auto-play request.
                        if (item2.type.isLiveStream()) { // STREAM
                            // Asset isn't local
                        } else { // REMOTE
                            // The play intent is wrapped in a PendingIntent under a fresh request
                            // code so the cache service can start playback once the download
                            // completes.
                            int startCode = RequestCodes.next();

                            Intent intent = null;
                            Playlist mainPlaylist = playlist;

                            // Start audio service
                            intent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (mainPlaylist != null)
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", mainPlaylist.id);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio68128_PlaylistManager.getActionPrefix());
                            String trackTitle = item2.title;
                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", trackTitle);
                            // A second PendingIntent, under its own request code, asks the
                            // playlist manager to load the saved playlist file.
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            Radio68128_PlaylistManager.buildLoadIntent(this, "Radio68128_playlist.json"), 0));


                            PendingIntent autoPlayIntent = PendingIntent.getService(this, startCode, intent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent that starts the service.
                                if (audioCacheService != null)
                                    audioCacheService.requestDownload(item2.uri, false, true, autoPlayIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio68128");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    // Download without auto-play, for downloadable tracks that aren't live
                    // streams, by direct call or by DOWNLOAD intent.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item2.uri);
                        }
                    }
                }
            }
            break;
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // Deletes the track's cached file, by direct call when bound or by DELETE
                        // intent otherwise.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(item2.uri);
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs a bound cache service; without one this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                        audioCacheService.cancelDownload(item2.uri);
                }
            }
            break;
            case 14:
            case 15: {
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68128");
            }
            break;
            case 16: {
                // Pause applies only when the service plays our list and this row is its current
                // track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case 18: {
                // The track's saved progress is reset to 0; when it is the playing track, playback
                // is stopped first. The rows redraw only when something changed.
                boolean stopped = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        stopped = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        stopped = true;
                    }

                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 6:
                // Parks the item and opens progress dialog 3, whose onPrepareDialog starts the
                // lookup for pendingAudioItem.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        pendingAudioItem = item2;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }


        return true;
    }

    /**
     * Builds the share text for a track.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The uri is appended after a space only when the item reports one through hasUrl.
                description = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /*
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.action.SAVE", null, this, Radio68128_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68128_playlist.json");
        Radio68128_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Utility for getting the shared preferences associated with this app.
     */
    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat choices live in this private preferences file, separate from the
        // activity preferences used for the scroll position.
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins. Without one the order comes from the current playlist, then
     * from the service, then defaults to SEQUENTIAL; an unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            // We haven't defaulted the play order yet, copy the current order
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on our playlist and on the service's list, which may be another object, then
     * persists it with a synchronous commit and shows an optional toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist audioServiceList = audioService != null? audioService.getPlaylist() : null;
        if (audioServiceList != null)
            audioServiceList.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode through the service and to our list, then persists it under REPEAT_MODE;
     * the load paths in this class set repeat to OFF rather than reading that key.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Restore the scroll position of the list, if it exists.
     */
    private void restoreScrollPosition() {
        // The stored position defaults to 0, so the first run scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0; the playlist's state and
            // current index are written alongside.
            int y = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (y == -1)
                y = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", y);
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
     * Shows a short toast message, reusing a single toast.
     */
    private void showToast(String message) {
        // Empty or null messages show nothing; the single toast is created on first use and then
        // only its text changes.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets ringtone, notification sound or alarm sound. Initiates setting to run in the background.
     */
    private void setAsSound(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // One listener serves both buttons, told apart by whichButton; only OK
                            // asks for the permission, and every other outcome drops the pending
                            // request.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68128.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Maps 1, 2 and 3 to the matching RingtoneManager types; any other value sets nothing.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts background ringtone setting.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; anything else throws
     * IllegalArgumentException, which callers here never pass.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String analyticsEventName() {
        // Lower-casing "Radio" yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68128_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * With the menu item available the spinner starts now; otherwise startProgressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean start = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else
            start = true;
        startProgressWhenReady = start;

    }
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts a template playlist with the same id, shuffle order and owner into the shared slot,
     * then asks the manager to expand it from the resource arrays and save it to the playlist file
     * afterwards.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio68128_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio68128/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlistTemplate = expander.build();
        Radio68128_PlaylistManager.setSharedPlaylist(playlistTemplate);

        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68128_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68128_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68128_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68128_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68128_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long playlistCacheDuration) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app375028.Radio68128.PlaylistManager.action.LOAD",
                null,
                this, Radio68128_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68128_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistCacheDuration);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first call and repoints it afterwards, restores the scroll position,
     * then handles a one-time auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68128));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The launch track plays only when the service is stopped, or paused on another list;
            // for example index 2 with the service paused on our list plays nothing. The index is
            // reset to -1 either way.
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isOurPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isOurPlaylist))
                    playTrack(0);
            } else {
                // Without any auto-play request this returns before the autoPlayFirst reset below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {
        // -1 means no swatch; the control bar keeps its background but is still re-tinted from the
        // status bar color.
        if (actionBarColor != -1) {
            this.currentToolbarSwatch = actionBarColor;
            LinearLayout replaceIconLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (replaceIconLayout != null)
                replaceIconLayout.setBackgroundColor(currentToolbarSwatch);
        }
        applyTheme(statusBarColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A delayed ad load places the banner in the same layout onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Radio68128.this, adLayout);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no runtime write-settings grant exists, so access counts as present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /*
     * Asks the user to grant the write settings permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changeRingtoneIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeRingtoneIntent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(changeRingtoneIntent, 50);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    setAsSound(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener that tells them apart by whichButton, while
        // cancelListener covers a dismissal without a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, okButtonListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so updateTrackInfoViews can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the lookup and removes the dialog, so
                    // the next showDialog(3) builds a fresh one.
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                updateTrackInfoViews();
                break;
            case 3: {
                AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream is looked up only when its uri differs from lastBadHtml;
                        // otherwise the dialog opens straight away with empty info.
                        if (isNewBadHtml(item.uri)) {
                            pendingAudioItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingAudioItem = item;
                        MetadataTrackInfoCallback assetCallback = new MetadataTrackInfoCallback(this, item);

                        // Asset tracks are read from the app's assets, with the playlist folder
                        // prefixed; folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
                            trackInfoTask = assetTask;
                            try {
                                String theFilename = item.uri;
                                String trackFolder = playlist != null ? playlist.folder : null;
                                if (trackFolder != null && !"".equals(trackFolder)) {
                                    theFilename = trackFolder + '/' + theFilename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(theFilename);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null)
                                    handler.post(new TrackInfoFallback(this, item));
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(assetCallback);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item, an error toast is posted and the failure is logged.
                    if (handler != null)
                        handler.post(new ErrorToast(this));
                    Analytics.logEvent(getActivityTypeForAnalytics(),
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Real info adds the live song title and a block of status and listener lines. The comparison
     * with TrackInfo.empty() is by reference, so only that instance counts as no info.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // A song title "S" turns the title into the item title, two line separators, then "S".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + trackInfo.getSongTitle()
                    : item.title;
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so their sections stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pending state is cleared at once; the dialog swap is posted to the main thread, where
     * progress dialog 3 is removed and dialog 2 shown with a fresh scroll offset.
     */
    void showTrackInfo(final AudioItem pendingAudioItem, final TrackInfo trackInfo) {
        clearTrackInfo();
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(pendingAudioItem, trackInfo);
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio",
                            "Show Track Info",
                            isNewBadHtml(pendingAudioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Each section is shown only when its text is non-empty, and heading, divider and text are
        // hidden together otherwise.
        if (showingTrackInfo && trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle == null || trackInfoTitle.length() == 0?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle);

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after layout; it only happens in the
                    // branch where a description is shown.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo() {
        // Nulling the fields releases the task and item; the task itself isn't cancelled here.
        trackInfoTask = null;
        this.pendingAudioItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null uri not equal to lastBadHtml; while lastBadHtml is null every
        // non-null uri counts.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs the cache service to map the name to a path; the file is then checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * When the service still plays another copy of this list, moves the new list's cursor to the
     * playing track, then copies the service state and hands the new list to the service.
     */
    private void setPlaylistState(Playlist listToCopy) {
        if (audioService == null || listToCopy == null)
            return;

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            if (!serviceList.matches(playlist)) {
                // A service list that is neither equal to nor the same list as the new one is left
                // playing, and the new list isn't handed over.
                if (!serviceList.isSameAs(listToCopy))
                    return;
                int nowPlayingTrack = serviceList.getCurrentIndex();
                // If the service list's index still points at the playing item it is kept;
                // otherwise the item is found in the new list by identity, then by uri, with -1
                // when not found.
                if (nowPlayingTrack != -1 && AudioItem.areSame(serviceList.getItem(nowPlayingTrack), audioService.getCurrentItem()))
                    ;
                else {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        nowPlayingTrack = listToCopy.indexOf(currentItem);
                        if (nowPlayingTrack == -1)
                            nowPlayingTrack = listToCopy.indexOfUri(currentItem.uri);
                    } else {
                        nowPlayingTrack = -1;
                    }
                }
                // An index the new list doesn't have leaves its cursor where it was.
                if (listToCopy.isValidIndex(nowPlayingTrack))
                    listToCopy.setCurrentIndex(nowPlayingTrack);

            }
            listToCopy.playbackState = audioService.getState();
        }
        audioService.setPlaylist(listToCopy);
        audioService.playerType = 3;
    }

    private void startCacheSync() {
        // The previous pass is cancelled before a new one starts, so the shared cache flags see
        // one pass at a time.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private boolean isPlaylistActive() {
        // True only when both objects exist and the service holds this same playlist; most UI
        // updates depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68128 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Without mounted external storage every cached flag counts as stale and is
                // cleared.
                boolean cacheAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is the empty item, so
                    // no track here counts as current.
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step so a newer pass or onStop can end
                    // it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A track marked cached whose file is gone gets its flag cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only while the network allows downloads,
                                // and never for live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isOurPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isOurPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file flags are reconciled; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
            // The boolean is returned boxed, which onPostExecute casts back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
