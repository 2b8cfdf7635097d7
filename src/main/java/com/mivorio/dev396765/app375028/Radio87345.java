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
 * Listens to the control buttons itself and serves as the adapter's row click and row context menu
 * listener, so every button press and row action ends up in a method of this class.
 */
public class Radio87345 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Background color received from the toolbar swatch; painted onto the controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    private static boolean firstStart = true;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; it is later passed to
     * AppInfo.getAppName when a share text needs a fallback.
     */
    int themeId = -1;
    /**
     * Request code of a sound-setting action (one of the REQUEST_CODE_SET_* values) that is
     * waiting on a dialog, the system write-settings screen or a permission answer; -1 means
     * nothing is waiting. Every cancel, denial and completion path resets it together with
     * pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; both are set together and reset together,
     * and onActivityResult only resumes when neither is -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * The activity's own playlist. It is replaced by the service's copy when both are the same
     * playlist, and by the manager's playlist whenever a load or expand broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and only cleared in onDestroy, so after onStop it
     * still refers to the last bound service; null before the first connection.
     */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered and nulled in onStop; null is used as the sign that
     * it is not registered, so onStart never registers twice.
     */
    private Radio87345.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects. While it is null, cache actions from the context menu
     * fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Registered and released with the same null-means-unregistered rule as audioServiceReceiver.
     */
    private Radio87345.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's broadcasts; same registration rule as the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop rely on it being set, so all receivers here only
     * get in-process broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart only binds when it is false.
     */
    private boolean cacheBound;
    /**
     * At most one sync pass runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private Radio87345.CacheUpdateTask cacheTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader cacheLoadTask;

    /**
     * Inflated when the track info dialog is created; updateTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings hold the text shown in the track info dialog; showTrackInfo fills
     * them and the saved instance state carries them through recreation, empty or null values
     * hiding their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog's ScrollView. prepareTrackInfoDialog sets it to 0 for
     * fresh info, onSaveInstanceState records the live value, and updateTrackInfoViews scrolls
     * back to it.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) so
     * onPrepareDialog knows what to look up, and it is saved as a parcelable so a lookup in
     * progress is restarted after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it;
     * updateTrackInfoViews and onSaveInstanceState only touch the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Volatile so a write from another thread is seen at once by isNewBadHtml; a live stream whose
     * uri equals this value is shown without starting a new stream lookup.
     */
    volatile String lastBadHtml;

    /**
     * When true, track 0 is played once both the playlist and the service are available; whichever
     * of onServiceConnected or refreshAdapter gets there first plays it and clears the flag.
     */
    private boolean playFirstPending;
    /**
     * Keeps the refresh item in the options menu; true only for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner as soon as the item is found.
     */
    private boolean progressPending;
    /**
     * Chooses the manager-service path for the playlist and makes onStop save it and onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Null until the options menu is created or when the refresh item was removed;
     * startRefreshSpinner and stopRefreshSpinner check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the controls; replaced in applyToolbarColor by the given color or the toolbar
     * theme's text color.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor through ThemeUtils when the toolbar theme attribute resolves, else
     * equal to primaryColor.
     */
    private int secondaryColor = -536870913;

    // Controls on layout
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, which is what
     * makes updateNowPlaying write the service's track title again.
     */
    private TextView trackTitleView;
    /**
     * Only assigned in the Stopped branch of AudioServiceReceiver from R.id.seekbar and nulled in
     * onStop; while it is null the time text is the only progress shown.
     */
    private SeekBar seekBar;
    /**
     * Play and pause buttons are looked up lazily; updatePlayButtons shows exactly one of them at
     * a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stop button; wired to onClick in onCreate.
     */
    private ImageButton stopButton;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not start a second bind while the first is
     * still connecting; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Each of these flags both hides its context menu entry in onCreateItemContextMenu and blocks
     * the matching branch in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false the share item is removed from the options menu; when true it is forced onto the
     * toolbar.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick will apply to the time view; the tick flips it each time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread;
     * used to show track info dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index taken from the starting intent's "AutoPlayTrack" extra on a fresh start only; -1 means
     * none. Played once both service and playlist exist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * These codes serve three roles: permission request codes, keys kept in pendingRequestCode,
     * and the selector in setAudioWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; its result comes back through
     * onActivityResult.
     */
    private static final int SETTINGS_RINGTONE_WRITE = 50;

    /**
     * Ids of the two managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids select the action while the item id carries the playlist position.
     * onCreateItemContextMenu here adds only the info, ringtone, notification, alarm and share
     * groups; the others are handled when a menu item carries them.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_TRACK_SHARE = 4;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PLAY_ALT = 14;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_CLEAR = 18;
    private static final int CONTEXT_GROUP_CANCEL = 13;
    private static final int CONTEXT_GROUP_CACHE = 12;
    private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CLEAR_CACHE_ITEM = 19;

    /**
     * Action labels passed to Analytics.logEvent.
     */
    private static final String ANALYTICS_REFRESH_ACTION = "Refresh";
    private static final String ANALYTICS_PLAY_ACTION = "Play";
    private static final String ANALYTICS_SHOW_ACTION = "Show Track Info";

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Connection to AudioService: on connect it stores the service, refreshes the display,
     * reconciles playlists and runs any pending first play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; serviceRef.get() can yield null, which is why
            // later steps check audioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist push below; it changes nothing on screen unless the service
            // is already playing this activity's playlist.
            updateNowPlaying();

            if (audioService != null) {
                // A paused session of our playlist must not blink the time, so the blink timer is
                // stopped here.
                if (isPlayingOurPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }

            // Push playlist to service, if necessary
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // An empty service takes our playlist; a service already holding the same playlist
                // keeps its own copy, and a service holding a different playlist is left alone.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Playlist is null or empty. Assign what we have.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(svcPlaylist)) {
                    // Service is already playing ours. Keep service's copy
                    playlist = svcPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter may not exist yet when the playlist is still being loaded.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // An intent-requested track wins over the play-first flag; both are cleared so the
                // start happens only once. If playlist was still null this block is skipped and
                // refreshAdapter handles the request later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it names the cache file, asks for this
     * activity's cache data and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The current cache name is set before the load request, and the sync pass runs last
            // so the list reflects the loaded cache states.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio87345_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The load task reference is dropped together with the binding.
            cacheLoadTask = null;
        }
    };

    // Toggles the time display on and off while blinking
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view; starting from blinkVisible false the view turns
            // invisible and the flag becomes true, so the next tick shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once and re-posts itself every 1000 ms only while the service reports
     * playing, so a pause or stop ends the loop by itself; onStop removes any pending run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time shows "0:00" and the
                    // seek bar is given -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Repeats through the seek bar's message queue when the seek bar exists,
                    // otherwise through the time view's.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // No seek bar: only the time text is updated, with the same -1 rule.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Fixed answers to MivorioActivity hooks: no custom window color, analytics type "Radio" and
     * the activity title string as analytics title.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87345_activity_title);
    }

    /**
     * Yields "radio_event" by lower-casing the literal and appending the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Toolbar is on and the activity is not a detail screen; the base class reads both answers.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the list and a stub that onCreate replaces with the radio controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Named preference file shared by the repeat and shuffle settings; scroll and playback
     * position use the separate per-activity file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists. Nothing is written before layoutManager exists. commit()
     * writes synchronously so the values are on disk before the activity pauses.
     */
    private void saveScrollPosition() {
        int firstVisible = -1;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when one tall row fills the screen; 0
            // is stored instead so restore never scrolls to -1.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * Scrolls back to the saved row, defaulting to 0 when none was saved; it is called by
     * refreshAdapter every time the adapter gets a playlist.
     */
    private void restoreScrollPosition() {
        int firstVisible = -1;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist separately, since they may be
     * different objects, then persists the name under REPEAT_MODE and shows the message if one is
     * given.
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
     * Sets the mode on both the local playlist and the service's playlist, then persists it; the
     * persisted name is what getPlaylistMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Order of sources: the stored name, then the local playlist, then the service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * cancel(true) stops the older pass so only the newest one posts its result; the task needs
     * its activity reference before execute.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * True only when service and playlist both exist and the service holds the same playlist;
     * isSameAs receives null if the service holds none.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * statusText is stored before the view check, so the text survives for the saved state even
     * when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up on first use and silently skips when the layout has none.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Does nothing unless the service is playing this activity's playlist. The title is written
     * only when trackTitleView is null, which after playTrack or onStop makes the next call
     * refresh it. The progress loop is removed before being posted so calling this twice does not
     * start two loops.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingOurPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        String positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only when the service is playing and the playlist is ours; for
     * example, when the service plays another playlist, play stays visible and pause hidden.
     */
    private void updatePlayButtons(boolean playing) {
        boolean ourPlaylist = playing && isPlayingOurPlaylist();
        boolean disablePlaying = ourPlaylist;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (disablePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (disablePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0,
     * primaryColor keeps its previous value. The chosen primary color tints play, pause and stop
     * and colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        // The secondary color is computed from the primary one whenever the toolbar theme
        // resolves, and otherwise stays equal to it.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Second step of setting a sound, after write-settings access is granted. The request is
     * parked in the pending fields first so the rationale dialog and onRequestPermissionsResult
     * can find it.
     */
    private void setAudioWithPermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Check if permission is granted
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Three outcomes: show a rationale and ask on OK, ask directly, or, when storage
        // permission is already granted, set the sound at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // do we need to explain to the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses pendingRequestCode rather than the parameter; both hold the
                                // same value unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Radio87345.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button drops the parked request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or tapping outside drops the parked request too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogListener,
                        cancelListener);
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes other than the three sound codes do nothing here.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE: // ringtone
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION: // notification
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM: // alarm
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Synchronous path finished, so nothing is left waiting.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only when external storage state is MEDIA_MOUNTED; read-only or absent storage gives
     * false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means the
     * device has no phone, which blocks ringtone setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * First step of setting a sound when system settings cannot be written. OK opens the system
     * write-settings screen for this package; the result returns to onActivityResult with
     * SETTINGS_RINGTONE_WRITE, which resumes the parked request.
     */
    private void requestWriteSettingsFor(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(intent, SETTINGS_RINGTONE_WRITE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogListener,
                cancelListener);
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use and
     * its text replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio87345.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo() {
        // Called first in showTrackInfo, so a finished lookup is no longer cancelled in onDestroy
        // nor saved as GettingTrackInfo.
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Fresh info starts at the top; only a value restored in onCreate survives until
     * updateTrackInfoViews applies it.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Runs only while the dialog is marked as showing and its view exists. An empty title is
        // replaced by the no-title string; for artist, album, year, status and description the
        // heading, divider and text are shown or hidden together depending on whether the value is
        // non-empty.
        if (showingTrackInfo && trackInfoView != null) {
            TextView tv;
            View v;
            String s;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                s = trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                tv.setText(s);
            }

            v = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            v = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the description text has been set and
                    // laid out, restoring the position saved before recreation.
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
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the dialog text from a track and optional stream info. The work is posted to the
     * main-thread handler so dialog calls run on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo info) {
        clearTrackInfo();

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            // The progress dialog is removed, not just dismissed, so the next
                            // lookup gets a freshly prepared one.
                            removeDialog(Radio87345.DIALOG_GETTING_TRACK_INFO);

                            String shoutcast = "";
                            // TrackInfo.empty() is compared by identity; that value, like null,
                            // means only the track's own title is shown.
                            if (info != null && info != TrackInfo.empty()) {
                                String eol = System.getProperty("line.separator");

                                if (info.getSongTitle().length() > 0) {
                                    // The song title goes under the track title with a blank line
                                    // between, for example "Station A" and "Song B" give "Station
                                    // A", an empty line, then "Song B".
                                    trackInfoTitle = track.title + eol + eol + info.getSongTitle();
                                } else {
                                    trackInfoTitle = track.title;
                                }

                                // Five lines separated by the platform line separator: online or
                                // offline state, current and unique listeners, peak, maximum and
                                // bitrate.
                                shoutcast = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = track.title;
                            }
                            trackInfoShoutcast = shoutcast;
                            // Artist, album and year are always empty for this screen, so those
                            // sections are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = track.description;
                            prepareTrackInfoDialog();

                            showingTrackInfo = true;
                            showDialog(Radio87345.DIALOG_TRACK_INFO);

                            // The label depends on whether the track's uri differs from
                            // lastBadHtml.
                            Analytics.logEvent("Radio",
                                    ANALYTICS_SHOW_ACTION,
                                    isNewBadHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                        }
                    });
        }
    }

    /**
     * False for a null url; otherwise true unless the url equals the last remembered one.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise checks that the
     * file at the cache service's path exists.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum accepted age
     * in milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent i = new Intent("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.action.LOAD", null, this, Radio87345_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87345_playlist.json");
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(i);
    }

    /**
     * The playlist is handed over through the manager's static slot before the save intent starts,
     * since the intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.action.SAVE", null, this, Radio87345_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87345_playlist.json");
        Radio87345_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Builds an empty playlist shell with this activity's fixed id, shuffle mode and repeat OFF,
     * hands it to the manager, and asks the manager to fill it from the four resource arrays and
     * save it afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87345_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio87345/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist p = expander.build();
        Radio87345_PlaylistManager.setCurrentPlaylist(p);

        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87345_track_files);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87345_track_titles);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87345_track_descriptions);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87345_track_types);
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87345_playlist.json");
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshSpinner();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use, otherwise hands the current playlist to the existing one,
     * then restores scroll. A pending play runs only when the service is stopped or paused on
     * another playlist, so an active session of this playlist is never restarted; pending flags
     * are cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87345));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !ourPlaylist)) {
                        // Auto-play pending
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !ourPlaylist)) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, phone
     * service for ringtones. Each failure shows a long toast; success hands the track, playlist
     * folder and sound type to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(Radio87345.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(Radio87345.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();
                        if (!hasPhoneService && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio87345.this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", track);
                            i.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(Radio87345.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else { // playlist == null
                Toast.makeText(Radio87345.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks the index current, takes the track from the adapter, and only continues when both
     * track and service exist. recyclerView must already be set by onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }

        if (track != null) {
            if (audioService != null) {
                // The service receives this playlist before the play intent so the track index
                // refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
                startService(i);

                // Clearing the view forces updateNowPlaying to rewrite the title for the new
                // track.
                trackTitleView = null;

                // When unbound, the same play intent is used to bind; the connection callback then
                // refreshes the display. When bound, the display is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Carries the service's playback position over to a newly loaded or expanded playlist. If the
     * service holds a playlist that matches neither the old local one nor the new one, nothing is
     * changed; a service with no playlist just receives the new one.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceOwned = audioService.getPlaylist();

            if (serviceOwned != null) {
                Playlist.prepare();

                // Index matching runs only when the service's playlist no longer matches the old
                // local one but is the same playlist as the new one.
                if (!serviceOwned.matches(playlist)) {
                    if (!serviceOwned.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to match the service's current track to the new playlist
                    int newIndex = serviceOwned.getCurrentIndex();
                    // If the service's stored index is -1 or points at a different item than the
                    // one playing, the playing item is looked up in the new playlist by item, then
                    // by uri. For example, if the playing track now sits at 5, index 5 is taken;
                    // -1 leaves the new playlist's index unchanged.
                    if (newIndex == -1 || !AudioItem.areSame(serviceOwned.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            newIndex = newPlaylist.indexOf(serviceCurrent);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new playlist takes the service's playback state so list rows show the right
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Plays the playlist's current index, or 0 without a playlist, after handing the
            // playlist to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", ANALYTICS_PLAY_ACTION, "Radio87345");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays our playlist it moves itself; otherwise only the local
                // current index moves and the list is redrawn.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, judged by getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // mode counts as OFF, so the first tap sets ONE_TRACK.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        Intent intent;

        // The item id is the playlist position set when the menu was built; -1 and unknown groups
        // are passed to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Setting pendingTrack before showDialog matters: onPrepareDialog reads it to
                // start the lookup.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_GROUP_RINGTONE:
                    // Write-settings access is checked first; storage permission is asked
                    // afterwards in setAudioWithPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsFor(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsFor(REQUEST_CODE_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_CODE_SET_ALARM, position);
                        } else {
                            requestWriteSettingsFor(REQUEST_CODE_SET_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_TRACK_SHARE:
                    // Builds a plain-text share intent for the selected track, falling back to the
                    // app name when the text is empty; failures toast an error.
                    if (shareAllowed) {
                        intent = null;

                        int msgId = 0;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String listeningTo = getListeningToText(track);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                msgId = R.string.error_could_not_get_selected_item;
                            }
                        } else { // playlist == null
                            msgId = R.string.error_no_playlist;
                        }

                        if (intent == null) {
                            if (msgId != 0) {
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_ALT: {
                    playTrack(position);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", ANALYTICS_PLAY_ACTION, "Radio87345");
                    break;
                }
                case CONTEXT_GROUP_PAUSE:
                    // Pause, stop and clear act only when the row is the current item of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null) {
                        boolean validSelection = false;
                        boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (ourPlaylist) {
                            validSelection = playlist.isCurrentIndex(position);
                        } else {
                            validSelection = false;
                        }
                        if (validSelection) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean validSelection = false;
                        boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (ourPlaylist) {
                            validSelection = playlist.isCurrentIndex(position);
                        } else {
                            validSelection = false;
                        }
                        if (validSelection) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_CLEAR:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        boolean validSelection = false;
                        boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (ourPlaylist) {
                            validSelection = playlist.isCurrentIndex(position);
                        } else {
                            validSelection = false;
                        }
                        if (validSelection) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // Stops playback and resets the track's progress in the cache.
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            // Unloaded track may still have cached audio
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL:
                    // Cancels a download only through a bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case CONTEXT_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Only downloadable, non-live tracks are cached: through the bound service
                        // directly, or by a DOWNLOAD intent with autoplay false.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(track.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next() keep the two
                            // PendingIntents from replacing each other.
                            int requestCode = RequestCodes.next();

                            Playlist curPlaylist = playlist;
                            String title = track.title;

                            // The play intent carries the position, player type, playlist id, the
                            // manager's action prefix, the title and a PendingIntent that reloads
                            // the playlist file, for the service to use once the download
                            // finishes.
                            Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);

                            if (curPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", curPlaylist.id);
                            }
                            String mgrPrefix = Radio87345_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", mgrPrefix);

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio87345_PlaylistManager.createLoadIntent(this, "Radio87345_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // The download request carries the play PendingIntent either through
                            // the bound service or inside a DOWNLOAD intent with autoplay true.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(track.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", ANALYTICS_PLAY_ACTION, "Radio87345");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CLEAR_CACHE_ITEM:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCacheFile(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", ANALYTICS_PLAY_ACTION, "Radio87345");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check in setAsSound.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_TRACK_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Order matters: controls are inflated before buttons are looked up, and the recycler and
     * layout manager exist before any playlist reaches refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87345_activity_title);

        boolean showingInfo = false;

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is replaced by the radio controls layout; NO_ID lets the inflated root keep
            // its own id.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // Restores dialog, lookup, title and menu state; a restored pendingTrack means a lookup
        // was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingInfo = true;
            }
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // Read only on a fresh start, so recreation after rotation does not play the track
            // again.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is not already loading: an expandable playlist is requested from the
        // manager, otherwise the playlist is built at once from the resource arrays and shown.
        if (!Radio87345_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87345_track_types, R.array.Radio87345_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeInMilliseconds = 0;
                // Maximum age is 0 while an info dialog is showing or pending, else 86400000 ms,
                // which is 24 hours.
                if (!showingTrackInfo && !showingInfo) {
                    maxAgeInMilliseconds = 86400000L;
                }
                loadPlaylist(maxAgeInMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio87345/radio_playlist_6";

                expander = expander.fromResources(Radio87345.this, R.array.Radio87345_track_files, R.array.Radio87345_track_titles, R.array.Radio87345_track_descriptions, R.array.Radio87345_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // The manager is already busy; only on a fresh start are the expandable and refresh
            // flags worked out, since recreation restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87345_track_types, R.array.Radio87345_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner again if an expand is still running.
            if (Radio87345_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make sure we're changing the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme-derived color.
        applyToolbarColor(-1);
    }

    /** Called when the activity is finally finished */
    @Override
    public void onDestroy() {
        // Stops any running lookup and drops the lookup track and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next lookup creates a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // The view is kept in a field so later fills and scroll saving reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the showing flag, which stops
                                        // further fills and scroll saving.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the info dialog from the trackInfo fields every time it is shown.
                updateTrackInfoViews();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the lookup for pendingTrack. Live streams use a stream info task unless
                // their uri equals lastBadHtml, in which case empty info is shown at once; assets
                // are opened from the assets folder; other tracks use a remote task.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    String path = track.uri;
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(path)) {
                            this.pendingTrack = track;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio87345_StreamInfoListener(this, track));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{path});
                        } else {
                            showTrackInfo(track, TrackInfo.empty());
                        }
                    } else {
                        this.pendingTrack = track;
                        Radio87345_MetadataCallback callback = new Radio87345_MetadataCallback(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, for example folder
                                // "radio" and file "a.mp3" give "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // An asset that cannot be opened clears the lookup and posts the
                                // fallback runnable.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio87345_TrackInfoFallback(this, track));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{path});
                        }
                    }
                } else { // track == null
                    // Without a track, an error runnable is posted and the failure logged.
                    if (handler != null) {
                        handler.post(new Radio87345_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", ANALYTICS_SHOW_ACTION, "Error (AudioItem null)");
                }
                break;

        }
    }

    /**
     * Share is forced onto the toolbar or removed; refresh is kept only when refreshNeeded, and a
     * spinner requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload gets the inflater and the menu with true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:
                // Share text is the service's track title unless it equals the no_track string,
                // followed by the track's url; without a service track the local current item is
                // used, and the app name is the last fallback.
                String shareText = "";

                AudioItem track = null;
                if (audioService != null && audioService.hasTrack()) {
                    String currentText = audioService.getTrackTitle();
                    if (currentText != null && currentText.length() > 0) {
                        if (!currentText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, currentText);
                        }
                    }

                    track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.hasUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += track.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);

                handled = true;
                break;

            case R.id.refresh:
                // Scroll is saved before the playlist is re-expanded so refreshAdapter can return
                // to the same row.
                saveScrollPosition();

                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                String eventType = "Radio";
                String locale = null;
                Analytics.logEvent(eventType, ANALYTICS_REFRESH_ACTION, "Radio87345");
                Analytics.logEvent(eventType, ANALYTICS_REFRESH_ACTION, locale);

                handled = true;
                break;

            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop asks the service to stop when one is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Shuffle items leave handled false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts, ignoring all of them unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) return;

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(stateName);
                switch (s) {
                    // Paused stops blinking; Playing, Preparing and Stopped start the blink timer
                    // and make the time visible.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();

                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new track title and resets progress to "0:00".
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time and blanks the title unless it
                        // already shows the no_track string.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn and a cache sync pass starts so row
                // states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when it exists and always rewrite the time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, a non-empty text becomes
                // blank unless statusText shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message.
                String errMsg = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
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
     * Handles the manager's results: loaded and expanded playlists replace the local one, a failed
     * load triggers an expand, and expand errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service holds no
                // playlist or the same one as the old local playlist.
                boolean ourPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio87345_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Loaded playlists get repeat OFF and the stored shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: sync with the service, show the list, then save the playlist file.
                    syncPlaylist(playlist);

                    refreshAdapter();

                    savePlaylistFile();

                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // A paused session of our playlist must not blink.
                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ourPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio87345_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager has no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on.
                String statusId = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);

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

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, for example title
     * "Song", artist "A", album "B" gives "Song (A, B)", then appends a space and the uri when the
     * track has one. Without a title only the uri is used; the result is wrapped in the
     * listening_to string.
     */
    private String getListeningToText(AudioItem track) {

        String listeningTo = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String artistAlbum = title + " (";

                    if (hasArtist) {
                        artistAlbum += artist;
                        if (hasAlbum) {
                            artistAlbum += ", " + album;
                        }
                        if (hasYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistAlbum += album;
                        if (hasYear) {
                            artistAlbum += ", " + year;
                        }
                    } else { // year only

                        artistAlbum += year;
                    }

                    artistAlbum += ")";

                    title = artistAlbum;
                }
                listeningTo += title;

                if (track.hasUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += track.uri;
                }
            } else {
                String path = track.uri;
                if (path != null && path.length() > 0) {
                    listeningTo += track.uri;
                }
            }
        }

        String title = getString(R.string.listening_to, listeningTo);
        return title;
    }

    /**
     * Expands the refresh action view when the item exists; otherwise records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears a waiting request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * After the write-settings screen, a parked request resumes through setAudioWithPermission,
     * which may still ask for storage permission; if access was not granted the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case SETTINGS_RINGTONE_WRITE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // An empty result array means the request was cancelled; only a grant sets the
                // sound for the parked index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The parked request is always cleared, whether granted, denied or unknown.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Background pass that reconciles the cache service's per-track states with the files present
     * and the player's state, returning Boolean true when any state changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio87345 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            boolean changed = false;

            // Nothing runs without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = isStorageMounted();
                boolean hasInternet = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean ourPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, current is AudioItem.empty() and ourPlaylist is false,
                    // so the player-status step at the end of the loop is skipped.
                    AudioItem current = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on every track so a cancelled pass stops early.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            boolean sameAsCurrent = track.isSameAs(current);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // Flagged entries stay flagged only with storage mounted and the file
                                    // present. Downloaded entries become flagged or are reset to
                                    // NONE by the same test.
                                    boolean cached = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With downloads allowed, a queued downloadable non-live track
                                // starts downloading.
                                if (hasInternet &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!ourPlaylist || !sameAsCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track of our playlist gets STREAMING, PLAYING or PAUSED
                            // from the player's state.
                            if (ourPlaylist && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean cached = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = storageMounted && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; the list is redrawn once
            // only when something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress before handing over to the base class.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound && !bindRequested)) {
            bindRequested = true;
            // The bind intent uses the START action with player type 3.
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter actionsToListenFor = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            actionsToListenFor.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio87345.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, actionsToListenFor);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter actionsToListenFor = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            actionsToListenFor.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio87345.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, actionsToListenFor);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter actionsToListenFor = new IntentFilter("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionsToListenFor.addAction("com.mivorio.dev396765.app375028.Radio87345.PlaylistManager.broadcast.ERROR");
            actionsToListenFor.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio87345.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, actionsToListenFor);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio87345_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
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

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress loop ends here; onStart's updateNowPlaying starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Dropping these views makes the next lookups and title refresh start over.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio87345_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeInMilliseconds);
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

}
