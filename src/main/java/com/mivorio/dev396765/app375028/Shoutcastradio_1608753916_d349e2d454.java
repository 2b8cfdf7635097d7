/*
 * Drives a station list screen: it shows a Playlist in a RecyclerView, binds AudioService and
 * AudioCacheService in onStart and releases them in onStop. Play, pause, stop, next and previous
 * are sent to the audio service as startService intents. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by the playlist manager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback state flows back
 * through AudioServiceReceiver, which updates the title, time, seek bar and play/pause buttons. A
 * per-row context menu starts track info lookups, sound-setting permission flows, sharing and
 * cache downloads.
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
import android.graphics.Color;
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

import com.mivorio.dev396765.app375028.AudioService.PlaybackState;
import com.mivorio.dev396765.app375028.CacheItem.CacheState;
import com.mivorio.dev396765.app375028.Playlist.AdvanceReason;
import com.mivorio.dev396765.app375028.Playlist.PlaylistExpander;
import com.mivorio.dev396765.app375028.Playlist.PlaylistSource;
import com.mivorio.dev396765.app375028.Playlist.RepeatMode;
import com.mivorio.dev396765.app375028.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * listener; refreshPlaylistView passes this activity three times to the PlaylistAdapter
 * constructor.
 */
public class Shoutcastradio_1608753916_d349e2d454 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission prompt, one per sound kind;
     * onRequestPermissionsResult and requestStoragePermissionAndSet both map each one back to its
     * ringtone type.
     */
    private static final int STORAGE_PERMISSION_FOR_RINGTONE_SET = 1;
    private static final int STORAGE_PERMISSION_FOR_NOTIFICATION_SET = 2;
    private static final int STORAGE_PERMISSION_FOR_ALARM_SET = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission
     * and matched again in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Sound kinds sent to SetRingtoneService as the ringtone type extra; getSoundTypeName turns
     * each into a display name and throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; onRestoreInstanceState
     * only defers to the base class.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /**
     * Action label logged with each play request from a row, the play button or the
     * download-and-play menu entry.
     */
    private static final String sEventAction = "Play";
    /**
     * Cache index name selected on the cache service as soon as it connects, before the station's
     * own cache file is requested.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Playlist file that the playlist manager loads, saves and expands into; also used for the
     * reload intent wrapped into download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1608753916_d349e2d454_playlist.json";

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker ();

    /**
     * List shown in the RecyclerView. It is null until built from resources in onCreate or
     * delivered by the playlist manager, and onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and only nulled in onDestroy, so after onStop it
     * still refers to the last bound service. Most paths check it for null because it stays null
     * until the first bind connects.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; the download and delete menu entries fall back to
     * starting the cache service with intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created in onCreate; refreshPlaylistView attaches the PlaylistAdapter and the scroll helpers
     * read the layout manager's first visible row.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    /**
     * Each receiver is null while unregistered. onStart registers any that are null with the local
     * broadcast manager and onStop unregisters and nulls them, so each is registered at most once
     * per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Row to play automatically, taken from the "AutoPlayTrack" extra on a fresh launch only; -1
     * means none. Whichever of refreshPlaylistView and onServiceConnected first has both a
     * playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, row 0 is played once the playlist and service are both available; onCreate sets
     * it false.
     */
    private boolean autoPlayFirst = false;
    /**
     * Request code and row carried through the permission dialogs, the settings screen and the
     * permission callback; both are -1 whenever no sound request is in flight.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Switches for the context menu sound and share entries; onCreateItemContextMenu adds an entry
     * only when its switch is on, and onContextItemSelected checks it again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced onto the action bar with its own icon; when false the
     * item is removed from the menu.
     */
    private boolean shareOnActionBar = true;
    /**
     * Set when the activity retains state across a configuration change and cleared in each
     * onPause.
     */
    private boolean configChanging = false;
    /**
     * True from onServiceConnected until onStop or a disconnect; playTrack binds again when it is
     * false.
     */
    private boolean audioServiceBound = false;
    private boolean cacheBound = false;
    private boolean playlistExpandable = false;
    /**
     * Guards onStart against starting a second bind while one is pending. onStop clears it only
     * when the bind had connected, and playTrack sets it when it binds itself.
     */
    private boolean bindInProgress = false;
    /**
     * True while the track info result dialog is meant to be visible; the dialog's OK and cancel
     * handlers clear it, and it is saved so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo = false;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it.
     */
    private String statusText;
    private TrackInfoLoader trackInfoLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Track info text filled by showTrackInfo and drawn by refreshTrackInfoView; all of it is
     * saved and restored with the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the track info dialog; read from the live ScrollView on save, reset to 0
     * for each new result, and applied after layout in refreshTrackInfoView.
     */
    int trackInfoScrollY;
    /**
     * Lookup currently running for pendingItem; it is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose track info is being fetched. Setting it and calling showDialog(3) starts a lookup
     * in onPrepareDialog; it is saved as a parcelable so a recreated activity can start the lookup
     * again.
     */
    AudioItem pendingItem;
    /**
     * Uri compared against in isNewBadHtml; a live stream whose uri equals it skips the remote
     * lookup. Being volatile, a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Refresh menu item, null until the options menu is created or when the refresh entry is
     * removed; startRefreshAnimation defers while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
     * starts the animation, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set true whenever the playlist is found
     * to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused Toast, so each new message replaces the visible one instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and the title and time text, replaced in applyToolbarColor; the
     * initial value applies only if no color is ever computed.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Dark muted color from the toolbar palette, painted behind the music controls.
     */
    private int toolbarSwatch;
    /**
     * At most one cache sync runs; startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Resource id of the app name, used for the fallback share text; -1 means not yet resolved.
     */
    int stationId = -1;

    /**
     * Builds the screen, restores the saved dialog and playlist flags, then picks the playlist
     * source. If the playlist manager is idle, an expandable playlist is requested from it with a
     * maximum age, otherwise the playlist is built at once from the resource arrays. If the
     * manager is still busy, only the refresh flags and animation are set up and the result
     * arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance (this);

        // Set the toolbar title
        setToolbarTitle (R.string.Shoutcastradio_1608753916_d349e2d454_activity_title);

        // The control bar is swapped in from a stub; the null checks below cover a layout with no
        // stub as well.
        ViewStub controls = (ViewStub) findViewById (R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource (R.layout.radio_controls);
            // With NO_ID the stub does not overwrite the inflated root's id, so the root keeps the
            // id given in radio_controls.
            controls.setInflatedId (View.NO_ID);
            View view = controls.inflate ();
            if (view == null) {
                controls.setVisibility (View.GONE);
            }
        }

        // Any button may be absent from the inflated layout, so each listener is attached only
        // when found; updatePlayPauseButtons looks the play and pause buttons up again if they are
        // null.
        playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener (this);
        }

        pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener (this);
        }

        stopButton = (ImageButton) findViewById (R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener (this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip full relayouts when
        // the adapter changes.
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);
        // Resolved only once, since the field starts at -1.
        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId (this);
        }

        // True when a track info dialog was showing or a lookup was in flight; in either case the
        // playlist load below asks for a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean (INSTANCE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString (INSTANCE_LAST_BAD_7HTML);
            // A non-null item means a lookup was running when the state was saved; onPrepareDialog
            // for dialog 3 reads it again when that dialog is reshown.
            pendingItem = savedInstanceState.getParcelable (INSTANCE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString (INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString (INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString (INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString (INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString (INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString (INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt (INSTANCE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString (INSTANCE_STATUS_TEXT);
            // Puts the saved status back into the title view at once, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean (INSTANCE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean (INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean (INSTANCE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent ();
        if (intent != null) {
            // Read only when there is no saved state, so recreating after a rotation does not play
            // the requested row a second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra ("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra ("fromNotification", false);
        }
        autoPlayFirst = false;

        // Skips starting another load or expand while the playlist manager is still busy, as when
        // this activity is recreated during a refresh.
        if (!Shoutcastradio_1608753916_d349e2d454_PlaylistManager.isLoadingOrExpanding (this)) {
            // Check whether the playlist can be expanded
            int audioResourceId = R.array.Shoutcastradio_1608753916_d349e2d454_track_files;
            int trackTypesId = R.array.Shoutcastradio_1608753916_d349e2d454_track_types;
            // Expandability is decided from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable (this, trackTypesId, audioResourceId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Request a status check, if more than a day old it will get refreshed
                long newPlaylistTime = 24 * 60 * 60 * 1000;
                // Example: with nothing to restore the load accepts a file up to 86,400,000 ms
                // old; restoring a dialog or lookup passes 0.
                if (showingTrackInfo || restoringTrackInfo) {
                    newPlaylistTime = 0;
                }
                loadPlaylist (newPlaylistTime);
            } else {
                // Build the playlist from the embedded track resources
                PlaylistExpander expander = new PlaylistExpander (this);
                // Same expander id that expandPlaylist uses.
                expander.id = "Shoutcastradio_1608753916_d349e2d454/radio_playlist_45";
                PlaylistExpander filledExpander = expander.fromResources (this, audioResourceId,
                        R.array.Shoutcastradio_1608753916_d349e2d454_track_titles,
                        R.array.Shoutcastradio_1608753916_d349e2d454_track_descriptions,
                        trackTypesId);
                filledExpander.source = PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode ();
                filledExpander.repeatMode = RepeatMode.OFF;
                filledExpander.ownerClassName = getClass ().getName ();
                // Built synchronously, so the rows appear without waiting for the playlist
                // manager; refreshPlaylistView then attaches it and may start auto-play.
                playlist = filledExpander.build ();
                refreshPlaylistView ();
            }
        } else {
            // On a fresh launch the expandable and refresh flags still need computing; on
            // recreation they were restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable (this, R.array.Shoutcastradio_1608753916_d349e2d454_track_types,
                        R.array.Shoutcastradio_1608753916_d349e2d454_track_files);
                needRefreshAction = playlistExpandable;
            }
            // When the refresh item does not exist yet, this only records startProgressWhenReady,
            // and onCreateOptionsMenu starts the animation later.
            if (Shoutcastradio_1608753916_d349e2d454_PlaylistManager.isExpanding (this)) {
                startRefreshAnimation ();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        // Rotation is read from the default display, when there is one.
        Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
        if (display != null) {
            lastRotation = display.getRotation ();
        }

        // Color.WHITE makes applyToolbarColor take the toolbar theme's text color until the
        // palette callback supplies a real swatch.
        applyToolbarColor (Color.WHITE);
    }

    /**
     * Managed dialogs: id 2 is the track info result and id 3 the indeterminate progress shown
     * while info is fetched. The framework calls this once per id until removeDialog, and
     * onPrepareDialog each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from (this);
                // Kept in a field so refreshTrackInfoView and onSaveInstanceState can reach the
                // text views and the ScrollView inside it.
                trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder (this)
                        .setTitle (R.string.track_info_dialog_title)
                        .setView (trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick (DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener (new DialogInterface.OnCancelListener () {
                            @Override
                            public void onCancel (DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create ();
                break;
            case 3:
                // Cancelling this dialog cancels the running lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog (id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call. For dialog 2 it redraws the stored track info; for dialog 3
     * it starts the lookup that matches pendingItem: a stream info task for live streams, an asset
     * task for files in the app's assets and a remote task otherwise. Each task reports through a
     * callback object built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);
        switch (id) {
            case 2:
                refreshTrackInfoView ();
                break;
            case 3: {
                // Gets track info for the selected item
                final AudioItem fItem = pendingItem;
                if (fItem != null) {
                    if (fItem.type.isLiveStream ()) {
                        // A live stream whose uri equals lastBadHtml skips the network request and
                        // shows the title-only dialog at once.
                        if (isNewBadHtml (fItem.uri)) {
                            // Kept set while the task runs so onSaveInstanceState can store it.
                            pendingItem = fItem;
                            StreamInfoTask streamTI = new StreamInfoTask (new Shoutcastradio_1608753916_d349e2d454_StreamInfoListener (this, fItem));
                            trackInfoTask = streamTI;
                            streamTI.execute(fItem.uri);
                        } else {
                            // TrackInfo.empty() is the value showTrackInfo checks by identity to
                            // choose the title-only layout.
                            showTrackInfo (fItem, TrackInfo.empty ());
                        }
                    } else {
                        pendingItem = fItem;
                        Shoutcastradio_1608753916_d349e2d454_MetadataCallback callback = new Shoutcastradio_1608753916_d349e2d454_MetadataCallback (this, fItem);
                        if (fItem.isAsset ()) {
                            AssetInfoTask assetTI = new AssetInfoTask (callback);
                            trackInfoTask = assetTI;
                            try {
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
                                // folder leaves the uri unchanged.
                                String trackUri = fItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals (folder)) {
                                    trackUri = folder + "/" + trackUri;
                                }
                                AssetFileDescriptor afd = getAssets ().openFd (trackUri);
                                assetTI.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // fallback runnable is posted instead of leaving the progress
                                // dialog waiting.
                                e.printStackTrace ();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post (new Shoutcastradio_1608753916_d349e2d454_TrackInfoFallback (this, fItem));
                                }
                            }
                        } else {
                            // Any non-live item that is not an asset is looked up remotely by its
                            // uri.
                            RemoteTrackInfoTask remoteTI = new RemoteTrackInfoTask (callback);
                            trackInfoTask = remoteTI;
                            remoteTI.execute (fItem.uri);
                        }
                    }
                } else {
                    // Dialog 3 shown with no pending item posts an error runnable and logs the
                    // case.
                    if (handler != null) {
                        handler.post (new Shoutcastradio_1608753916_d349e2d454_TrackInfoError (this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Reads the player type preference, binds the audio and cache services, registers the three
     * local receivers and refreshes the now-playing controls. After a restart audioService still
     * holds the earlier reference, since only onDestroy clears it, so updateNowPlayingUi can
     * redraw before the new bind connects.
     */
    @Override
    public void onStart () {
        super.onStart ();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind services
        if (!audioServiceBound && !bindInProgress) {
            // The bind intent carries the START action and player type 3.
            bindInProgress = true;
            Intent intent = new Intent ("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true in the cache connection's onServiceConnected and false in onStop.
        if (!cacheBound)
            bindService (new Intent (this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // State, now-playing text, position, track change and error broadcasts all go to one
        // receiver, which ignores them unless the service is on this activity's playlist.
        if (audioServiceReceiver == null) {
            // Create the receivers
            IntentFilter filter = new IntentFilter ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction ("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory (android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver (audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory (android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver ();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver (setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.ERROR");
            filter.addCategory (android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver (playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi ();
    }

    /**
     * Palette callback: -1 means no dark muted color, so the controls keep their background. The
     * light muted color always goes to applyToolbarColor, where Color.WHITE means fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady (int darkMutedColor, int lightMutedColor) {
        if (darkMutedColor != -1) {
            toolbarSwatch = darkMutedColor;
            LinearLayout controls = (LinearLayout) findViewById (R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(lightMutedColor);
    }

    @Override
    public void onResume () {
        super.onResume ();
    }

    /**
     * Finishes a sound request after the system permission prompt. Each storage request code maps
     * to its ringtone type and uses the row stored in pendingRingtoneIndex; afterwards both
     * pending fields are reset whatever the request code or answer.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_RINGTONE_SET:
                // An empty result array means the prompt was interrupted, which is handled like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The necessary permission was granted
                    setRingtone (pendingRingtoneIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_FOR_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingRingtoneIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_FOR_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingRingtoneIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Stores the lookup item, the dialog flag, all track info text, the refresh flags and the
     * status text. The scroll position is read from the live ScrollView only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        if (pendingItem != null) {
            outState.putParcelable (INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString (INSTANCE_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean (INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY ();
                outState.putInt (INSTANCE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString (INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString (INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString (INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString (INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString (INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString (INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean (INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean (INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean (INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString (INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

    /**
     * Called while the activity is torn down for a configuration change; the flag is reset in the
     * next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance ();
    }

    @Override
    protected boolean isParentReachable () {
        return materialChecker.isReachable (this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString (R.string.Shoutcastradio_1608753916_d349e2d454_activity_title);
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray () {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected void setContentView () {
        setContentView (R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    /**
     * Inflates the radio menu, then places or removes the share item and keeps or removes refresh.
     * Keeping refresh stores the item so startRefreshAnimation can expand it, and a request made
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.radio_list_options_menu, menu);

        if (shareOnActionBar) {
            // Show the share item on the action bar
            MenuItem shareMenuItem = menu.findItem (R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation ();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

        // Finishes through the base class's three-argument variant with this inflater.
        return super.onCreateOptionsMenu (inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Picks the tint for the controls. Color.WHITE means use the toolbar theme's text color; any
     * other value is used directly. If the theme attribute resolves to 0, primaryColor keeps its
     * previous value. The accent is the theme's secondary color for that primary, or the primary
     * itself when there is no theme.
     */
    private void applyToolbarColor (int swatchLightMutedColor) {
        // Compute a color for the indicators that is visible on the toolbar color
        if (swatchLightMutedColor == Color.WHITE) {
            int theme = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchLightMutedColor = ThemeUtils.getTextColor (ThemeUtils.getThemedContext (this, theme));
                primaryColor = swatchLightMutedColor;
            }
        } else {
            primaryColor = swatchLightMutedColor;
        }

        // Derive the accent color from the toolbar theme
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveAttr (this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor (ThemeUtils.getThemedContext (this, theme), primaryColor);
        }

        // SRC_IN keeps each icon's shape and alpha but paints it in the chosen color; the play,
        // pause and stop icons and the title and time text all share primaryColor.
        ImageView imageView = (ImageView) findViewById (R.id.play);
        if (imageView != null) {
            imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById (R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById (R.id.track_title);
        if (textView != null) {
            textView.setTextColor (primaryColor);
        }
        textView = (TextView) findViewById (R.id.time_current);
        if (textView != null) {
            textView.setTextColor (primaryColor);
        }
        imageView = (ImageView) findViewById (R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the options menu. The shuffle entries change the mode but return false so the base
     * class also sees them; repeat entries are handled only when a playlist exists. Stop sends the
     * service's stop action, refresh saves the scroll position and starts an expand, and share
     * sends a plain-text intent describing what is playing.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = true;

        switch (item.getItemId ()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode (ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode (ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Without a playlist these fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode (RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode (RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode (RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (intent);
                }
                break;
            // The scroll position is saved first because the expanded playlist is attached later
            // through refreshPlaylistView, which restores it.
            case R.id.refresh:
                saveScrollPosition ();
                expandPlaylist ();
                getAnalyticsEventName ();
                getActivityTitleForAnalytics ();
                Analytics.logEvent ("Radio", "Refresh", "Shoutcastradio_1608753916_d349e2d454");
                Analytics.logEvent ("Radio", "Refresh", null);
                break;
            case R.id.share:
                String whatsPlayingText = "";
                String title = "";
                // The service's now-playing text wins unless it is empty or the no_track
                // placeholder, and the current item's uri is appended when it has one. Example:
                // text "Song" with a uri gives the listening_to text for "Song", then a space and
                // the uri.
                if (audioService != null && audioService.hasTrack ()) {
                    title = audioService.getNowPlayingText ();
                    if (title != null && title.length () > 0 && !title.equals (getString (R.string.no_track))) {
                        whatsPlayingText = getString (R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem ();
                    if (currentItem != null && currentItem.hasUrl ()) {
                        if (whatsPlayingText.length () > 0) {
                            whatsPlayingText += " ";
                        }
                        whatsPlayingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a track in the service, the playlist's current row is described by
                    // formatNowPlaying; -1 means there is no current row.
                    int trackIndex = playlist.getCurrentIndex ();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem ();
                        whatsPlayingText = formatNowPlaying (currentItem);
                    }
                }

                // Nothing found falls back to the listening_to text with the app name for
                // stationId.
                if (whatsPlayingText.length () == 0) {
                    whatsPlayingText = getString (R.string.listening_to, AppInfo.getAppName (this, stationId));
                }
                Intent shareIntent = new Intent (Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                shareIntent.putExtra (Intent.EXTRA_TEXT, whatsPlayingText);
                startActivity (shareIntent);
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected (item);
    }

    /**
     * Builds a share line from an item: the title, then any of artist, album and year in
     * parentheses joined by commas, then the uri if the item has one, all wrapped in the
     * listening_to string. Example: title "Jazz", no artist, album "Live", year "1999" gives "Jazz
     * (Live, 1999)". An item without a title uses its uri alone, and a null item wraps an empty
     * string.
     */
    private String formatNowPlaying (AudioItem audioItem) {
        String formattedTitle = "";
        if (audioItem != null) {
            String stationOrTrackTitle = audioItem.title;
            if (stationOrTrackTitle != null && stationOrTrackTitle.length () > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                // The local named genre holds the item's year field.
                String genre = audioItem.year;
                boolean hasArtist = artist != null && artist.length () > 0;
                boolean hasAlbum = album != null && album.length () > 0;
                boolean hasGenre = genre != null && genre.length () > 0;
                if (hasArtist || hasAlbum || hasGenre) {
                    formattedTitle = stationOrTrackTitle + " (";
                    if (hasArtist) {
                        formattedTitle += artist;
                        if (hasAlbum) {
                            formattedTitle += ", " + album;
                        }
                        if (hasGenre) {
                            formattedTitle += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        formattedTitle += album;
                        if (hasGenre) {
                            formattedTitle += ", " + genre;
                        }
                    } else if (hasGenre) {
                        formattedTitle += genre;
                    }
                    formattedTitle += ")";
                } else {
                    formattedTitle = stationOrTrackTitle;
                }
                if (audioItem.hasUrl ()) {
                    if (formattedTitle.length () > 0) {
                        formattedTitle += " ";
                    }
                    formattedTitle += audioItem.uri;
                }
            } else {
                String trackRef = audioItem.uri;
                if (trackRef != null && trackRef.length () > 0) {
                    formattedTitle = audioItem.uri;
                }
            }
        }
        return getString (R.string.listening_to, formattedTitle);
    }

    /**
     * Context menu actions. The item id is the row index and the group id selects the action; rows
     * built by onCreateItemContextMenu use groups 1 to 4 and 6. Handled groups return true, while
     * unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int index = item.getItemId ();
        if (index != -1) {
            switch (item.getGroupId ()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings
                // grant is checked first; without it the user is sent to the settings screen and
                // onActivityResult later continues into the storage permission step.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings ()) {
                            requestStoragePermissionAndSet (STORAGE_PERMISSION_FOR_RINGTONE_SET, index);
                        } else {
                            requestWriteSettingsPermission (STORAGE_PERMISSION_FOR_RINGTONE_SET, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings ()) {
                            requestStoragePermissionAndSet (STORAGE_PERMISSION_FOR_NOTIFICATION_SET, index);
                        } else {
                            requestWriteSettingsPermission (STORAGE_PERMISSION_FOR_NOTIFICATION_SET, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings ()) {
                            requestStoragePermissionAndSet (STORAGE_PERMISSION_FOR_ALARM_SET, index);
                        } else {
                            requestWriteSettingsPermission (STORAGE_PERMISSION_FOR_ALARM_SET, index);
                        }
                    }
                    break;
                // Sharing a row uses formatNowPlaying for that row; a missing row or playlist
                // shows an error toast instead of an intent.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem (index);
                            if (audioItem != null) {
                                String shareTitle = formatNowPlaying (audioItem);
                                if (shareTitle.length () == 0) {
                                    shareTitle = getString (R.string.listening_to, AppInfo.getAppName (this, stationId));
                                }
                                shareIntent = new Intent (Intent.ACTION_SEND);
                                shareIntent.setType ("text/plain");
                                shareIntent.putExtra (Intent.EXTRA_TEXT, shareTitle);
                            } else {
                                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                            }
                        } else {
                            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                        }
                        if (shareIntent != null) {
                            startActivity (shareIntent);
                        }
                    }
                    break;
                // Storing the item before showDialog(3) is what lets onPrepareDialog pick it up
                // and start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog (3);
                        }
                    }
                    break;
                // Cache menu
                case 11:
                    // Download then play, only for downloadable items that are not live streams. A
                    // PendingIntent for the service's PLAY action carries the row, player type,
                    // playlist id, manager prefix, optional title and a nested PendingIntent that
                    // reloads the playlist file; it goes to the bound cache service with the
                    // download request, or as the autoplay extra of a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ()) {
                            // With flags 0, getService returns any existing matching PendingIntent
                            // with its old extras; giving each of the two PendingIntents its own
                            // code from RequestCodes.next() keeps the new extras from being lost
                            // to an earlier match.
                            int requestCode = RequestCodes.next ();
                            Playlist currentPlaylist = playlist;
                            String sTrackTitle = audioItem.title;
                            Intent playIntent = new Intent ("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra ("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
                            playIntent.putExtra ("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra ("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra ("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1608753916_d349e2d454_PlaylistManager.getActionPrefix ());
                            if (sTrackTitle != null && !sTrackTitle.isEmpty ()) {
                                playIntent.putExtra ("com.mivorio.dev396765.app375028.extra.TITLE", sTrackTitle);
                            }
                            Intent loadIntent = Shoutcastradio_1608753916_d349e2d454_PlaylistManager.createLoadIntent (this, PLAYLIST_FILENAME);
                            playIntent.putExtra ("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService (this, RequestCodes.next (), loadIntent, 0));
                            PendingIntent playTrackIntent = PendingIntent.getService (this, requestCode, playIntent, 0);
                            if (playTrackIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload (audioItem.uri, false, true, playTrackIntent);
                                } else {
                                    Intent downloadIntent = new Intent ("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                                    downloadIntent.putExtra ("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra ("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra ("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playTrackIntent);
                                    startService (downloadIntent);
                                }
                                getAnalyticsEventName ();
                                getActivityTitleForAnalytics ();
                                Analytics.logEvent ("Radio", sEventAction, "Shoutcastradio_1608753916_d349e2d454");
                            } else {
                                Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
                            }
                        }
                    }
                    break;
                // Download only, with the same item checks as download-and-play but no autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (index);
                        if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ()) {
                            String fromURI = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile (fromURI);
                            } else {
                                Intent downloadIntent = new Intent ("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                                downloadIntent.putExtra ("com.mivorio.dev396765.app375028.extra.FROM_URI", fromURI);
                                downloadIntent.putExtra ("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                startService (downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; no intent is sent when it is null.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload (audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row through playTrack and log a play event.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName ();
                    getActivityTitleForAnalytics ();
                    Analytics.logEvent ("Radio", sEventAction, "Shoutcastradio_1608753916_d349e2d454");
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so these entries cannot touch another playlist's playback.
                // Auto-start is turned off before the action is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (index)) {
                            // Pause
                            audioService.playerType = 3;
                            audioService.setAutoStart (false);
                            Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
                            startService (intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (index)) {
                            // Stop
                            audioService.playerType = 3;
                            audioService.setAutoStart (false);
                            Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                            startService (intent);
                        }
                    }
                    break;
                // Resets the row's saved progress to 0. If the row is the one the service is on,
                // playback is stopped first. The list is redrawn when that branch ran or a
                // progress value was written.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean cacheChanged = false;
                        if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (index)) {
                            // Reset the saved progress
                            audioService.playerType = 3;
                            audioService.setAutoStart (false);
                            audioService.stopPlayback ();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress (playlist.getUri (index), 0);
                            }
                            cacheChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress (playlist.getUri (index), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged ();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound cache service or with a
                // DELETE intent to it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (index);
                        if (audioItem != null) {
                            String fromURI = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile (fromURI);
                            } else {
                                Intent downloadIntent = new Intent ("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                                downloadIntent.putExtra ("com.mivorio.dev396765.app375028.extra.FROM_URI", fromURI);
                                startService (downloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected (item);
            }
            return true;
        }
        return super.onContextItemSelected (item);
    }

    /**
     * Storage step for setting a sound. It stores the request code and row, then either prompts
     * for external storage write access, with an explanation dialog first when the system asks for
     * one, or, if already granted, sets the sound at once and clears the pending fields.
     */
    private void requestStoragePermissionAndSet (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = trackIndex;
        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request first, then ask for the permission
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pending request code, which
                                // onRequestPermissionsResult maps back to the ringtone type.
                                ActivityCompat.requestPermissions(Shoutcastradio_1608753916_d349e2d454.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                // No explanation needed. Request the permission.
                ActivityCompat.requestPermissions (this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case STORAGE_PERMISSION_FOR_RINGTONE_SET:
                    setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_FOR_NOTIFICATION_SET:
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_FOR_ALARM_SET:
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so nothing stays pending.
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Stores the request and explains why system settings must be changed. OK opens the system
     * write-settings screen for this package with WRITE_SETTINGS_PERMISSION; the negative button
     * or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission (int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneIndex = trackIndex;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog (String permissionRequest, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        Dialog alert = new AlertDialog.Builder (this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create ();
        alert.show ();
    }

    /**
     * Reloads the banner when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad ();
        AdManager.loadBanner (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }

    /**
     * Only expandable playlists are revisited on restart. The manager's stored status decides:
     * EXPANDED starts a new expand, SAVED reloads the file if it is under a day old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart ();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1608753916_d349e2d454_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long newPlaylistTime = 24 * 60 * 60 * 1000;
                loadPlaylist (newPlaylistTime);
            }
        }
    }

    /**
     * Saves the list position and playback info whenever the activity leaves the foreground.
     */
    @Override
    public void onPause () {
        super.onPause ();
        saveScrollPosition ();
        configChanging = false;
    }

    /**
     * Cancels a running lookup and drops the item. When the activity is being recreated,
     * onSaveInstanceState has already stored the item, so the new instance repeats the lookup.
     */
    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy ();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * receivers, ends the time loop, forgets cached views and stops the refresh animation.
     */
    @Override
    public void onStop () {
        super.onStop ();

        if (playlistExpandable && !Shoutcastradio_1608753916_d349e2d454_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService (audioServiceConnection);
            audioServiceBound = false;
            bindInProgress = false;
        }
        if (cacheBound) {
            unbindService (cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress loop ends here; onStart's updateNowPlayingUi starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(timeUpdater);
        // Dropping the cached title view makes updateNowPlayingUi push the service's now-playing
        // text again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a refresh pending at stop is not animated on the
        // next menu creation.
        stopRefreshAnimation ();
    }

    /**
     * Routes control taps. Play gives the service this playlist and asks it to play the playlist's
     * current row, or row 0 without a playlist. Previous and next go to the service when it is on
     * this playlist; otherwise they only move the local cursor and redraw. The shuffle and repeat
     * indicators cycle their modes with a toast.
     */
    @Override
    public void onClick (View v) {
        int id;

        if (v == null) {
            return;
        }

        id = v.getId ();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
                // A current index of -1 is passed on unchanged.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra ("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                intent.putExtra ("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService (intent);
                getAnalyticsEventName ();
                getActivityTitleForAnalytics ();
                Analytics.logEvent ("Radio", sEventAction, "Shoutcastradio_1608753916_d349e2d454");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
                startService (intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                startService (intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist ()) {
                Intent intent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
                startService (intent);
            } else if (playlist != null) {
                playlist.previous ();
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            } else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist ()) {
                Intent intent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
                startService (intent);
            } else if (playlist != null) {
                playlist.next (AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            } else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle follows the stored mode from getShuffleMode rather than the playlist's
            // field alone.
            if (getShuffleMode () == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode (ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode (ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF.
            RepeatMode repeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Continues a sound request after the write-settings screen. The result code is not read and
     * the grant is checked directly; if granted with a request pending, the storage step runs
     * next, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings ()) {
                    // Permission granted, set the sound
                    if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                        requestStoragePermissionAndSet (pendingRequestCode, pendingRingtoneIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneIndex = -1;
                }
                break;
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * Reflects the audio service's broadcasts in the controls; every broadcast is dropped unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction ();

            // This is the common receiver for all audio players, if this is
            // not the current player then we ignore it
            if (!isPlayingPlaylist ()) {
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals (action)) {
                String stateValue = intent.getStringExtra ("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or any other name.
                switch (PlaybackState.valueOf (stateValue)) {
                    // Preparing shows the pause button, stops the blink and resets the seek bar
                    // and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText ());
                        }
                        updatePlayPauseButtons (true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons (false);
                        if (blinkTask != null) {
                            blinkTask.start ();
                        }
                        break;
                    // Playing refreshes the now-playing UI, which restarts the one-second time
                    // loop, and forces the time text visible after the blink.
                    case Playing:
                        updateNowPlayingUi ();
                        updatePlayPauseButtons (true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        break;
                    // Stopped resets the position, shows play and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById (R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons (false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop ();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows and reconciles cache states with the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
                startCacheSync ();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals (action)) {
                // SEEK_POSITION defaults to 0; the seek bar is updated only when one has been
                // found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra ("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (seekPosition);
                    setCurrentTimeText(TimeFormatter.format (seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra ("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTimeText (TimeFormatter.format (seekPosition));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                // Missing or empty text shows no_track. While the service is stopped the title
                // stays blank unless it already shows no_track.
                String trackTitle = intent.getStringExtra ("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length () == 0) {
                    trackTitle = getString (R.string.no_track);
                } else if (audioService != null && audioService.getState () == PlaybackState.Stopped
                        && statusText != null && !statusText.equals (getString (R.string.no_track))) {
                    // A stopped player keeps the title cleared
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals (action)) {
                // Nothing to do for a track change
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals (action)) {
                // Error messages replace the title text; a missing message changes nothing.
                String message = intent.getStringExtra ("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction ();

            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals (action)) {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals (action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both replace the playlist
     * with the manager's loaded one, force repeat off and the stored shuffle mode, sync it with
     * the service and redraw; LOADED also saves it back. NOT_LOADED starts an expand, and an ERROR
     * with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction ();

            if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                boolean wasPlaying = false;
                // Computed before the playlist is replaced, so the comparison is against the old
                // instance: true when the service has no playlist or holds one that isSameAs the
                // current one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs (playlist) ) ) {
                    // Need to set the new playlist in audio service
                    wasPlaying = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode ();
                Playlist newPlaylist = Shoutcastradio_1608753916_d349e2d454_PlaylistManager.getLoadedPlaylist ();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist (playlist);
                    refreshPlaylistView ();
                    // Saves the loaded playlist back through the manager with the repeat and
                    // shuffle values just applied.
                    savePlaylist ();
                    // The service is given the new instance again after syncServicePlaylist, so it
                    // ends up on this object even where that method returned early.
                    if (wasPlaying) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi ();
                    // A service paused on this playlist makes the time text blink again.
                    if (audioService != null && isPlayingPlaylist ()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start ();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // For initial startup, this event is posted for a missing playlist file
                expandPlaylist ();
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                // Same replacement as for LOADED, without saving or the now-playing refresh; the
                // refresh animation stops whether or not a playlist was delivered.
                boolean wasPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs (playlist) ) ) {
                    // Need to set the new playlist in audio service
                    wasPlaying = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode ();
                Playlist newPlaylist = Shoutcastradio_1608753916_d349e2d454_PlaylistManager.getLoadedPlaylist ();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist (playlist);
                    refreshPlaylistView ();
                    if (wasPlaying) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation ();
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
                // Nothing to do after save
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.broadcast.ERROR".equals (action)) {
                final String statusString = intent.getStringExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf (statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation ();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist instance to the audio service while keeping its position. When the
     * service already has a playlist that does not match the current one, it returns early unless
     * the two are the same playlist, in which case the service's track is located in the new list;
     * the playback state is then copied. At both call sites the field playlist already refers to
     * newPlaylist.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist ();
            if (serviceList != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare ();
                if (!serviceList.matches (playlist)) {
                    if (!serviceList.isSameAs (newPlaylist)) {
                        return;
                    }
                    // Same playlist, find the track the service is on
                    int serviceTrack = serviceList.getCurrentIndex ();
                    // The service's own index is kept unless it is -1 or no longer points at the
                    // item the service is on; then the item is searched in the new list with
                    // indexOf, then indexOfUri. Example: the service on index 5 whose item now
                    // sits at 7 gives 7.
                    if (serviceTrack == -1 || !AudioItem.areSame (serviceList.getItem (serviceTrack), audioService.getCurrentItem ())) {
                        AudioItem item = audioService.getCurrentItem ();
                        if (item != null) {
                            serviceTrack = newPlaylist.indexOf (item);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri (item.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor as it was.
                    if (newPlaylist.isValidIndex (serviceTrack)) {
                        newPlaylist.setCurrentIndex (serviceTrack);
                    }
                }
                // Ensure playlist state is correct
                newPlaylist.playbackState = audioService.getState ();
            }
            // The service always ends up holding the newest playlist instance, even when it had
            // none before, so later isSameAs() checks compare against this object.
            audioService.setPlaylist (newPlaylist);
            // Player type 3 is set on the service each time it is given this activity's playlist.
            audioService.playerType = 3;
        }
    }

    /**
     * Row tap: plays the row and logs a play event.
     */
    @Override
    public final void onItemClick (int trackIndex) {
        // Negative indexes, such as -1, are ignored.
        if (trackIndex < 0) return;

        playTrack(trackIndex);
        getAnalyticsEventName ();
        getActivityTitleForAnalytics ();
        Analytics.logEvent ("Radio", sEventAction, "Shoutcastradio_1608753916_d349e2d454");
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName () {
        return "Radio".toLowerCase () + "_event";
    }

    /**
     * Moves the playlist cursor to the row, then, if the adapter has an item there and the service
     * is known, gives the service this playlist, turns auto-start off and sends PLAY with the row
     * index. When not bound it binds again with the same intent, and onServiceConnected completes
     * the UI update.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item is read from the adapter, so a row the adapter does not have ends the play
        // request even though the cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart (false);
            Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi write the new now-playing
            // text.
            trackTitleView = null;
            if (audioServiceBound) {
                updateNowPlayingUi();
            } else {
                bindInProgress = true;
                bindService (intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the row index as its item id and the action as
     * its group id, which onContextItemSelected reads back. An invalid row or missing playlist
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; setRingtone repeats this check.
        if (ringtoneAllowed && hasCellularRadio ()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * True for any non-null uri different from lastBadHtml. Example: with lastBadHtml "x", uri "y"
     * gives true, while "x" and null give false.
     */
    private boolean isNewBadHtml (String url) {
        return (url != null) && !url.equals (lastBadHtml);
    }

    /**
     * Ends the lookup and, on the handler, replaces the progress dialog with the result dialog.
     * Any non-empty TrackInfo adds its song title and a status block; otherwise only the item
     * title is shown. Artist, album and year are always cleared here, so those sections stay
     * hidden, and the description comes from the item.
     */
    void showTrackInfo (final AudioItem audioItem, final TrackInfo trackInfo) {
        hideLoadingState ();
        if (handler != null) {
            handler.post (new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Checked by identity: only the exact TrackInfo.empty() object counts as no
                    // data.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: title "Radio" and song "Tune" give "Radio", a blank line and
                        // "Tune"; an empty song title gives the item title alone.
                        trackInfoTitle = trackInfo.getSongTitle ().length () > 0 ? audioItem.title + newline + newline + trackInfo.getSongTitle () : audioItem.title;
                        // A status of 0 means offline. Any other value means online.
                        trackInfoShoutcast = getString (trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        // Status lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, each filled into a format resource and joined by
                        // line separators.
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    prepareTrackInfoDialog ();
                    showingTrackInfo = true;
                    showDialog (2);
                    // The log label depends on whether the item's uri differs from lastBadHtml.
                    Analytics.logEvent ("Radio", "Show Track Info", isNewBadHtml (audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void hideLoadingState () {
        // Only clears references; the task itself is not cancelled here, unlike in the progress
        // dialog's cancel listener.
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Starts each fresh result dialog at the top. A restored dialog does not pass through here, so
     * it keeps the scroll value from the bundle.
     */
    void prepareTrackInfoDialog () {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void refreshTrackInfoView () {
        // Does nothing unless the dialog is flagged as showing and its view has been inflated.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);
            if (titleText != null) {
                // A null or empty title falls back to the track_has_no_title string.
                titleText.setText (trackInfoTitle != null && trackInfoTitle.length () > 0
                        ? trackInfoTitle : getString (R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
            View artistView = trackInfoView.findViewById (R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);
            // Artist, album, year, status and description each have a heading, a divider line and
            // a text view; all three are shown for a non-empty value and set GONE together when it
            // is null or empty.
            if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility (View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText (trackInfoArtist);
                    artistText.setVisibility (View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility (View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility (View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById (R.id.album_heading);
            View albumView = trackInfoView.findViewById (R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility (View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText (trackInfoAlbum);
                    albumText.setVisibility (View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility (View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility (View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById (R.id.year_heading);
            View yearView = trackInfoView.findViewById (R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length () > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility (View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText (trackInfoYear);
                    yearText.setVisibility (View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility (View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility (View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
            View shoutcastView = trackInfoView.findViewById (R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility (View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText (trackInfoShoutcast);
                    shoutcastText.setVisibility (View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility (View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility (View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
            View descriptionView = trackInfoView.findViewById (R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility (View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility (View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText (trackInfoDescription);
                    descriptionText.setVisibility (View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog is laid out; ScrollView
                        // clamps scrollTo to its content size, which is zero before layout.
                        scrollView.post (new Runnable() {
                            @Override
                            public void run () {
                                scrollView.scrollTo (0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility (View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility (View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility (View.GONE);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on storage and the service's
     * playback, off the UI thread. doInBackground returns whether any cache record was written,
     * and onPostExecute redraws the list only then and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground (Object[] args) {
            boolean playlistChanged = false;

            if (playlist != null && audioCacheService != null) {
                boolean storageMounted = isExternalStorageMounted ();
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // Only when the service is on this playlist is its current item compared with
                    // each row; otherwise AudioItem.empty() is the comparison item.
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist ());
                    AudioItem serviceAudioItem = currentPlaylist ? audioService.getCurrentItem () : AudioItem.empty ();
                    boolean audioItemStatusSet;

                    // Check for files that have cache flags set
                    int numItems = playlist.size();
                    // The loop checks isCancelled on each pass, so a newer sync or onStop ends it
                    // early.
                    for (int i = 0; i < numItems && !isCancelled (); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            audioItemStatusSet = false;
                            boolean audioItemSelected = audioItem.isSameAs (serviceAudioItem);
                            if (audioCacheService.hasItem (filename)) {
                                // Check the cache item status
                                CacheItem cacheItem = audioCacheService.getCacheItem (filename);
                                // A cached flag whose file is missing, or whose storage is
                                // unmounted, loses the flag. A DOWNLOADED record regains the flag
                                // when its file exists, or drops to NONE when not.
                                if (cacheItem.cached) {
                                    // File was marked cached, check to see it is unavailable
                                    boolean downloadedFileExists = storageMounted && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length () > 0 && new File (audioCacheService.getFilePath (cacheItem.fileName)).exists ();
                                    if (!downloadedFileExists) {
                                        audioCacheService.setItemFlag(filename, false);
                                        audioItemStatusSet = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean downloadedFileExists = storageMounted && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length () > 0 && new File (audioCacheService.getFilePath (cacheItem.fileName)).exists ();
                                    if (downloadedFileExists) {
                                        audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        audioCacheService.setItemStatus(filename, CacheState.NONE);
                                    }
                                    audioItemStatusSet = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // A QUEUED record restarts its download only while downloads are
                                // allowed and the item is downloadable and not live. A PLAYING or
                                // STREAMING record that is not the service's current item becomes
                                // STOPPED.
                                if (networkAvailable && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable () && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!currentPlaylist || !audioItemSelected) {
                                        audioCacheService.setItemStatus(filename, CacheState.STOPPED);
                                        audioItemStatusSet = true;
                                    }
                                }
                            }
                            // The service's current item then gets STREAMING or PLAYING while
                            // playing and PAUSED while paused, written after the checks above.
                            if (currentPlaylist && audioItemSelected) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setItemStatus(filename, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                    audioItemStatusSet = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(filename, CacheState.PAUSED);
                                    audioItemStatusSet = true;
                                }
                            }
                            // Any write for this row marks the result as changed.
                            playlistChanged |= audioItemStatusSet;
                        }
                    }
                } else {
                    boolean audioItemStatusSet;

                    // Since there is no audio service, let actual file in cache determine if the
                    // item should have the cache flag
                    int numItems = playlist.size();
                    // Without a service only the file checks apply: a cached flag with its file
                    // present, and any record that is neither flagged nor DOWNLOADED, are skipped
                    // without counting as a change.
                    for (int i = 0; i < numItems && !isCancelled (); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            audioItemStatusSet = false;
                            if (audioCacheService.hasItem(filename)) {
                                // Check the cache item status
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    // File was marked cached, check to see it is unavailable
                                    boolean downloadedFileExists = storageMounted && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length () > 0 && new File (audioCacheService.getFilePath (cacheItem.fileName)).exists ();
                                    if (downloadedFileExists) {
                                        continue;
                                    } else {
                                        audioCacheService.setItemFlag(filename, false);
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean downloadedFileExists = storageMounted && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length () > 0 && new File (audioCacheService.getFilePath (cacheItem.fileName)).exists ();
                                    if (downloadedFileExists) {
                                        audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        audioCacheService.setItemStatus(filename, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                audioItemStatusSet = true;
                            }
                            playlistChanged |= audioItemStatusSet;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled () {
        }

        /**
         * Runs on the UI thread; a task cancelled after finishing its work still skips the redraw.
         */
        @Override
        protected final void onPostExecute (Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (isCancelled ()) {
                return;
            }
            if (playlistChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
            }
        }
    }

    /**
     * Cancels any running sync and starts a new one; a fresh task is needed because an AsyncTask
     * can execute only once. Called on each playback state change and when the cache service
     * connects.
     */
    private void startCacheSync () {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel (true);
        cacheSyncTask = new CacheSyncTask ();
        cacheSyncTask.execute ();
    }

    /**
     * True only when the service is known, a playlist exists and the service's playlist isSameAs
     * it.
     */
    private boolean isPlayingPlaylist () {
        return (audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ()));
    }

    /**
     * Attaches the playlist, creating the adapter the first time and swapping its playlist
     * afterwards, then restores the saved scroll position. With a service known it handles a
     * pending auto-play request; without one the request waits for onServiceConnected.
     */
    private void refreshPlaylistView () {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter () == null) {
            recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1608753916_d349e2d454));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition ();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs (audioService.getPlaylist ());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist. Example: paused on this playlist does not play, and
                // playing anything does not play. autoPlayTrack is reset either way, so it is
                // tried once.
                if (audioService.isStopped () || audioService.isPaused () && !isCurrentPlaylist) {
                    playTrack (autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSameAs (audioService.getPlaylist ());
                if (audioService.isStopped () || audioService.isPaused () && !isCurrentPlaylist) {
                    playTrack (0);
                }
            } else {
                // No request: returns without touching autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shared preference file holding the PLAYLIST_MODE and REPEAT_MODE names.
     */
    private SharedPreferences getAudioPreferences () {
        return getSharedPreferences ("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences, or to row
     * 0 when none was saved.
     */
    private void restoreScrollPosition () {
        SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt ("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition (listIndex);
            }
        }
    }

    private void saveScrollPosition () {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();
            // -1, when no row is fully visible, is stored as 0.
            listIndex = listIndex != -1 ? listIndex : 0;

            SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit ();
                if (prefsEditor != null) {
                    prefsEditor.putInt ("listIndex", listIndex);
                    if (playlist != null) {
                        // Also records the playback state name and current row next to the list
                        // position.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    prefsEditor.commit ();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays, with
     * PLAYLIST_FILENAME and save-after-expanding set. A playlist built by an expander with the
     * same id, source, modes and owner is published as the manager's loaded playlist before the
     * service starts. The refresh animation runs until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void expandPlaylist () {
        Intent intent = new Intent ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.action.EXPAND",
                null, getApplicationContext (), Shoutcastradio_1608753916_d349e2d454_PlaylistManager.class);
        final PlaylistExpander expander = new PlaylistExpander (this);
        expander.id = "Shoutcastradio_1608753916_d349e2d454/radio_playlist_45";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass ().getName ();
        Playlist tempPlaylist = expander.build();
        Shoutcastradio_1608753916_d349e2d454_PlaylistManager.setLoadedPlaylist (tempPlaylist);

        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1608753916_d349e2d454_track_files);
        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1608753916_d349e2d454_track_titles);
        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1608753916_d349e2d454_track_descriptions);
        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1608753916_d349e2d454_track_types);
        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);
        startRefreshAnimation ();
    }

    /**
     * Publishes the current playlist through setLoadedPlaylist, then starts the manager's SAVE
     * action; the intent carries only the file name.
     */
    private void savePlaylist () {
        Intent intent = new Intent ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1608753916_d349e2d454_PlaylistManager.class);
        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Shoutcastradio_1608753916_d349e2d454_PlaylistManager.setLoadedPlaylist (playlist);
        startService (intent);
    }

    /**
     * Starts the manager's LOAD action with the file name and a maximum age in milliseconds, such
     * as 86,400,000 for one day; replies are handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753916_d349e2d454.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1608753916_d349e2d454_PlaylistManager.class);
        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra ("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService (intent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation () {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView (refreshMenuItem);
            pending = false;
        } else {
            // Start the animation once the menu item exists
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh item if present and drops any deferred request.
     */
    private void stopRefreshAnimation () {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView (refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be the same
     * object, and stores the mode name so getShuffleMode returns it from then on. A toast appears
     * only for a non-empty message, so menu entries that pass null stay silent.
     */
    private void setPlaylistMode (ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist newPlaylist = audioService != null ? audioService.getPlaylist () : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences ();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit ();
            if (editor != null) {
                editor.putString ("PLAYLIST_MODE", shuffleMode.name ());
                editor.commit ();
            }
        }

        if (message != null && message.length () > 0) {
            showToast (message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist's
     * field is set and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode (RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode (repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences ();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit ();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", repeatMode.name ());
                editor.commit ();
            }
        }

        if (message != null && message.length () > 0) {
            showToast (message);
        }
    }

    /**
     * Creates the Toast on first use and afterwards only changes its text.
     */
    private void showToast (String message) {
        if (message != null && message.length () > 0) {
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText (message);
                toast.show ();
            }
        }
    }

    /**
     * Stored preference first; without one, the playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode () {
        String savedMode = getAudioPreferences ().getString ("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf (savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode ();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings () {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only mounts and every other state count as
     * unavailable.
     */
    private static boolean isExternalStorageMounted () {
        return (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()));
    }

    /**
     * Display name for a ringtone type; any value other than the three constants throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName (int soundType) {
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString (R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString (R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString (R.string.alarm_sound);
        }
        throw new IllegalArgumentException ("Invalid type: " + soundType);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, that the row is not a live
     * stream and, for ringtones, a phone radio; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone (int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted ()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex (trackIndex) ? playlist.getItem (trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream ()) {
                        // Audio item is a stream, we can't set that as a sound
                        Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getSoundTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
                    } else if (!hasCellularRadio() && ringtoneType == RINGTONE_TYPE_RINGTONE)  {
                        // Ringtone can't be set when there is no cellular service
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi,  Toast.LENGTH_LONG).show ();
                    } else {
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        intent.putExtra ("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra ("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService (intent);
                    }
                } else {
                    Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                }
            } else {
                Toast.makeText (this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show ();
            }
        } else {
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getSoundTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
        }
    }

    /**
     * Control views are looked up lazily and cached. seekBar is only looked up when a Stopped
     * state arrives, and onStop drops seekBar and trackTitleView.
     */
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Shows exactly one of play and pause: pause only when the argument is true and the service is
     * on this playlist, play otherwise. Missing buttons are looked up again before each update.
     */
    private void updatePlayPauseButtons(boolean forcePause) {
        boolean isPlaying = forcePause && isPlayingPlaylist ();

        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility (View.GONE);
            } else {
                playButton.setVisibility (View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility (View.VISIBLE);
            } else {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }

    private void setCurrentTimeText (String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText (timeText);
        }
    }

    /**
     * Brings the controls in line with the service, only when it is on this playlist. The title is
     * written only when the cached title view is gone, the time shows the position, the one-second
     * loop restarts while playing, and the buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingPlaylist ()) {
            if (audioService.hasTrack ()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText ());
                }

                int position = audioService.getPosition ();
                // A position of -1 shows 0:00.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText ("0:00");
                }
                if (audioService.isPlaying ()) {
                    if (currentTimeView != null) {
                        // Removing the callback first keeps repeated calls from stacking several
                        // loops.
                        currentTimeView.removeCallbacks(timeUpdater);
                        currentTimeView.postDelayed(timeUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText ("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying ());
        }
    }

    /**
     * Each run flips the time text between visible and invisible; callers that stop the blink set
     * it visible again because it may have stopped on the hidden phase.
     */
    private BlinkController blinkTask = new BlinkController (
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (trackInfoBlinkOn) {
                            currentTimeView.setVisibility (View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility (View.INVISIBLE);
                        }
                        trackInfoBlinkOn = !trackInfoBlinkOn;
                    }
                }
            }
    );
    private boolean trackInfoBlinkOn = false;
    /**
     * Handler() binds to the Looper of the thread creating the activity, so posted runnables run
     * on the UI thread.
     */
    private final Handler handler = new Handler ();
    /**
     * Updates the seek bar and time once and reposts itself after 1000 ms while the service is
     * playing, through the seek bar when one exists and through the time view otherwise. Once
     * playback stops it ends by not reposting.
     */
    private Runnable timeUpdater = new Runnable () {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText (TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress (position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying ()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    position = audioService.getPosition ();
                    if (position != -1) {
                        setCurrentTimeText (TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText ("0:00");
                    }
                    if (audioService.isPlaying ()) {
                        currentTimeView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the text as statusText even when the title view cannot be found, so it is saved and
     * restored.
     */
    private void setTrackTitle (String trackTitle) {
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById (R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls and resumes the blink for a paused
     * service on this playlist. It then reconciles playlists: a non-empty service playlist that
     * isSameAs this one is adopted so both share one object, while a missing or empty one is
     * replaced by this playlist. A pending auto-play request runs last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingPlaylist ()) {
                PlaybackState state = audioService.getState ();
                if (state == PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start ();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist ();
                if (serviceList != null && serviceList.size () != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart (false);

                        // The service was already playing this playlist, show its copy
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart (false);
                }
                // Auto-play runs here when the playlist was ready before the service connected;
                // both requests are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected (ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Takes the cache service from the binder, selects the shared audio cache index, requests the
     * station's own cache file and starts a sync so rows reflect cached files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache (AUDIO_CACHE_FILENAME);
            audioCacheService.requestLoad("Shoutcastradio_1608753916_d349e2d454_cache.dat");
            startCacheSync ();
        }

        // Clears the bound flag and the track info loader reference.
        @Override
        public void onServiceDisconnected (ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
}
