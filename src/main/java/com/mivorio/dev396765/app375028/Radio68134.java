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
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and long-press menus are built in
 * onCreateItemContextMenu, with the row position stored as each menu item's id.
 */
public class Radio68134 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Filled from AppInfo.getAppNameResId the first time onCreate sees -1, then passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
     * permission answer; -1 in both means nothing is pending. The permission paths set them before
     * asking, and each answer path resets them so an old request is not replayed later.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private int toolbarColor;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Last text shown in the title line, kept by setTrackTitle even when no view exists and saved
     * under StatusText so a recreated activity shows it again; the Stopped and NOW_PLAYING_TEXT
     * handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Single Toast reused by showToast, so repeated mode changes replace the message in place
     * instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Foreground tint for the player icons and texts, replaced in applyToolbarColor by the toolbar
     * theme's text color or by the swatch's contrasting color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True from cacheConnection's connect callback until onStop's unbind or a disconnect; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * At most one cache sync runs at a time: startCacheSync cancels this task before replacing it,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Whether the playlist comes from the playlist manager (loaded from its JSON file or expanded)
     * rather than built once from resource arrays; it decides the refresh action, the save in
     * onStop and the reload in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onCreate clears it,
     * and refreshPlaylistView and onServiceConnected clear it again after use.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; it
     * is played once by refreshPlaylistView or onServiceConnected, whichever finds both playlist
     * and service first, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance and every recreation share one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Service binding
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called for the player, so onStart does not issue a second bind
     * while the first connection is still on its way.
     */
    private boolean bindPending = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; each use checks
     * it for null because clicks and broadcasts can arrive before the connection exists.
     */
    private AudioService audioService;
    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * In-process broadcast hub made in onCreate; all three receivers register on it in onStart and
     * unregister in onStop, so they only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    // Controls
    private TextView titleView, currentTimeView;
    /**
     * Assigned only by the Stopped broadcast handler and cleared in onStop; the progress and
     * position code handles a null bar by updating only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    // Settings menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar keeps its share action, pinned as always shown with the share
     * icon, or has it removed in onCreateOptionsMenu.
     */
    private boolean optionsShareEnabled = true;
    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved with the instance state and reapplied after
     * layout; prepareTrackInfoDialog sets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the track-info dialog, built by showTrackInfo and kept in the saved state
     * so a recreated activity can show the dialog with the same content; a null or empty section
     * is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null only while a lookup runs, and saved as a
     * parcelable so a recreated activity knows a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared by finishTrackInfoLookup.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is open; its OK and cancel listeners reset it, and it gates
     * updateTrackMetadata and the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    // The stream address whose 7.html page last gave no metadata
    volatile String lastBadHtml;
    /**
     * Toolbar refresh item, non-null only when onCreateOptionsMenu kept it; its action view is
     * expanded while a refresh runs and collapsed afterwards.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a start request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh item once it is created; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action belongs in the menu; set true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Visibility the blink runnable applies next to the time text; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Made with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper; track-info results use it to reach the views.
     */
    private final Handler handler = new Handler();

    /**
     * Lowercases the activity type and appends _event, which gives radio_event.
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68134_activity_title);
    }

    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no default display is
     * returned.
     */
    private int rotation = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the player controls and the list, restores saved dialog and menu state, then decides
     * how the playlist is obtained; playback itself waits for the service binding made in onStart.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68134_activity_title);
        // The shared audio layout holds a stub for the controls, which this screen fills with
        // radio_controls; NO_ID as the inflated id lets the inflated root keep the id from its own
        // layout.
        final ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            View playerControlsView = playerControlsStub.inflate();
            if (playerControlsView == null) playerControlsStub.setVisibility(View.GONE);
        }
        // Each button is looked up only if not already set and gets this activity as click
        // listener; a layout without one of them just leaves that control out.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // Playlist init
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its adapter content, which lets the RecyclerView
        // skip a relayout of itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        // Becomes true when the saved state shows an open track-info dialog or an interrupted
        // lookup; onCreate then passes a zero age limit when loading the playlist.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle puts the saved text straight back into the title
            // view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after a recreation the auto-play request
        // has already been used.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // With the playlist manager idle the playlist is started here: an expandable list is
        // loaded from Radio68134_playlist.json with a one-day limit of 24 × 60 × 60 × 1000 =
        // 86,400,000 ms, and any other list is built at once from the resource arrays. If the
        // manager is still loading or expanding from before, its broadcast delivers the result
        // instead.
        if (!Radio68134_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68134_track_types, R.array.Radio68134_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // A zero age limit replaces the one-day figure when a track-info dialog or lookup
                // is being restored.
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Static playlist: same id, source, shuffle, repeat and owner values as
                // expandPlaylist, built from the files, titles, descriptions and types arrays and
                // shown right away.
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.id = "Radio68134/radio_playlist_22";
                Playlist.PlaylistExpander expander = e.fromResources(this, R.array.Radio68134_track_files, R.array.Radio68134_track_titles,
                        R.array.Radio68134_track_descriptions, R.array.Radio68134_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start with a busy manager these flags are computed here; after a
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68134_track_types, R.array.Radio68134_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the refresh indicator, or marks it pending until the
            // menu exists.
            boolean expanding = Radio68134_PlaylistManager.isExpanding(this);
            if (expanding) startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adParent = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdManager.loadBanner(this, adParent);
        // Remember the current device rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme straight away; onToolbarSwatchReady may
        // recolor them later with a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playlist state are written on every pause, so
        // restoreScrollPosition can return to the same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int contrastingTheme) {
        // -1 means the swatch gave no background, so the controls area keeps its color and only
        // the foreground is updated.
        if (backgroundColor != -1) {
            // Paint the background of the music controls area
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Colorize the text and icons
        applyToolbarColor(contrastingTheme);
    }

    /**
     * -1 selects the toolbar theme's text color, and if the theme attribute does not resolve (id
     * 0) the previous primaryColor stays. The secondary color starts as the primary and is refined
     * from the same theme when it resolves. The primary color goes with SRC_IN onto the play,
     * pause and stop icons, which keeps each icon's shape and replaces its color, and as text
     * color onto the title and time views.
     */
    private void applyToolbarColor(final int foregroundColorOrNone) {
        // Without an explicit color, take it from the toolbar theme
        if (foregroundColorOrNone == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = foregroundColorOrNone;
        }
        secondaryColor = primaryColor;
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
        }
        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
        }
        {
            ImageView imageView = (ImageView) findViewById(R.id.stop);
            if (imageView != null) {
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise leaves
     * progressPending true so onCreateOptionsMenu does it once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Collapses the item if it exists and clears progressPending in every case, so a later menu
     * rebuild does not restart the indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Asks Radio68134_PlaylistManager to load the saved JSON playlist within the given age limit;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver expands the list on NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.action.LOAD", null, Radio68134.this, Radio68134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68134_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reloads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adParent = ((LinearLayout) findViewById(R.id.contentAdLayout));
        AdManager.loadBanner(this, adParent);
    }

    /**
     * Places a freshly built playlist with this screen's id and modes in the manager's static
     * slot, then asks the manager to expand it from the four resource arrays and save it to the
     * JSON file afterwards. setCurrentPlaylist runs before startService so the playlist is in
     * place when the request is handled; the finished list arrives with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68134_PlaylistManager.class);
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.id = "Radio68134/radio_playlist_22";
        e.source = Playlist.PlaylistSource.AUTOMATIC;
        e.shuffleMode = getShuffleMode();
        e.repeatMode = Playlist.RepeatMode.OFF;
        e.ownerClassName = getClass().getName();
        Radio68134_PlaylistManager.setCurrentPlaylist(e.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68134_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68134_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68134_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68134_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68134_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * One private preference file holds the shuffle and repeat modes for this audio screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode saved under PLAYLIST_MODE, else the playlist's, else the service's, else
        // SEQUENTIAL.
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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
     * The refresh item is kept only when needRefreshAction is set; a refresh requested earlier is
     * replayed by calling startRefreshAnimation now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu; this adds items to the action bar, if present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * setSoundWithSettingsPermission. If the permission is now held and a type and position are
     * pending, the storage-permission step runs next; if not, the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingType, pendingPosition);
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the pending menu type that setSoundWithPermission passed, and it maps to
     * a sound type as 1 to 1, 2 to 2 and 3 to 4. For example, granting request 3 for row 5 calls
     * setSound(5, 4), the alarm. A denial or an empty result array sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // In any case, reset the pending type/position
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Dialog 2 is the track-info dialog built around trackInfoView and dialog 3 the indeterminate
     * progress shown while a lookup runs. Both are managed dialogs, so onPrepareDialog runs before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(
                        this)).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or by cancel clears
                                // showingTrackInfo, so it is no longer refreshed or saved as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the lookup and removes dialog 3 so a
                    // new instance is created next time; with no task running nothing happens.
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled from the stored fields each time it shows. Dialog 3 starts the lookup
     * for trackInfoItem, choosing the task by the item's kind, and each task reports through a
     * listener object that holds this activity.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                updateTrackMetadata();
                break;
            }
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams skip the page query when isNewBadHtml is false, that is when
                    // the uri is null or equals lastBadHtml, and show empty info at once.
                    if (item.type.isLiveStream()) {
                        // Only query the stream's 7.html page if it is not the one that last failed
                        boolean haveNew7Html = isNewBadHtml(item.uri);
                        if (!haveNew7Html) {
                            showTrackInfo(item, TrackInfo.empty());
                        } else {
                            trackInfoItem = item;
                            // The task is kept in infoTask so the progress dialog's cancel and
                            // onDestroy can stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio68134_StreamInfoListener(this, item));
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        break;
                    }
                    trackInfoItem = item;
                    Radio68134_MetadataCallback trackInfoLoader = new Radio68134_MetadataCallback(this, item);
                    // Asset tracks are read through an AssetFileDescriptor; any other track is
                    // looked up by its uri with RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoLoader);
                        infoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            // A null or empty playlist folder leaves the uri as the asset path;
                            // with folder radio and uri a.mp3 the path opened is radio/a.mp3.
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                // The path is relative to an assets folder
                                path = dir + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio68134_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoLoader);
                        infoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                } else {
                    // Dismiss the progress dialog
                    if (handler != null) {
                        handler.post(new Radio68134_TrackInfoError(this));
                    }
                    // Analytics
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * True only for a non-null address that differs from lastBadHtml; a null address and the
     * address that last failed both count as not new.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the handler so the view work
     * runs on the main thread after the current message. A TrackInfo other than TrackInfo.empty(),
     * compared by reference, gives a title with the song line added and a five-line status text;
     * otherwise the item title alone and an empty status text. Artist, album and year are set
     * empty on both paths, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        finishTrackInfoLookup();
        if (handler != null) {
            // Post an action that dismisses the progress dialog and shows the track info dialog
            Runnable r = new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // Example: item title Station with song Tune gives Station, two line
                        // separators, then Tune; an empty song title leaves just Station.
                        if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        else trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // Shoutcast *.html details
                        {
                            // Lines in order: online or offline from status (any non-zero value is
                            // online), current with unique listeners, peak, maximum and bitrate,
                            // joined by the platform line separator.
                            StringBuilder sb = new StringBuilder();
                            sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                            sb.append(crlf);
                            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                            sb.append(crlf);
                            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                            sb.append(crlf);
                            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                            sb.append(crlf);
                            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                            trackInfoShoutcast = sb.toString();
                        }
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    }
                    trackInfoDescription = item.description;
                    // The scroll starts at the top for each new result, and showingTrackInfo is
                    // set before showDialog so that onPrepareDialog's call to updateTrackMetadata
                    // fills the views.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    // Analytics
                    boolean haveNew7Html = isNewBadHtml(item.uri);
                    Analytics.logEvent("Radio", "Show Track Info", haveNew7Html ? "Valid 7.html" : "Invalid 7.html");
                }
            };
            handler.post(r);
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackMetadata() {
    // Does nothing unless the dialog is open and its view has been inflated. Each section's
    // heading, separator and text are shown together only for a non-empty value and set to GONE
    // otherwise, so an empty section takes no space; only the title falls back to a fixed no-title
    // string.
    if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        // Title
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            String title = trackInfoTitle;
            if (title == null || title.length() == 0) {
                title = getString(R.string.track_has_no_title);
            }
            textView.setText(title);
        }
        // Artist
        {
            View labelText = trackInfoView.findViewById(R.id.artist_heading);
            View separatorLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() != 0) {
                if (labelText != null) labelText.setVisibility(View.VISIBLE);
                if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelText != null) labelText.setVisibility(View.GONE);
                if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        // Album
        {
            View labelText = trackInfoView.findViewById(R.id.album_heading);
            View separatorLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() != 0) {
                if (labelText != null) labelText.setVisibility(View.VISIBLE);
                if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelText != null) labelText.setVisibility(View.GONE);
                if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        // Year
        {
            View labelText = trackInfoView.findViewById(R.id.year_heading);
            View separatorLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() != 0) {
                if (labelText != null) labelText.setVisibility(View.VISIBLE);
                if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelText != null) labelText.setVisibility(View.GONE);
                if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        // Shoutcast
        {
            View labelText = trackInfoView.findViewById(R.id.shoutcast_heading);
            View separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() != 0) {
                if (labelText != null) labelText.setVisibility(View.VISIBLE);
                if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelText != null) labelText.setVisibility(View.GONE);
                if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        // Description
        {
            View labelText = trackInfoView.findViewById(R.id.description_heading);
            View separatorLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() != 0) {
                if (labelText != null) labelText.setVisibility(View.VISIBLE);
                if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Set the scroll position
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted so it runs after the dialog lays out its content; ScrollView
                        // limits scrollTo to the content height, so an earlier call could stop
                        // short of the saved offset.
                        scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelText != null) labelText.setVisibility(View.GONE);
                if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }
    }

    /**
     * Marks the lookup finished; with trackInfoItem null, a later onSaveInstanceState no longer
     * records an interrupted lookup.
     */
    void finishTrackInfoLookup() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the scroll for a new result; a restored dialog keeps its saved offset because this
     * runs only from showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private TrackInfoLoader metadataTask;

    /**
     * Looks the time view up on first use; if the layout has none, the text is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Play hands this screen's playlist to the service and sends its play action with the
     * playlist's current index, or 0 without a playlist, and player type 3, then returns so no
     * other branch runs. With audioService null, play, pause and stop do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, Radio68134.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(intent);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68134");
                return;
            }
        }
        if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Radio68134.this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio68134.this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service when it plays this same playlist; otherwise only
            // the local cursor moves and the list is redrawn to mark the new current row.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Radio68134.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Radio68134.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode; any mode other than
            // SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap moves the playlist's mode on to the next one; OFF without a playlist.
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
            }
        }
    }

    /**
     * Items that fully handle themselves return true directly; the shuffle and repeat items fall
     * through to the last return, which reports true when a repeat mode was set and otherwise lets
     * the base class decide. Repeat items are ignored without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean update = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the refresh so the rebuilt list can scroll
                // back to it.
                saveListPosition();
                expandPlaylist();
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68134");
                Analytics.logEvent("Radio", "Refresh", null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    update = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    update = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    update = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio68134.this, audioService.getClass()));
                }
                return true;
            case R.id.share:
                // Build the text to share as the name of the track and its URL
                String title = "";
                // With a track in the service, the text is the listening_to wording of its
                // now-playing text (skipped when empty or the no-track text), then a space and the
                // item's uri when it has one. Without it, the playlist's current item is
                // described, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += playing.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = describeTrack(currentItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return update || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service once, with player type 3 on the bind intent, and the cache service
     * while it is unbound; BIND_AUTO_CREATE creates either service if it is not running. Each
     * receiver is registered only when its field is null, matching the unregister-and-null steps
     * in onStop, so none is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            // Bind to the audio service
            bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register an audio service receiver if we don't already have one
        if (audioReceiver == null) {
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
        // Register a ringtone receiver if we don't already have one
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register a playlist manager receiver if we don't already have one
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Kick off an update just in case we've missed an important broadcast
        updatePlaybackUi();
    }

    /**
     * Back from stopped, an expandable playlist follows the status the manager last recorded:
     * EXPANDED expands again, SAVED reloads with the one-day limit, and any other status leaves
     * the list as it is. Ads are refreshed only on this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio68134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers; unbinding
     * clears serviceBound and bindPending so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio68134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Remove any receivers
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
        // Release control references while the activity is not visible
        titleView = null;
        // The progress loop ends here; the service connection in onStart starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        seekBar = null;
        // Also clears progressPending, so the stopped screen does not restart the refresh
        // indicator when its menu is rebuilt.
        stopRefreshAnimation();
    }

    /**
     * Puts this playlist in the manager's static slot and asks it to save to
     * Radio68134_playlist.json; the slot is filled before startService so the playlist is there
     * when the request is handled. The PLAYLIST_SAVED broadcast that may follow is ignored by the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.action.SAVE", null, this, Radio68134_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68134_playlist.json");
        Radio68134_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels a running lookup and drops the item and service references; the service binding
     * itself was released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The keys written here are the ones onCreate reads back. The lookup item is stored only while
     * a lookup runs, and the scroll offset only when the dialog is open with its view, so
     * onCreate's default of 0 applies otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        {
            if (showingTrackInfo && trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);
        }
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the listIndex that saveListPosition wrote to this activity's private preferences and
     * scrolls straight to it; 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Cancels any running sync before starting one against the current playlist and services; the
     * old task sees isCancelled in its loops, and AsyncTask skips onPostExecute for a cancelled
     * task.
     */
    private void startCacheSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.radio = this;
        syncTask.execute();
    }

    /**
     * True when the service holds a playlist that isSameAs this screen's; most player handlers use
     * it to decide whether an event concerns this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Remembers the request, then checks the storage write permission. Without it, either shows
     * the rationale dialog, whose OK button requests the permission with the pending type as
     * request code, or requests it directly; the answer arrives in onRequestPermissionsResult.
     * With it, the menu type becomes a sound type (3 becomes 4) and the pending pair is cleared.
     */
    private void setSoundWithPermission(final int type, final int position) {
        // Writing to external storage is required to set ringtones/notifications/alarms
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                final String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK, request permission
                                ActivityCompat.requestPermissions(Radio68134.this, new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showChoiceDialog(msg, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type /*request code*/);
            }
            return;
        }
        switch (type) {
            case 1:
                setSound(position, 1);
                break;
            case 2:
                setSound(position, 2);
                break;
            case 3:
                setSound(position, 4);
                break;
        }
        // Reset the pending type/position
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Takes the sound type 1, 2 or 4, not the menu type. Checks run in order: storage mounted,
     * playlist present, index valid, not a live stream, and for a ringtone a phone; each failure
     * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setSound(final int position, final int type) {
        // If the storage is mounted, set the sound
        if (isStorageMounted()) {
            Playlist currentPlaylist = this.playlist;
            if (currentPlaylist != null) {
                // An out-of-range position gives a null item and the could-not-get-item toast.
                final AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream cannot be set as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        // Ringtones need a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Radio68134.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Report that this sound cannot be set because external storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, whichever exist, stores its name
     * under REPEAT_MODE with a synchronous commit, and toasts the message if one is given. The
     * playlist manager handlers set repeat back to OFF whenever a playlist is loaded or expanded.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on whatever playlist the service holds, even
     * another one, then stores its name under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Creates the toast once with empty text and reuses it; null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Refreshes the position once and reposts itself one second later only while the service
     * reports playing, so pausing or stopping ends the loop by itself. A position of -1 shows
     * 0:00. Without a seek bar the time view carries the repost.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Update the progress bar and then repost ourselves to be run again
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final long delayMillis = 1000;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final long delayMillis = 1000;
                        currentTimeView.postDelayed(progressUpdater, delayMillis);
                    }
                }
            }
        }
    };

    /**
     * Stores the text in statusText even when no title view exists, so the saved state still has
     * it.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible, which marks a paused player;
     * ticks do nothing while the time view has not been found.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the time text visible after stopping; does nothing until the time view has been
     * found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index when a playlist exists, all in one synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0)
            return;
        playTrack(position);
        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68134");
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. With both playlist and service present it honours a pending auto-play; the
     * condition reads as stopped, or paused on another playlist, because && binds tighter than ||,
     * so a paused track of this playlist is not restarted. An auto-play index is used once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68134);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final int position = autoPlayTrack;
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) playTrack(position);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) return;
                final int position = 0;
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) playTrack(position);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter, and only if one exists
     * sends the play action for that index. If the service is not bound, it binds with the same
     * intent; otherwise the UI updates at once. With audioService null nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio68134.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                startService(intent);
                // Let updatePlaybackUi look up the title again
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Each entry carries its action as group id and the row position as item id, which
     * onContextItemSelected reads back: 6 track info (only when the item exists), 1 ringtone (only
     * with a phone), 2 notification, 3 alarm and 4 share, each behind its switch. An invalid
     * position gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // Group 6: track info
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action. Sound groups 1 to 3 first
     * make sure of the system write-settings permission, then the storage one. Any handled group
     * returns true; unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            setSoundWithSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            setSoundWithSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            setSoundWithSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share the track
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads only items marked downloadable and not live; a bound cache
                        // service is called directly, otherwise a DOWNLOAD intent starts it with
                        // autoplay off.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Play the file once downloaded
                            int autoPlayRes = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent autoPlayServiceIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, Radio68134.this, AudioService.class);
                            autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                            autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio68134_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", trackTitle);
                            }
                            {
                                Intent loadIntent = Radio68134_PlaylistManager.createLoadIntent(this, "Radio68134_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.
                                        getService(Radio68134.this, RequestCodes.next(), loadIntent, 0);
                                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            }
                            PendingIntent autoPlayIntent = PendingIntent.getService(Radio68134.this, autoPlayRes, autoPlayServiceIntent, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio68134");
                            } else {
                                Toast.makeText(Radio68134.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68134");
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist) {
                            boolean hasItem = playlist.isCurrentIndex(position);
                            if (hasItem) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, Radio68134.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist) {
                            boolean hasItem = playlist.isCurrentIndex(position);
                            if (hasItem) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, Radio68134.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service when present,
                            // otherwise through a DELETE intent that starts it.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 18:
                    // Stop now and reset the progress
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // showDialog(3) brings up the progress dialog, and its onPrepareDialog
                            // starts the lookup for this item.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Does nothing unless the service plays this playlist. Writes the title only when titleView
     * was cleared, shows the position or 0:00 for -1, restarts the one-second progress loop while
     * playing (removing it first so only one loop runs), and sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                final String text = "0:00";
                setCurrentTime(text);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows and play hides only when playing this same playlist; every other case shows play
     * and hides pause. Buttons not found yet are looked up again.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enablePlaybackControls = false;
        if (playing) {
            enablePlaybackControls = isPlayingPlaylist();
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (enablePlaybackControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (enablePlaybackControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * services through it from a background thread.
         */
        Radio68134 radio;

        /**
         * Returns true when any cache entry was changed. With a player it also fixes play states:
         * QUEUED items are downloaded when the network allows, PLAYING or STREAMING entries that
         * are not the current item become STOPPED, and the current item takes STREAMING, PLAYING
         * or PAUSED from the player, or is left alone when stopped. Without a player only the
         * cached flags are reconciled. Loops stop once the task is cancelled.
         */
        @Override
        protected Object doInBackground(final Object[] unused) {
            final Playlist playlist = radio.playlist;
            boolean dataChanged = false;
            if (playlist != null && radio.cacheService != null) {
                // Cache files count only on mounted storage, and queued downloads start only when
                // NetworkState allows downloading.
                final boolean cacheAllowed = isStorageMounted();
                final boolean streamingAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    final boolean playingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    final AudioItem nowPlaying = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = radio.playlist.size();
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem audioItem = radio.playlist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // A cached flag stays only if storage is mounted and the file
                                // exists; otherwise it is cleared. Example: with storage
                                // unmounted, every flagged entry is cleared and the result is
                                // true.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && radio.hasCachedFile(cacheItem.fileName))) {
                                        radio.cacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                if (streamingAllowed && status == CacheItem.CacheState.QUEUED) {
                                    // An item that is waiting to be downloaded
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isNowPlaying)) {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // Is this the now-playing item?
                            if (playingPlaylist && isNowPlaying) {
                                CacheItem.CacheState status;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) status = CacheItem.CacheState.STREAMING;
                                    else status = CacheItem.CacheState.PLAYING;
                                } else if (radio.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else continue;
                                radio.cacheService.setItemStatus(uri, status);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    final int size = radio.playlist.size();
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        AudioItem audioItem = radio.playlist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && radio.hasCachedFile(cacheItem.fileName)) continue;
                                    radio.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (cacheAllowed && radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return dataChanged;
        }

        /**
         * Runs on the main thread and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file present at the path the
     * service gives for it.
     */
    private boolean hasCachedFile(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Below API 23 there is no separate permission to check, so the result is true; from 23 on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks through a choice dialog before opening the system screen that lets this app's package
     * modify settings; it is started with request code 50 so onActivityResult can continue with
     * the pending pair, and cancel or the negative button drop the pair.
     */
    private void setSoundWithSettingsPermission(final int type, final int position) {
        // Permission to modify system settings is required to set ringtones/notifications/alarms
        pendingType = type;
        pendingPosition = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User agreed, request permission
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage gives false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps sound types 1, 2 and 4 to their names; any other value, including the menu type 3,
     * throws, and setSound here is only called with 1, 2 or 4.
     */
    private String getSoundTypeName(final int type) {
        int res;
        switch (type) {
            case 1:
                res = R.string.ringtone;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * One click listener serves both buttons, so each caller's listener switches on which and
     * treats anything but BUTTON_POSITIVE as a refusal.
     */
    private void showChoiceDialog(final String msg, final DialogInterface.OnClickListener onClickListener,
                                  final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Builds the share text: the title, then the non-empty ones of artist, album and year in
     * parentheses joined by comma and space, then the uri when the item has a URL; with no title,
     * just the uri. Example: title Jazz, artist Ann, empty album and year 1999 give Jazz (Ann,
     * 1999), a space and the uri. The result is wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String text = "";
        // Describe the track by its title and details, or else by its address
        if (item != null) {
            String mountPointName = item.title;
            if (mountPointName != null && mountPointName.length() > 0) {
                text = mountPointName;
                String artistName = item.artist;
                String songTitle = item.album;
                String songDescription = item.year;
                boolean haveArtistName = artistName != null && artistName.length() > 0;
                boolean haveSongTitle = songTitle != null && songTitle.length() > 0;
                boolean haveSongDescription = songDescription != null && songDescription.length() > 0;
                if (haveArtistName || haveSongTitle || haveSongDescription) {
                    text += " (";
                    if (haveArtistName) {
                        text += artistName;
                        if (haveSongTitle) {
                            text += ", ";
                            text += songTitle;
                            if (haveSongDescription) {
                                text += ", ";
                                text += songDescription;
                            }
                        } else {
                            if (haveSongDescription) {
                                text += ", ";
                                text += songDescription;
                            }
                        }
                    } else {
                        if (haveSongTitle) {
                            text += songTitle;
                            if (haveSongDescription) {
                                text += ", ";
                                text += songDescription;
                            }
                        } else if (haveSongDescription) {
                            text += songDescription;
                        }
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. State texts must
     * match PlaybackState constant names, since valueOf throws on any other text or on null. After
     * each state change the list is redrawn and a cache sync started so the cache states follow
     * the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Paused blinks the time text; Preparing and Playing stop the blink, and
                    // Preparing also resets the time and progress before the new track starts.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a non-empty text arriving after a
                // stop is blanked unless the title already reads no-track.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null) {
                    boolean stopped = audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Counts a missing telephony service as present, and a phone type of NONE as absent.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist updated) {
        if (audioService != null && updated != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                // When the service's playlist already matches, only the playback state is copied.
                // Otherwise the update goes on only for the same playlist, carrying the current
                // index: the service playlist's index if it still points at the playing item, else
                // that item's position in updated, found by item and then by uri. Example: the
                // service is at index 3 but its item differs, the playing item sits at 5 in
                // updated, so 5 becomes current.
                if (!playing.matches(playlist)) {
                    if (!playing.isSameAs(updated)) {
                        return;
                    }
                    int index = playing.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = updated.indexOf(current);
                            if (index == -1) {
                                index = updated.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves updated's own current index as it was.
                    if (updated.isValidIndex(index)) {
                        updated.setCurrentIndex(index);
                    }
                }
                // Set the cached state of the playlist to the actual state of the player
                updated.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updated);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager leaves its result in the static current playlist and then broadcasts; both
     * result handlers adopt it, force repeat OFF, apply the current shuffle mode and pass it to
     * the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds this one, and in that case the service receives the new
                // list.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio68134_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved straight back; an expanded one is not saved here
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the saved playlist can't be loaded, expand the list instead
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio68134_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app375028.Radio68134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status text must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen, by stopping the indicator.
                    PlaylistStatus s = PlaylistStatus.valueOf(statusString);
                    switch (s) {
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
     * On connect the UI is synced first, then the playlists are reconciled: a non-empty service
     * playlist that isSameAs this one replaces the local object, so both share one instance and
     * its current index, while an empty or missing one receives this playlist. A different
     * non-empty playlist is left playing. A pending auto-play runs last, the explicit index before
     * track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Get the service object
            audioService = (AudioService) ((VersionedServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // Adopt the service's playlist if it is ours, otherwise give it ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only clears the flag; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared audio_cache.dat file, asks it to load the older
     * Radio68134_cache.dat, and starts a sync now that the cache service is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Get the service object
            cacheService = (AudioCacheService) ((VersionedServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // Set the name of the current cache database file
            cacheService.setCurrentCache("audio_cache.dat");
            String oldCacheFileName = "Radio68134_cache.dat";
            cacheService.requestLoad(oldCacheFileName);
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            metadataTask = null;
        }
    };
}
