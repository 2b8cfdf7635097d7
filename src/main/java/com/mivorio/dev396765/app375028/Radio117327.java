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

import com.mivorio.dev.app.RadioPlaylistManager;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so all list and button input ends in methods of this class.
 */
public class Radio117327 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate before any playlist is shown; refreshPlaylistView, playTrack and the
     * receivers all read the adapter from here, and playTrack casts it to PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean firstResume = true;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; startRefreshSpinner and
     * stopRefreshSpinner expand or collapse its action view when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved in the instance state so a rotation keeps the spinner running.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it follows playlistExpandable
     * whenever onCreate computes that flag and is restored from saved state otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be up; it is saved across recreation, gates
     * animateTrackInfoScrollers and makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it can be swapped for the service's copy in
     * onServiceConnected or for the manager's copy in PlaylistManagerReceiver, and stays null in
     * onCreate while the manager is still busy.
     */
    private Playlist playlist;
    /**
     * Set from the binder on connection and only nulled in onDestroy, so after onStop it still
     * holds the last reference while serviceBound is false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding twice while a bind is in flight; onStop clears it together with
     * serviceBound, and playTrack sets it when it binds on its own.
     */
    private boolean bindRequested = false;
    /**
     * Bound in onStart; CacheSyncTask and the download, cancel and delete menu actions call it
     * directly, and most of those actions fall back to service intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheLoader;

    /**
     * Each receiver field is non-null exactly while registered: onStart registers only when the
     * field is null and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * When true the playlist is owned by RadioPlaylistManager: it is loaded or expanded in
     * onCreate, rechecked in onRestart and saved in onStop. When false the playlist is built from
     * resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshPlaylistView or the service connection to start track 0 once both a playlist and
     * a service exist; it is cleared after use so it fires at most once.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set true while the base class retains a non-configuration instance; every pause sets it back
     * to false.
     */
    private boolean retainingInstance;
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog.
    TrackInfoTask pendingInfoTask;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; it is saved as a
     * Parcelable so a recreated activity knows a lookup was under way, and cancelTimeoutTimer
     * clears it when the lookup ends.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Inflated each time onCreateDialog builds dialog 2; animateTrackInfoScrollers and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; saved only while the dialog shows, reapplied
     * after layout by animateTrackInfoScrollers, and reset to 0 by dismissTrackInfoDialog before a
     * new dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written by TrackInfoLoadListener.onError and read by isNewHtml; volatile so a value set from
     * a lookup callback is seen by the main thread. A stream whose URI equals it skips the stream
     * lookup.
     */
    volatile String lastBadHtml;

    // Ringtone type and track, while requesting permissions.
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest it carries a ringtone request across the asynchronous
     * permission and settings screens; -1 in either means nothing is pending. Request codes 1, 2
     * and 3 stand for ringtone, notification and alarm sound.
     */
    private int pendingTrackIndex = -1;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * lookup results use it to reach the thread that owns the dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * -1 until onCreate resolves the app name resource; the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int themeId = -1;
    private int toolbarColor;

    // UI elements.
    private TextView currentTimeView;
    /**
     * Only looked up in the Stopped broadcast branch and nulled in onStop, so the progress code
     * falls back to updating the time text alone while it is null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private View trackInfoPanel;
    /**
     * Last text passed to setTitleText, kept even when no title view exists; it is saved in
     * instance state and compared with the no-track string before being cleared.
     */
    private String statusText;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Start values that applyThemeColors overwrites; when the theme attribute does not resolve,
     * the tint keeps this initial value.
     */
    private int accentColor = 0xdfffffff;
    private int accentColorLight = 0xdfffffff;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private int lastRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
     * Whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service plays it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareInMenu decides whether the toolbar share item is
     * kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the blink; each run of the blinker shows the time view when true and hides it when
     * false, then flips the flag, so the view alternates on every tick.
     */
    private boolean titleBlinkOn = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceRef; audioService can end up null
            // here, and the code below checks it before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before any playlist reconciliation, so it only updates the controls if the
            // service already plays a playlist equal to ours.
            updatePlaybackUi();

            // A paused session of our playlist starts blinking the time view right away, matching
            // what the Paused broadcast would do.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Check if service has loaded our playlist.
            if (playlist != null && audioService != null) {
                // Reconciles the two copies: a service with no or an empty playlist gets ours, and
                // a service already holding an equal playlist keeps its copy, which is adopted
                // here so current index and playback state match what is playing. A different
                // service playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist yet.
                    audioService.setPlaylist(playlist);
                    // The same player type value is written every time this activity hands a
                    // playlist to the service.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // Service has the same playlist - use its copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means later index changes made by either
                        // side are seen by both.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Refresh adapter contents from service playlist.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over autoPlayOnLoad; both flags
                // are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its reference, so code that checks
            // audioService rather than serviceBound can still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache files are chosen and loaded and a sync reconciles the list
            // rows with the cache; CacheSyncTask does no work while cacheService is null, so it is
            // started from here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Radio117327_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Drives the time-view blink through BlinkController; it is started when playback of our
     * playlist pauses and stopped on Preparing, Stopped and Playing, each of which also forces the
     * time view visible so a stop never leaves it hidden.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Blink the current time view.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Refreshes seek bar and time text from the service and reposts itself every 1000 ms while the
     * service reports playing, so the loop ends on its own when playback stops; onStop also
     * removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update play time and seek bar position.
                    int currentPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0:00
                    // rather than formatted.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Post update again in one second, until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No seek bar, we just update play time as text.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Post update again in one second, until playback stops.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio117327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker with the given
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Yields "radio_event": the literal is lowercased and given the suffix.
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Starts a track by index: the playlist's current index moves first, the row's item is fetched
     * through the adapter, and the service gets the playlist plus a play intent carrying the
     * index. If the service is not bound the same intent is used to bind, and onServiceConnected
     * then refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        // Without an adapter, or for an index the adapter can't resolve, nothing is started,
        // although the playlist's current index has already been set above.
        if (audioItem == null) return;

        // Nothing is sent while no service reference exists; the playlist index set above still
        // stands.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title to refresh.
            trackTitleView = null;
            // The started service is bound only when not already bound; otherwise the UI is
            // refreshed now, and the nulled title view makes updatePlaybackUi rewrite the title.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play extra and then
     * picks where the playlist comes from; the playlist branch depends on showingTrackInfo and the
     * flags restored just before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title of the activity.
        setToolbarTitle(R.string.Radio117327_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls layout; NO_ID keeps the id the inflated
            // root has in its own layout. A null result hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to controls.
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
        // Fixed size tells RecyclerView that adapter changes don't alter its own size, so it need
        // not relayout the view itself on each change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Restore track info.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            // The restored status goes straight to the title view so the text survives rotation.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // These three flags are restored here so the playlist branch below and the options
            // menu see their earlier values.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // The AutoPlayTrack extra selects a track to play once the service is connected.
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads the extra; after recreation -1 is used so a rotation does
            // not replay the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // Three cases: the manager is idle and the list is expandable, so a stored copy is
        // requested; it is not expandable, so the list is built from resources now; or the manager
        // is busy, and the playlist arrives later through PlaylistManagerReceiver.
        if (!RadioPlaylistManager.isLoading(this)) {
            // Playlist manager doesn't have a playlist loaded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio117327_track_types, R.array.Radio117327_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); while the info dialog is shown or
                // being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // We can't expand the playlist; create one using the "static" track list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist gives this station list.
                expander.id = "Radio117327/radio_playlist_43";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Radio117327_track_files, R.array.Radio117327_track_titles,
                        R.array.Radio117327_track_descriptions, R.array.Radio117327_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode comes from saved preferences first; repeat always starts OFF.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                // The built list is displayed at once; refreshPlaylistView creates the adapter
                // here on first use.
                playlist = trackExpander.build();

                // Display the new playlist.
                refreshPlaylistView();
            }
        } else {
            // Playlist manager has a playlist in memory.
            if (savedInstanceState == null) {
                // Only computed on a fresh start; after recreation both flags keep their restored
                // values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio117327_track_types, R.array.Radio117327_track_files);
            }
            // If the menu does not exist yet, startRefreshSpinner only records the request and
            // onCreateOptionsMenu shows the spinner later.
            if (RadioPlaylistManager.isExpanding(this)) {
                // Playlist manager is expanding the playlist, show that status.
                startRefreshSpinner();
            }
        }

        // The volume controls are used to set playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout; onDelayedAdLoad loads it into the same
        // layout again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no edge color, so the accent comes from the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * Puts the playlist into the list, creating the adapter the first time and swapping its data
     * after, then restores the saved scroll position. If a service exists it handles pending
     * auto-play: the requested track, or track 0 when autoPlayOnLoad is set, starts only when the
     * service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio117327));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A track was requested to play automatically.
                boolean restored = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !restored)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not it played, so it cannot fire a second time.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    // Nothing to auto-play, so autoPlayOnLoad is left as it is.
                    return;
                }
                boolean restored = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !restored)) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // activity-private preferences that hold the scroll position.
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Writes the mode to our playlist and to the service's playlist, which may be the same object,
     * then persists its name so getShuffleMode finds it next time; commit writes synchronously.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Apply changed shuffle mode.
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

        // Save changes in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so Playlist.ShuffleMode.valueOf can read it back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and our playlist and persists its name; playlists built
     * or received from the manager in this class still start at RepeatMode.OFF.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Apply changed repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save changes in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for unknown ids and for the shuffle items, so those also reach the
        // base class; repeat items without a playlist fall through the same way.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only ever shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it when the
                // expanded playlist is shown.
                saveScrollPosition();
                expandPlaylist();

                // Track as an event.
                getEventName();
                getActivityTitleForAnalytics();
                // Two events are logged for one refresh, the second without a label.
                Analytics.logEvent("Radio", "Refresh", "Radio117327");

                // Track as screen view.
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text is built in three steps: the service's now-playing text, unless it is
                // the no-track text, plus the item's URI when it has one; otherwise the playlist's
                // current item via describeTrack; otherwise the app name. Example: now-playing
                // text "X" and URI u give the listening_to text for "X", a space, then u.
                String toSend = "";
                if (audioService != null && audioService.hasTrack()) {
                    // First part is what is playing.
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0
                            && !playingText.equals(getString(R.string.no_track))) {
                        toSend = getString(R.string.listening_to, playingText);
                    }

                    // Attach URI if it's a web address.
                    AudioItem currentAudio = audioService.getCurrentItem();
                    if (currentAudio != null && currentAudio.hasUrl()) {
                        if (toSend.length() > 0) {
                            toSend += " ";
                        }
                        toSend += currentAudio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    toSend = describeTrack(audioItem);
                }
                // Applies when the service had a track but neither usable text nor a URL, or when
                // neither branch above ran.
                if (toSend.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);
                    toSend = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items change the mode without a toast and leave handled false.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes through startService with the service's own stop
                    // action, so it works whether or not the service is bound.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing with a view; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are rechecked: an EXPANDED status from the manager triggers
     * another expansion and SAVED reloads the stored copy with a 24-hour max age; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            PlaylistStatus status;
            AdManager.refresh();
            status = RadioPlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist has been saved to storage; reload it.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the stored JSON playlist, passing the max age in milliseconds. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(long maxTimeWithoutBackground) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.action.LOAD", null,
                this, RadioPlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Radio117327_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxTimeWithoutBackground);
        startService(loadIntent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the local receivers, then refreshes the controls from
     * whatever service reference is still held from an earlier start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind until onStop has unbound and reset both flags.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this,
                        AudioService.class);
                // The bind intent carries the same player type value written to the service
                // elsewhere.
                intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound whenever it is not marked bound; cacheBound only turns true
        // inside the connection callback.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // Register to receive notifications from the AudioService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register to receive notifications from the SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register to receive notifications from the Playlist Manager.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service reference yet this does nothing; the connection callback calls it again.
        updatePlaybackUi();
    }

    /**
     * Refreshes title, time and buttons only when the service plays our playlist. The title is
     * rewritten only when trackTitleView is null, which playTrack and onStop arrange by nulling
     * it. While playing, the progress loop is restarted.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // Track is loaded.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int time = audioService.getPosition();
                String timeText;
                if (time != -1) {
                    timeText = TimeFormatter.format(time);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);

                // Start updating current time.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing pending callbacks first keeps a single progress loop; without it
                    // every call would add another self-reposting runnable.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Set play/pause button visibility.
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Records the request so the asynchronous permission answer can finish it, then checks
     * WRITE_EXTERNAL_STORAGE. Without it the system request is made, after a rationale dialog when
     * the platform asks for one, using the ringtone code as request code. With it the item is set
     * right away and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not yet granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so any button other
                                // than positive drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio117327.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Codes 1, 2 and 3 are the same as the context menu group ids for ringtone,
                // notification and alarm.
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the request code back to a RingtoneManager type and sets the pending track when the
     * first result is granted. An empty result array, which the platform sends for a cancelled
     * request, sets nothing. The pending values are cleared on every path, including codes not
     * made here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Not a permission request we made.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, then explains why settings access is needed; accepting opens the
     * system screen for this app with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Ask the user to allow writing system settings.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                writeSettingsIntent.setData(Uri.parse(
                                        "package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * For code 50 the write-settings check is repeated because the user may leave the screen
     * without allowing it; when allowed and a request is pending, the flow continues with the
     * storage permission step. Other codes only go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean hasWriteSettings = canWriteSettings();
                if (hasWriteSettings) {
                    // Resume processing the requested ringtone set operation.
                    if (pendingPermissionRequest != -1
                            && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // Stop processing the ringtone set operation.
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when both objects exist and the service holds a playlist equal to ours; many UI
     * updates and broadcasts are skipped when it is false.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Publishes a playlist built from an expander given only id, source, modes and owner, then
     * sends the resource array ids and the file name to the manager. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the receiver stops the spinner started here on EXPANDED and
     * on an expansion error.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist.
        Intent expandIntent = new Intent("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), RadioPlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio117327/radio_playlist_43";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Stored before the intent goes out, so it is in place when the manager handles the
        // request.
        RadioPlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio117327_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio117327_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio117327_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio117327_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Radio117327_playlist.json");
        // The manager is also asked to save the filled list, while the receiver's EXPANDED branch
        // calls no savePlaylist of its own.
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager's static holder and then sends SAVE; the holder is
     * set first so it holds this playlist when the request is handled.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.action.SAVE", null,
                this, RadioPlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Radio117327_playlist.json");
        RadioPlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        // Track as an event.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio117327");
    }

    /**
     * Builds the row menu: the group id encodes the action and the item id carries the playlist
     * index, which onContextItemSelected decodes. Info is offered only for a non-null item, the
     * ringtone entry only with telephony, and the others follow their allow flags; invalid indexes
     * get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 goes straight to
        // the base class.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        Intent intent;
        AudioItem audioItem;

        switch (item.getGroupId()) {
            // Groups 1 to 3 first make sure system settings may be written, then pass to the
            // storage permission step, reusing the group id as the request code.
            case 1:
                if (ringtoneAllowed) {
                    boolean hasWriteSettings = canWriteSettings();
                    if (hasWriteSettings) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    boolean hasWriteSettings = canWriteSettings();
                    if (hasWriteSettings) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    boolean hasWriteSettings = canWriteSettings();
                    if (hasWriteSettings) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    AudioItem toShare;
                    int errorStringId;
                    Intent sendIntent = null;
                    // Share text for a row comes from describeTrack; a missing playlist or item
                    // shows an error toast instead of sending.
                    if (playlist != null) {
                        toShare = playlist.getItem(index);
                        if (toShare != null) {
                            String toSend = describeTrack(toShare);
                            if (toSend.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeId);
                                toSend = getString(R.string.listening_to, appName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                        } else {
                            errorStringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only stores the item and opens progress dialog 3; onPrepareDialog then starts the
            // lookup.
            case 6:
                // Show track info.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 to 19 are not created by onCreateItemContextMenu above. Group 11 asks the
            // cache service to download a file and, when done, to fire a play intent for that
            // index; it needs a downloadable item that is not a live stream.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Set a pending intent, which the cache service will send when ready.
                        int startCode = RequestCodes.next();

                        Playlist playlistToPlay = playlist;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                    playlistToPlay.id);
                        }
                        // The playlist id and manager key prefix travel with the play intent so
                        // the service can identify this playlist when it fires.
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                RadioPlaylistManager.keyPrefix());
                        // Save the title of the item to play.
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                        }

                        // Add a pending intent which can be used to load the playlist if needed.
                        Intent loadPlaylistIntent = RadioPlaylistManager.loadIntent(this,
                                "Radio117327_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        // The autoplay pending intent contains the intent to fire to play
                        // the audio item.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, startCode,
                                playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // data goes to it as a DOWNLOAD intent with the autoplay extras.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true,
                                        autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(serviceIntent);
                            }

                            // Track as an event.
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio117327");
                        } else {
                            // This shouldn't happen.
                            int errorStringId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Group 12 downloads without playing, under the same downloadable and non-stream
                // condition.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only while the cache service is bound; there is no intent
                // fallback.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both simply play the row.
            case 15:
                playTrack(index);

                // Track as an event.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio117327");
                break;
            case 16:
                // Pause and stop (groups 16 and 17) act only when the service plays our playlist
                // and the row is its current track; otherwise nothing happens.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist)
                            && playlist.isCurrentIndex(index)) {
                        // Service is playing our list, and this is the current track.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist)
                            && playlist.isCurrentIndex(index)) {
                        // Service is playing our list, and this is the current track.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Resets the row's cached progress to 0. If the row is the service's current track
                // of our playlist, playback is stopped first; rows are redrawn only when something
                // changed, so without a cache service and a non-current row nothing happens.
                if (audioService != null && playlist != null) {
                    // Clearing cached item.
                    // If it's the current track, release it first.
                    boolean refreshRow = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist)
                            && playlist.isCurrentIndex(index)) {
                        // Service is playing our list, and this is the current track.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();

                        // If there's an audio cache running, clear this item from it.
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        refreshRow = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            refreshRow = true;
                        }
                    }
                    if (refreshRow) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its conditions let nothing happen.
        return true;
    }

    /**
     * Both buttons get the same click listener, so callers tell them apart by the which value;
     * cancelling the dialog runs onCancel instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onButtonClick,
                                      DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, onButtonClick);
        builder.setNegativeButton(android.R.string.cancel, onButtonClick);
        builder.setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate getting-info
     * dialog. onCreateDialog runs once per id until removeDialog, while onPrepareDialog runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Show track info dialog.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, which onSaveInstanceState stores.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                // "Getting track info" dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Acts only while a lookup task exists: it cancels the task, clears the pending
                // item and removes dialog 3 so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * For id 2 the dialog views are refilled from the fields on every show; for id 3 the lookup
     * starts here, so each showDialog(3) starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            animateTrackInfoScrollers();
        } else if (id == 3) {
            // Start the track info task.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Streams are queried through StreamInfoTask unless the URI equals lastBadHtml;
                // then the dialog shows title and description only, via TrackInfo.empty().
                if (audioItem.type.isLiveStream()) {
                    // This is a stream.
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        // Fetch the stream's 7.html content asynchronously.
                        final AudioItem infoItem = audioItem;
                        // Success goes to showTrackInfo; an error only records lastBadHtml for
                        // some codes.
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoLoadListener(this, infoItem));
                        pendingInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    } else {
                        // We just report the current info.
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    // This isn't a stream.
                    pendingTrackInfoItem = audioItem;

                    final AudioItem showItem = audioItem;
                    MetadataLoadCallback resultListener = new MetadataLoadCallback(this, showItem);
                    // Assets are opened as a file descriptor and any other URI is read by
                    // RemoteTrackInfoTask; both report through the same MetadataLoadCallback.
                    if (audioItem.isAsset()) {
                        // Asset file.
                        AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                        pendingInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            String fullUri;
                            // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                fullUri = (baseFolder + "/" + uri);
                            } else {
                                fullUri = uri;
                            }

                            // openFd throws IOException when the asset can't be opened as a
                            // descriptor, for instance when it is stored compressed.
                            assetTask.execute(getAssets().openFd(fullUri));
                        } catch (IOException e) {
                            // On failure the pending state is cleared and TrackInfoErrorTask shows
                            // the item's own title and description.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorTask(this, showItem));
                            }
                        }
                    } else {
                        // Remote URI.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(resultListener);
                        pendingInfoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else {
                // We don't have a track selected to get info for.
                if (uiHandler != null) {
                    // Without an item, TrackInfoFailureTask removes the progress dialog and shows
                    // an error toast.
                    uiHandler.post(new TrackInfoFailureTask(this));
                }

                // Track as screen view.
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void animateTrackInfoScrollers() {
    // Does nothing unless the dialog is meant to show and its view exists; onPrepareDialog calls
    // it again on every showDialog(2).
    if (!showingTrackInfo || trackInfoView == null) return;

    // Fill in the track info dialog contents.
    TextView titleView = (TextView) trackInfoView
            .findViewById(R.id.title_text);
    if (titleView != null) {
        // An empty or null title falls back to the no-title string.
        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
    }

    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    // Each section follows the same rule: a non-empty field shows heading, divider and text, while
    // an empty or null field hides all three with GONE so no gap remains. Example: year "" hides
    // the three year views.
    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
        }
        if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
        }
    } else {
        if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
        }
        if (artistView != null) {
            artistView.setVisibility(View.GONE);
        }
    }

    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    View albumLine = trackInfoView.findViewById(R.id.album_line);
    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
        }
        if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
        }
    } else {
        if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
        }
        if (albumView != null) {
            albumView.setVisibility(View.GONE);
        }
    }

    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    View yearLine = trackInfoView.findViewById(R.id.year_line);
    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
        }
        if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
        }
    } else {
        if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
        }
        if (yearView != null) {
            yearView.setVisibility(View.GONE);
        }
    }

    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
        }
    } else {
        if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
        }
    }

    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new description is laid out, restoring
            // trackInfoScrollY.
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
        if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
        }
    }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void cancelTimeoutTimer() {
        // Ends the lookup by dropping both references; the task itself is not cancelled here,
        // which the dialog's cancel listener and onDestroy do.
        pendingInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void dismissTrackInfoDialog() {
        // Resets the saved offset so the next info dialog starts at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Cancels any running sync with interrupt, then starts a new one; activity is set before
     * execute because doInBackground reads it at once.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean isNewHtml(String mediaUri) {
        // A null URI counts as not new, so such a stream shows the basic info.
        return mediaUri != null && !mediaUri.equals(lastBadHtml);
    }

    /**
     * Callable from a lookup callback: it clears the pending lookup, then posts the dialog swap
     * through uiHandler, where the progress dialog is removed, the fields filled and dialog 2
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        cancelTimeoutTimer();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // TrackInfo.empty() is compared by identity as the marker for "no stream info".
                    if (trackInfo != null
                            && trackInfo != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Append the current song, if any, to the stream name.
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + newLine + newLine
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; listener counts, peak, maximum and
                        // bitrate follow on separate lines.
                        shoutcastInfo = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Streams have no artist, album or year here, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    dismissTrackInfoDialog();

                    // Show our track info dialog.
                    showingTrackInfo = true;
                    showDialog(2);

                    // Track as screen view.
                    boolean validInfo = isNewHtml(item.uri);
                    Analytics.logEvent("Radio",
                            "Show Track Info", validInfo ? "Valid 7.html"
                            : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a spinner stopped before the menu exists is not started later.
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, pins the share item as an always-visible action with an icon or drops it,
     * and keeps the refresh item only when needRefreshAction is set, replaying any spinner request
     * recorded earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument overload, which receives this inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int edgeColor) {
        // -1 means no toolbar color; the edge color is applied in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(edgeColor);
    }

    /**
     * Picks the accent: -1 uses the toolbar theme's text color when the theme attribute resolves,
     * and any other value is used as is. A lighter variant is derived, and the play, pause and
     * stop icons plus the title and time text are tinted with the accent.
     */
    private void applyThemeColors(int expandedEdgeColor) {
        if (expandedEdgeColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = expandedEdgeColor;
        }

        accentColorLight = accentColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColorLight = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the accent.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service our playlist and asks for the current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Track as an event.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio117327");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays our list, previous and next go to the service; otherwise
                // only our own current index moves and the rows are redrawn, and without a
                // playlist an error toast shows.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorStringId = R.string.error_no_playlist;
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorStringId = R.string.error_no_playlist;
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the persisted mode, since getShuffleMode reads preferences
                // first.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist it starts from OFF, so
                // the first tap sets ONE_TRACK on the service only.
                Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (loopMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tears down what onStart set up: the expanded list is saved, the sync is cancelled, both
     * services are unbound with their flags reset so onStart binds again, and all three receivers
     * are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving.
            if (!RadioPlaylistManager.isSaving(this)) {
                // Save expanded playlist to storage.
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        // The progress loop ends here; onStart's updatePlaybackUi starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // A null title view makes the next updatePlaybackUi rewrite the title; the seek bar is
        // looked up again on the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and the lookup and service references are dropped before
        // the base class is destroyed.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException. Callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a file rather than
     * a live stream, and telephony for the ringtone type; each failure shows a toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // Can't write the ringtone to file without storage.
            String errorMessage = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item to use as the ringtone.
        AudioItem ringtoneItem = null;
        if (playlist.isValidIndex(position)) {
            ringtoneItem = playlist.getItem(position);
        }

        if (ringtoneItem != null) {
            if (!ringtoneItem.type.isLiveStream()) {
                // Only files can be used as ringtones, not live streams.
                if (!hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                String errorMessage = getString(
                        R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            int errorStringId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Runtime write-settings permission exists from API 23; below that writing is always
        // allowed, so the settings dialog is skipped.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // devices without a phone radio, gives false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTitleText(String text) {
        // The text is recorded even when no title view exists, so it is still saved and compared
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds the share text. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)";
     * an item with a URL then gets a space and its URI. An item without a title uses its URI
     * alone. The result is wrapped in the listening_to format, so a null item gives that format
     * with an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String desc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String yearName = audioItem.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = yearName != null && yearName.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Assemble track title with artist, album and year extras.
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumName;
                            if (hasYear) {
                                title += ", " + yearName;
                            }
                        } else if (hasYear) {
                            title += ", " + yearName;
                        }
                    } else if (hasAlbum) {
                        title += albumName;
                        if (hasYear) {
                            title += ", " + yearName;
                        }
                    } else if (hasYear) {
                        title += yearName;
                    }
                    title += ")";
                }
                desc = title;

                if (audioItem.hasUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    String uri = audioItem.uri;
                    desc += uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Brings the service and target together. If the service's playlist differs from ours but is
     * the same list as target, target's current index is pointed at the service's current track,
     * searched by item and then by URI; the service's state is copied in and target is handed to
     * the service.
     */
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(target)) {
                        // A service playing an unrelated list returns here, so it is neither
                        // changed nor given target.
                        return;
                    }

                    // Point the new playlist at the track the service is playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item there is the one it is
                    // playing.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = target.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = target.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves target's current index unchanged.
                    if (target.isValidIndex(trackIndex)) {
                        target.setCurrentIndex(trackIndex);
                    }
                }

                // Use the service's playback state.
                target.playbackState = audioService.getState();
            }

            // Apply our playlist to the service.
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * False for an unbound cache service or a null or empty name; otherwise the path the cache
     * service gives is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results: LOADED and EXPANDED replace the playlist with the manager's current
     * one, NOT_LOADED falls back to expanding, and ERROR stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service takes the new playlist if it has none or already uses ours.
                boolean mayMatchService = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist = RadioPlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // mayMatchService was computed before this assignment, so it compares the
                    // service with the previous playlist.
                    playlist = newPlaylist;

                    // A new list always starts with repeat OFF and the saved shuffle mode.
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is saved back at once through the manager.
                    savePlaylist();

                    // mayMatchService is true only with a service present, so audioService is
                    // non-null here.
                    if (mayMatchService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy of the playlist was found; expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The service takes the new playlist if it has none or already uses ours.
                boolean mayMatchService = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist = RadioPlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (mayMatchService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app375028.Radio117327.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays our playlist; all others are
     * dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                // AudioService's state changed.
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button early and resets the time before playback
                    // starts.
                    case Preparing:
                        // Service is preparing to play.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            // Stop the time view from blinking.
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset UI.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Service has stopped.
                        updateControlVisibility(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            // Stop the time view from blinking.
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A leftover status such as an error message is cleared, while the
                        // no-track text stays.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            // We have a status message to clear.
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Service is playing.
                        updatePlaybackUi();
                        updateControlVisibility(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            // Stop the time view from blinking.
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Service has paused playback.
                        updateControlVisibility(false);
                        if (titleBlinker != null) {
                            // Start blinking the time view.
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the list view, so that UI elements referencing the "currently-playing"
                // track can be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A new sync brings each row's cache state in line with the new playback state.
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    // Service's playback position changed.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra(
                        "com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // Example: empty text becomes the no-track string; non-empty text arriving while
                // stopped, with a status other than no-track on screen, becomes "" instead.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        // We have a status message to clear.
                        newText = "";
                    }
                }
                setTitleText(newText);
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title; a missing message leaves it as is.
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reads the row index saved by saveScrollPosition from the activity's own preferences, 0 when
     * none.
     */
    private void restoreScrollPosition() {
        // Restore the scroll position of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // If we have a list view, store the scroll position.
        if (layoutManager != null) {
            int intToSave;
            // Uses the first fully visible row; RecyclerView.NO_POSITION, as with an empty list,
            // saves 0.
            int searchIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (searchIndex == RecyclerView.NO_POSITION) {
                intToSave = 0;
            } else {
                intToSave = searchIndex;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", intToSave);

                    // Playback state and current index are saved together with the position.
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
     * Shows either play or pause: when our playlist isn't active, play always shows; stop is not
     * touched.
     */
    private void updateControlVisibility(boolean isPlaying) {
        boolean active = isPlaylistActive();
        if (!active) {
            // Service isn't using our playlist.
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isPlaying) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTimeText(String text) {
        // Looked up lazily and cached for later calls.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Precedence: saved preference, then our playlist, then the service, then SEQUENTIAL. Example:
     * a stored "SHUFFLE" gives SHUFFLE even if the playlist says otherwise. A stored name that is
     * not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Runs off the main thread and reads activity fields directly through activity, which must be
     * set before execute. It returns whether any cache entry changed, and onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio117327 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                // Cached files count as usable only while external storage is mounted; QUEUED
                // downloads start only when the network allows it.
                boolean cachedFilesUsable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Service is bound; also set states for the active item.
                    boolean isActiveStream = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, a placeholder item stands in for the
                    // current one.
                    AudioItem activeItem = isActiveStream
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String uri = nextItem.uri;
                            boolean isCurrentItem = nextItem.isSameAs(activeItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged entry whose file is gone, or whose storage is
                                // unmounted, loses the flag; an unflagged DOWNLOADED entry gains
                                // it when the file exists and drops to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachedFilesUsable && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Item isn't cached any more.
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachedFilesUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(nextItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isActiveStream || !isCurrentItem)) {
                                    // Service isn't playing this file.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the current item with the service's playback state.
                            if (isActiveStream && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service isn't bound yet; just check if the cached files still exist.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String uri = nextItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachedFilesUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachedFilesUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Result is the Boolean from doInBackground; a cancelled task or a missing list view
            // skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static nested listener holding the activity explicitly; it reports stream lookup results
     * back through owner.
     */
    static final class TrackInfoLoadListener implements TrackLoader.LoadListener {
        final Radio117327 owner;
        final AudioItem item;
	
    	TrackInfoLoadListener(Radio117327 activity, AudioItem item) {
    		owner = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onLoaded(TrackInfo info) {
    		// showTrackInfo posts to the UI handler itself, so this may run on any thread.
    		owner.showTrackInfo(item, info);
    	}

    	@Override
    	public final void onError(String html, int responseCode) {
    		// Keep the failing stream URL only for these codes
    		switch (responseCode) {
    			// Only codes -3 and -1 are recorded; other codes are ignored, and no dialog is
    			// removed or shown here.
    			case -3:
    			case -1:
    				owner.lastBadHtml = html;
    		}
    	}
    }

    /**
     * Receives asset or remote metadata and switches from the progress dialog to the info dialog.
     */
    static final class MetadataLoadCallback implements MetadataCallback {
        final Radio117327 owner;
        final AudioItem item;
    	MetadataLoadCallback(Radio117327 activity, AudioItem item) {
    		owner = activity;
    		this.item = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata metadata) {
    		// Dismiss the progress thignybob
    		owner.removeDialog(3);
    		// Clearing the pending lookup here keeps a later recreation from treating the lookup
    		// as still running.
    		owner.cancelTimeoutTimer();
    		owner.trackInfoTitle = item.title;
    		// Null metadata means none was found, so the three sections are hidden.
    		if (metadata != null) {
    			owner.trackInfoArtist = metadata.artist;
    			owner.trackInfoAlbum = metadata.album;
    			owner.trackInfoYear = metadata.year;
    		} else {
    			// Didn't find that metadata
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = item.description;

    		// Scroll the track info items in
    		owner.animateTrackInfoScrollers();
		
    		// There is valid track info available
    		owner.showingTrackInfo = true;
    		// The scroll offset is reset after showingTrackInfo is set and before showDialog(2),
    		// whose onPrepareDialog fills the views again and applies offset 0.
    		owner.dismissTrackInfoDialog();
    		owner.showDialog(2);
		
    		// Log for analysis
    		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");					
    	}
    }

    /**
     * Posted through uiHandler when an asset can't be opened; shows the info dialog with the
     * item's own title and description only.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Radio117327 owner;
        final AudioItem item;
    	TrackInfoErrorTask(Radio117327 activity, AudioItem item) {
    		owner = activity;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		// Dismiss the progress thignybob
    		owner.removeDialog(3);
    		owner.cancelTimeoutTimer();
    		owner.dismissTrackInfoDialog();
		
    		owner.trackInfoTitle = item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription  = item.description;

    		// Scroll the track info items in
    		owner.animateTrackInfoScrollers();
		
    		// We need to show track info now
    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
		
    		// Log for analysis
    		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");					
    	}
    }

    /**
     * Posted when no item was chosen; removes the progress dialog and shows an error toast,
     * leaving showingTrackInfo unchanged.
     */
    static final class TrackInfoFailureTask implements Runnable {
        final Radio117327 owner;
    
    	TrackInfoFailureTask(Radio117327 activity) {
    		owner = activity;
    	}

    	@Override
    	public final void run() {
    		// Dismiss the progress thignybob
    		owner.removeDialog(3);

    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
