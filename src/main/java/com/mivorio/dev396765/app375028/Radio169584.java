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
 * The activity is also the listener for its own buttons and for PlaylistAdapter's item clicks and
 * context menus, which is why refreshPlaylistView passes this three times when it builds the
 * adapter.
 */
public class Radio169584 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Preference key under which saveListPosition stores the name of the playlist's playback
     * state, next to the list scroll index.
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * Preference key for the playlist's current track index, written by saveListPosition together
     * with PLAYER_STATE.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Name of the saved playlist file; it goes with every LOAD, SAVE and EXPAND request to the
     * playlist manager and with the load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio169584_playlist.json";

    /**
     * Id given to each playlist this screen builds, both the empty shell handed over for expansion
     * and the one built straight from resources.
     */
    protected static final String PLAYLIST_ZIP_FILE = "Radio169584/radio_playlist_13";

    private ImageButton playButton, pauseButton;

    private ImageButton stopButton;

    /**
     * True while the track info dialog should be on screen: set in the runnable posted by
     * showTrackInfo, cleared by the dialog's OK button or cancel, saved across recreation, and it
     * makes onCreate ask the playlist manager for a load with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown in the track info dialog; they live in fields so onSaveInstanceState can write
     * them to the bundle and refreshTrackInfo can redraw the dialog after the activity is
     * recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoDescription;

    String trackInfoYear, trackInfoShoutcast;

    /**
     * Scroll offset of the dialog's ScrollView: read in onSaveInstanceState, replayed by the
     * posted scrollTo in refreshTrackInfo, and reset to 0 by prepareTrackInfoDialog before a new
     * dialog opens.
     */
    int trackInfoScrollY;

    /**
     * Looked up lazily by setTimeText and setTrackTitle; onStop and playTrack set trackTitleView
     * to null, which makes the next updateNowPlayingUi read the service's now-playing text again.
     */
    private TextView timeCurrentView, trackTitleView;

    /**
     * Only resetProgress looks this up, so it can stay null; progressRunnable and the
     * POSITION_CHANGED broadcast then update only the time text.
     */
    private SeekBar seekBar;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved in
     * the bundle and restored; a stopped player clears the title only when this differs from the
     * no_track string.
     */
    private String statusText;

    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
     * onServiceConnected or refreshPlaylistView, whichever runs first with both a playlist and a
     * service, consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Request to start track 0 once playlist and service exist; autoPlayTrack wins when both are
     * set, and the flag is cleared once acted on.
     */
    private boolean autoPlayPending;

    /**
     * Whether the track type and file resource arrays make the playlist expandable; it decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it survives
     * recreation in the bundle.
     */
    private boolean playlistExpandable;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Remembers that the refresh action view should be expanded but the menu did not exist yet;
     * onCreateOptionsMenu replays it, and hideRefreshOption drops it.
     */
    private boolean progressPending;

    /**
     * Refresh item from the options menu, or null before the menu is built or when the refresh
     * item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
     * still hold the previous service between onStop and the next connection.
     */
    private AudioService audioService;

    /**
     * Cache service taken from its binder on connection; the cache menu actions fall back to
     * starting the service with an intent when this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Sound type request code (1, 2 or 3) and track index of a permission flow in progress; they
     * carry the request across the trip to the settings screen or the permission dialog, -1 means
     * none, and every end of the flow resets both.
     */
    private int pendingSoundType = -1;

    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Playlist shown in the list; after onServiceConnected or mergePlaylist it can be the same
     * object the service plays, so changes to it reach the service directly.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; bindRequested
     * keeps onStart and playTrack from binding twice while a bind is still pending, and onStop
     * resets both.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Connection to AudioService; on connection it refreshes the controls, then either adopts the
     * service's playlist or hands ours over, then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder carries a reference to the service; get() may yield null, which the null
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist checks so the time text and buttons show the service state
            // even when no playlist is loaded yet; it does nothing unless the service plays this
            // playlist.
            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                }
            }

            // A non-empty service playlist that isSameAs ours replaces ours so indices and the
            // current track match the service; an empty or missing one is replaced by ours; a
            // different playlist is left alone.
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
                // Autoplay runs here without checking the service state, unlike
                // refreshPlaylistView; both requests are cleared so the later refreshPlaylistView
                // does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * True between the cache service connecting and disconnecting or onStop unbinding it.
     */
    private boolean cacheBound;

    /**
     * Connection to AudioCacheService; once connected it selects the cache file, asks for this
     * screen's cache data to be loaded, and then runs a cache sync against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio169584_cache.dat");
            // The sync needs audioCacheService, so it can only start after the assignment above.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the request task reference along with the connection.
            trackInfoRequestTask = null;
        }
    };

    /**
     * Flipped on each blink run so the time text alternates between visible and invisible.
     */
    private boolean blinkState = false;

    private final Handler uiHandler = new Handler();

    /**
     * The wrapped runnable toggles the time view's visibility; startBlinking starts the controller
     * and shows the view, stopBlinking stops the controller.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays; it reschedules itself on the seek
     * bar or the time view and stops rescheduling as soon as the service no longer reports
     * playing. A position of -1 means no position and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * One Toast is reused so a new showToast replaces the visible text instead of queuing another
     * toast.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
     * replaces this initial value at the end of onCreate and again when the toolbar swatch is
     * ready.
     */
    private int primaryColor = -536870913;

    /**
     * Derived from primaryColor through the toolbar theme in applyToolbarColor; it starts equal to
     * primaryColor when no theme resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * Background colour given to the music controls when the toolbar swatch is ready.
     */
    private int toolbarSwatchColor;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    private static boolean isFirstRun = true;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key changed on one
     * side only would silently restore defaults.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids: DIALOG_GETTING_TRACK_INFO is the progress dialog shown while track
     * metadata loads, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle key for the item whose lookup was running at save time; finding it on restore marks
     * startedWithTrackInfo in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * URI of the stream whose info lookup last failed; isNewBadHtml compares against it so a
     * stream known to fail shows an empty TrackInfo at once. Marked volatile, so a value written
     * on another thread is visible to reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Lookup task currently running, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item whose info is requested; it must be set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * because onPrepareDialog reads it to choose and start the lookup.
     */
    AudioItem trackInfoItem;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * refreshTrackInfo and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    private TrackInfoLoader trackInfoRequestTask;

    /**
     * Only one cache sync runs at a time: startCacheSync cancels the previous task before
     * launching a new one, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Switches for the share, alarm, notification and ringtone entries; onContextItemSelected
     * checks them again before acting on a chosen entry.
     */
    private boolean shareInOptionsMenu = true;

    private boolean shareAllowed = true;

    private boolean alarmAllowed = true;

    private boolean notificationAllowed = true;

    private boolean ringtoneAllowed = true;

    /**
     * String resource id of the app name, looked up in onCreate while still -1 and used as the
     * default share text.
     */
    int stationId = -1;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared parentResolver.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
               Settings.System.canWrite(this) : true;
    }

    /**
     * Cancels any running sync before starting a new one, so onPostExecute of an older task never
     * refreshes the list after a newer one has started.
     */
    private void startCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        // The task reads playlist and services through this reference, so it must be set before
        // execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * False whenever the service or the playlist is missing; otherwise Playlist.isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Lowercasing "Radio" gives "radio", so this returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169584_activity_title);
    }

    /**
     * Accepts only RingtoneManager type constants and throws IllegalArgumentException for anything
     * else; TYPE_ALARM is 4, so the 1/2/3 request codes must be translated before they reach this
     * method, as checkStoragePermission does.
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
                throw new IllegalArgumentException("Invalid type: " + String
                                                   .valueOf(type));
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissal by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Stores the pending request, then asks the user to grant write-settings access; OK opens the
     * system screen with request code 50, whose result onActivityResult uses to resume at
     * checkStoragePermission, while the other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data URI opens the write-settings screen for this app
                        // alone.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        final int REQ_CODE_WRITE_SETTINGS_PERMISSION = 50;
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS_PERMISSION);
                        return;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * With the storage permission granted it sets the sound at once and clears the pending
     * request; otherwise it either explains first or asks the system directly, using the sound
     * type code as the request code so onRequestPermissionsResult knows which sound was meant.
     */
    private void checkStoragePermission(final int ringtoneType, final int position) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingSoundType at click time,
                                // which still holds this call's ringtoneType unless another flow
                                // has started since.
                                ActivityCompat.requestPermissions(
                                    Radio169584.this,
                                    new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device that reports
     * PHONE_TYPE_NONE is treated as unable to ring; that hides the ringtone entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressPending so onCreateOptionsMenu can replay it.
     */
    private void showRefreshOption() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when there is no menu item, so a menu built later does not
     * expand the action view.
     */
    private void hideRefreshOption() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age; the
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist from resources.
     */
    private void startPlaylistLoad(long maxCacheAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.action.LOAD", null,
                                   this, Radio169584_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist slot rather than the
     * intent, so it has to be stored there before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.action.SAVE",
                                   null, this, Radio169584_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio169584_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist shell with this screen's id, source, modes and owner,
     * plus the ids of the four track resource arrays, and asks it to save after expanding; the
     * refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio169584_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist
        							.PlaylistExpander(this);
        expander.id = PLAYLIST_ZIP_FILE;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle follows the saved preference while repeat starts OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass()
                   .getName();
        Radio169584_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio169584_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio169584_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio169584_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio169584_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        showRefreshOption();
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position lives in
     * the separate activity-private file from getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
    }

    /**
     * For example, a stored "SHUFFLE" returns SHUFFLE, and nothing stored with no playlist and no
     * service returns SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved choice comes first; without one, the playlist or service mode is used.
        String saved = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, persists the mode name with a synchronous commit, and toasts only a non-empty
     * message, so the options menu calls that pass null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences savedValues = getAppPreferences();
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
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
     * The service receives the mode through setRepeatMode while this screen's playlist gets its
     * field set; the name is persisted the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences savedValues = getAppPreferences();
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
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
     * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row qualifies (NO_POSITION, as with
     * an empty list), plus the playlist's state and current index; runs in onPause and before a
     * refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs both the service and the incoming playlist; when the service has no playlist, the
     * incoming one is simply handed over. Callers assign playlist = inPlaylist first, so the
     * matches check compares the service playlist with the incoming one.
     */
    private void mergePlaylist(Playlist inPlaylist) {
        if (audioService != null && inPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already plays our current playlist, leave the selection alone.
                if (!servicePlaylist.matches(playlist)) {
                    // Only take over when the incoming playlist is the one the service plays.
                    if (servicePlaylist.isSameAs(inPlaylist)) {
                        // Keep the service's current track selected in the incoming playlist.
                        int currentTrack = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept only while its item is still the one
                        // playing; otherwise the playing item is searched in the incoming list,
                        // first as an item and then by URI. For example, if the playing item sits
                        // at index 2 of the new list, index 2 becomes current there.
                        if (currentTrack == -1 ||
                                !AudioItem.areSame(
                                    servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()
                                            )) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                currentTrack = inPlaylist.indexOf(
                                                   playingItem);
                                if (currentTrack == -1) { // Try it by uri
                                    currentTrack = inPlaylist.indexOfUri(
                                                       playingItem.uri);
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }
                        // An index of -1, or one past the end of the new list, leaves the incoming
                        // playlist's selection unchanged.
                        if (inPlaylist.isValidIndex(currentTrack)) {
                            inPlaylist.setCurrentIndex(currentTrack);
                        }
                    } else {
                        // A service playing some other playlist keeps it; the incoming list is not
                        // handed over.
                        return;
                    }
                }
                // Carry over the service's player state.
                inPlaylist.playbackState = audioService.getState();
            }
            // From here the service plays through the incoming playlist object itself.
            audioService.setPlaylist(inPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stops the blink controller; the time view keeps whatever visibility the last blink left.
     */
    private void stopBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
    }

    /**
     * Needs the time view, since blinking toggles its visibility; the view starts out visible.
     */
    private void startBlinking() {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the time view on first use, so this works before and after onStop clears other view
     * references.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title still survives
     * recreation through the bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Zeroes the seek bar if present and shows 0:00.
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
     * Builds "title (album, artist, year)" with only the non-empty parts, then appends the URI
     * when the item has a URL, and wraps the result in the listening_to string. For example, title
     * "Song", artist "A", year "1999" and no album give "Song (A, 1999)". Without a title, the URI
     * alone is used.
     */
    private String describeTrack(AudioItem inItem) {
        String trackInfo = "";
        if (inItem != null) {
            String trackTitle = inItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = inItem.album;
                String artistName = inItem.artist;
                String composerName = inItem.year;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasComposer = (composerName != null && composerName.length() > 0);
                // The year field is held in composerName and printed after the album and artist.
                if (hasAlbum || hasArtist || hasComposer) {
                    trackInfo = trackTitle + " (";
                    if (hasAlbum) {
                        trackInfo += albumName;
                        if (hasArtist) {
                            trackInfo += ", " + artistName;
                        }
                        if (hasComposer) {
                            trackInfo += ", " + composerName;
                        }
                    } else if (hasArtist) {
                        trackInfo += artistName;
                        if (hasComposer) {
                            trackInfo += ", " + composerName;
                        }
                    } else if (hasComposer) {
                        trackInfo += composerName;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = trackTitle;
                }
                if (inItem.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += inItem.uri;
                }
            } else {
                String filename = inItem.uri;
                if (filename != null && filename.length() > 0) {
                    trackInfo = inItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Does nothing unless the service plays this playlist. The title is only read from the service
     * when trackTitleView is null, after onStop or playTrack cleared it; the pending poll is
     * removed before a new one is posted so only one progress loop runs.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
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

    /**
     * The pause button shows only while playing this screen's playlist; playback of another
     * playlist shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playerPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 takes the text color of the toolbar theme; any other value is used as is. The
     * secondary color is derived from the primary one through the same theme, and only the primary
     * color is applied to the controls below.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                                                                 primaryColor);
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
     * Static because PlaylistCacheTask calls it from its background thread.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache service maps the cache entry's file name to a path; a missing service or an empty
     * name counts as not cached.
     */
    private boolean isCachedFile(String filePath) {
        boolean isCachedFile = false;
        if (audioCacheService != null && filePath != null && filePath.length() > 0) {
            File cacheFile = new File(
                audioCacheService.getFilePath(filePath));
            if (cacheFile.exists()) {
                isCachedFile = true;
            }
        }
        return isCachedFile;
    }

    /**
     * True for a non-null URI that differs from the last failing one; a null URI gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks in order external storage, the playlist, the selected item, that it is not a live
     * stream, and that a ringtone needs telephony; each failure shows a long toast, and success
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(
                                             R.string.unable_to_set_live_stream,
                                             getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                        getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist index is set even when nothing can play. The item comes from the adapter, so
     * the list must already have one. The play intent doubles as the bind intent when the service
     * is not yet bound, and clearing trackTitleView makes the next updateNowPlayingUi refresh the
     * title.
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
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                                       .getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track position, which
     * onContextItemSelected reads back; an invalid position leaves the menu empty, and the info
     * entry needs an existing item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string
                         .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string
                         .audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string
                         .audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string
                         .audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string
                         .audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio169584");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 goes straight to
        // the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Showing the progress dialog triggers onPrepareDialog, which starts the lookup
                // for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Write-settings access comes first, then storage; the 1/2/3 codes travel through
                // both permission steps.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // The share text comes from describeTrack; the chooser only starts when an intent
                // was built.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String trackInfo = describeTrack(selectedItem);
                                String snippet = trackInfo;
                                if (snippet.length() == 0) {
                                    String stationName = AppInfo
                                                         .getAppName(this, stationId);
                                    snippet = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, snippet);
                            } else {
                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Pause and stop only act when the chosen row is the current track of the playlist
                // the service is playing.
                case 16:
                    // Pause the selected track when it is the one playing
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelected = (playlist
                                                     .isSameAs(audioService.getPlaylist())
                                                     && playlist.isCurrentIndex(position));
                        if (isPlayingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                                                       .getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop the selected track when it is the one playing
                    if (audioService != null && playlist != null) {
                        boolean isPlayingSelected = (playlist
                                                     .isSameAs(audioService.getPlaylist())
                                                     && playlist.isCurrentIndex(position));
                        if (isPlayingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                                                       .getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the stored progress of the row to 0, stopping playback first when it is
                // the playing track, then redraws the list; without a cache service a non-playing
                // row changes nothing.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isPlayingSelected = (playlist
                                                     .isSameAs(audioService.getPlaylist())
                                                     && playlist.isCurrentIndex(position));
                        if (isPlayingSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView
                                                           .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only downloadable, non-live tracks are fetched; without a bound cache service
                // the download is requested by intent with autoplay off.
                case 12:
                    // Download the selected track into the cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both groups behave like a tap on the row, including the analytics event.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio169584");
                    break;
                // Deletes through the bound service, or by a DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11:
                    // Download the selected track and play it once it is cached
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Separate request codes keep the play and load PendingIntents apart,
                            // since Android treats pending intents with the same component and
                            // request code as one and extras do not tell them apart.
                            int requestId = RequestCodes.next();
                            Playlist listenerPlaylist = playlist;
                            String desc = selectedItem.title;
                            Intent playIntent = new Intent(
                                "com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (listenerPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                                    listenerPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio169584_PlaylistManager.getPrefix());
                            if (desc != null && !desc.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", desc);
                            }
                            // A pending service intent that loads this screen's playlist file
                            // travels inside the play intent.
                            Intent loadIntent = Radio169584_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(
                                                    this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntentPending = PendingIntent.getService(
                                                                  this, requestId, playIntent, 0);
                            // Only a non-null pending intent is handed to the cache service;
                            // otherwise a toast reports that audio could not be started.
                            if (playIntentPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(selectedItem.uri,
                                                                      false, true, playIntentPending);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio169584");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; handled groups fall out of the switch
                    // and return true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and the list, restores saved state, then either asks the playlist manager for
     * the saved playlist, builds the playlist from resources, or waits for a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169584_activity_title);

        // The stub is filled with the radio controls; NO_ID leaves the inflated root with the id
        // from its own layout instead of the stub's.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId(this);
        }

        // True when a track info lookup was running at save time; together with showingTrackInfo
        // it changes the load age below.
        boolean startedWithTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                               .getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                startedWithTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                             .getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                             .getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                              .getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                            .getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                                 .getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                                   .getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                               .getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState
                         .getString(STATUS_TEXT);
            // Restores the last title text before the service connects and updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState
                              .getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState
                                .getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                                 .getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh start, so recreating the activity does not start
            // playback again.
            autoPlayTrack = savedInstanceState == null ? intent
                            .getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load already in progress, for example during recreation, will deliver its playlist by
        // broadcast; then only the flags are recomputed on a fresh start and the refresh progress
        // is shown again while expanding.
        if (!Radio169584_PlaylistManager.isLoading(this)) {
            boolean hasAutomaticTracks = Playlist
            							 .isExpandable(this,
                                            R.array.Radio169584_track_types,
                                            R.array.Radio169584_track_files);
            playlistExpandable = hasAutomaticTracks;
            if (hasAutomaticTracks) {
                // A fresh start accepts a saved playlist up to a day old.
                needRefreshAction = true;
                // 0 is passed when track info was showing or being fetched.
                startPlaylistLoad((!showingTrackInfo && !startedWithTrackInfo)
                                  ? 86400000L
                                  : 0L);
            } else {
                // Without expandable tracks the playlist is built straight from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist
                											.PlaylistExpander(this);
                expander.id = PLAYLIST_ZIP_FILE;
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                           R.array.Radio169584_track_files,
                           R.array.Radio169584_track_titles,
                           R.array.Radio169584_track_descriptions,
                           R.array.Radio169584_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass()
                           .getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist
                										 .isExpandable(this,
                                                            R.array.Radio169584_track_types,
                                                            R.array.Radio169584_track_files);
            }
            if (Radio169584_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The default display's rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived control colours until the toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once and reused by showDialog until removeDialog; both ways of
     * closing the info dialog clear showingTrackInfo, and cancelling the progress dialog cancels
     * the lookup and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs on every showDialog, so each info request starts a fresh lookup. Live streams use
     * StreamInfoTask unless the same URI failed last; assets use AssetInfoTask on an asset file
     * descriptor; other items use RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfo();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem selectedItem = trackInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    if (isNewBadHtml(selectedItem.uri)) {
                        trackInfoItem = selectedItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio169584_StreamInfoListener(this, selectedItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { selectedItem.uri });
                    } else {
                        showTrackInfo(selectedItem, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = selectedItem;
                    Radio169584_MetadataCallback listener = new Radio169584_MetadataCallback(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = selectedItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty folder is prefixed: folder "tracks" with URI "a.mp3"
                            // opens "tracks/a.mp3", while no folder opens "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The fallback is posted rather than run because this runs inside
                            // dialog preparation.
                            if (uiHandler != null) {
                                uiHandler.post(new Radio169584_TrackInfoFallback(this, selectedItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { selectedItem.uri });
                    }
                }
            } else {
                // A missing item, for example after a restore that saved none, posts an error
                // runnable and logs an analytics event.
                if (uiHandler != null) {
                    uiHandler.post(new Radio169584_TrackInfoError(this));
                }
                Analytics.logEvent("Radio", "Show Track Info",
                            "Error (AudioItem null)");
            }
        }
    }

    /**
     * Drops the task references at once, then on the UI handler replaces the progress dialog with
     * the filled info dialog; the analytics label depends on whether the URI differs from the last
     * failing one.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        clearTrackInfoViews();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    updateTrackInfoFields(audioItem, trackInfo);
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent(
                        "Radio",
                        "Show Track Info",
                        isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void refreshTrackInfo() {
        // Each optional field shows its heading, divider line and text only when non-empty, and
        // hides all three otherwise; an empty title shows the track_has_no_title text.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null &&
                                  trackInfoTitle.length() > 0) ? trackInfoTitle :
                                 getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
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
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)
                                                  trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out;
                        // scrolling earlier would have no content height to move into.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0,
                                                    trackInfoScrollY);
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfoViews() {
        // The task is not cancelled here, only forgotten, so a running lookup still finishes.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        // A new dialog opens at the top of its text.
        trackInfoScrollY = 0;
    }

    /**
     * TrackInfo.empty() is compared by reference, so only the exact object it returns takes the
     * short branch. With metadata, a song title is appended after a blank line, for example
     * "Station" and "Tune" give "Station", a blank line, then "Tune", and a status block lists
     * online state, listeners, peak, maximum and bitrate. Artist, album and year are cleared in
     * both branches.
     */
    private void updateTrackInfoFields(AudioItem audioItem, TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo
            .empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle += crlf + crlf +
                                  trackInfo.getSongTitle();
            }
            StringBuilder shoutcast = new StringBuilder();
            shoutcast.append(getString(
                                 (trackInfo.status != 0) ?
                                 R.string.metadata_status_online :
                                 R.string.metadata_status_offline
                             ))
            .append(crlf)
            .append(getString(R.string.metadata_current_listeners,
                              new Object[] {
                                  Integer.valueOf(trackInfo.currentListeners),
                                  Integer.valueOf(trackInfo.uniqueListeners)
                              }))
            .append(crlf)
            .append(getString(R.string.metadata_peak_listeners,
                              new Object[] { Integer.valueOf(trackInfo.peakListeners) }))
            .append(crlf)
            .append(getString(R.string.metadata_max_listeners,
                              new Object[] { Integer.valueOf(trackInfo.maxListeners) }))
            .append(crlf)
            .append(getString(R.string.metadata_bitrate,
                              new Object[] { Integer.valueOf(trackInfo.bitrate) }));
            trackInfoShoutcast = shoutcast.toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The live scroll offset is captured only while the info dialog is showing; otherwise the
     * saved trackInfoScrollY comes from the restored value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState
            .putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause and clears the retain flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set so the activity knows a configuration change is under way until the next onPause.
        retainingConfig = true;
        return (super
                .onRetainCustomNonConfigurationInstance());
    }

    /**
     * Builds the adapter on the first call and swaps the playlist in later. Autoplay only starts
     * when the service is stopped, or paused on another playlist, so it does not interrupt this
     * playlist's playback; autoPlayTrack is cleared even when playback was not started.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                    playlist,
                                    R.layout.audio_list_row_radio169584));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist
                                          .isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisList = playlist.isSameAs(
                                              audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Binds the audio service with a START intent unless bound or already binding, binds the cache
     * service, and registers the receivers. audioService survives onStop, so updateNowPlayingUi
     * can restart the progress loop before the new binding connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                .registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                .registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                .registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync,
     * unbinds, unregisters, stops the progress loop, drops the cached views and hides the refresh
     * progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio169584_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager
            .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager
            .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
            .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress loop ends here; onStart's updateNowPlayingUi starts it again.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        trackTitleView = null;
        seekBar = null;

        hideRefreshOption();
    }

    /**
     * Cancels any running lookup and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the action bar when allowed; the refresh item is kept only when
     * needRefreshAction is set, and a pending progress request is replayed once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInOptionsMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is only offered when the playlist can be refreshed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshOption();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Items that leave result false also reach the superclass; the shuffle items are handled here
     * and still fall through to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            default: {
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio169584");
                Analytics.logEvent("Radio", "Refresh", null);
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast
                               .LENGTH_LONG).show();
                result = true;
                break;
            }
            // Prefers the service's now-playing text unless it equals no_track, adding the item
            // URL; without a track it describes the playlist's current item, and it falls back to
            // the station name when the text is empty.
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        sharedText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                                               .getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                    result = true;
                }
                break;
            }
        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Play hands this playlist to the service and starts it at the current index, or 0 without a
     * playlist. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                                                   .getClass());
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                                        ((playlist != null) ? playlist
                                         .getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio169584");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                                                   .getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                                                   .getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
                                                   .getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
                                                   .getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                                       .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Reads the effective mode, including the saved preference, so the toggle
                    // flips what the user last chose.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                        getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles from the playlist's current repeat mode to the next one.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission; the grant is checked directly
     * instead of trusting resultCode, and the storage step resumes only when both pending values
     * are set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 come from checkStoragePermission; an empty grantResults array, as for an
     * interrupted request, counts as denied, and the pending request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only: an EXPANDED status re-expands from resources and a SAVED
     * status reloads the file with the day limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio169584_PlaylistManager
                                            .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the same layout onCreate uses.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; controlColor is passed on, where -1
     * means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes update the
     * title, buttons, blinking and progress, then redraw the list and rerun the cache sync so the
     * row states follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED"
                    .equals(intentAction)) {
                String playerState = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED"
                       .equals(intentAction)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra shows position 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED"
                       .equals(intentAction)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a stopped player with a real title on
                // screen clears the title instead of showing the new text.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(intentAction)
                       && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent
                                      .getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET"
                    .equals(intentAction)) {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * LOADED and EXPANDED check first whether the service had no playlist or was playing the old
     * one, then adopt the manager's playlist with repeat OFF and the saved shuffle mode, merge it
     * with the service and redraw; the flag is only true when audioService exists, so the
     * hand-over below has a service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                boolean wasPlayingOriginalList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        wasPlayingOriginalList = true;
                    } else {
                        Playlist servicePlaylist = audioService
                                                   .getPlaylist();
                        if (servicePlaylist.isSameAs(playlist)) {
                            wasPlayingOriginalList = true;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managedPlaylist = Radio169584_PlaylistManager
                                           .getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    // Only a loaded playlist is saved here; the expand request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (wasPlayingOriginalList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                       .equals(intentAction)) {
                // No saved playlist could be loaded, so it is rebuilt from the track resources.
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                       .equals(intentAction)) {
                boolean wasPlayingOriginalList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        wasPlayingOriginalList = true;
                    } else {
                        Playlist servicePlaylist = audioService
                                                   .getPlaylist();
                        if (servicePlaylist.isSameAs(playlist)) {
                            wasPlayingOriginalList = true;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managedPlaylist = Radio169584_PlaylistManager
                                           .getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(managedPlaylist);
                    refreshPlaylistView();
                    if (wasPlayingOriginalList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion has finished, so the refresh progress is hidden even when no playlist
                // came back.
                hideRefreshOption();
            } else if (!"com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.PLAYLIST_SAVED"
                       .equals(intentAction)
                       && "com.mivorio.dev396765.app375028.Radio169584.PlaylistManager.broadcast.ERROR"
                       .equals(intentAction)) {
                String status = intent
                                .getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus
                                                    .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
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
     * Runs off the UI thread over the activity's playlist and cache service, checks isCancelled
     * before each track so startCacheSync and onStop can end it early, and returns whether any
     * entry changed so onPostExecute knows to redraw the list.
     */
    final class PlaylistCacheTask
    	extends AsyncTask<Void,Void,Boolean> {

        Radio169584 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean
        doInBackground(Void... params) {
            boolean needUiUpdate = false;

            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                boolean cachingAllowed =
                		isExternalStorageMounted();
                boolean autoDownloadAllowed =
                		NetworkState
                				.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                        (activity.playlist
                         .isSameAs(activity.audioService.getPlaylist()));

                    // Outside this playlist an empty placeholder item stands in, so the
                    // currentTrack comparison has a non-null item to check against.
                    AudioItem currentAudioItem =
                    		(playingThisPlaylist ?
                                 activity.audioService.getCurrentItem()
                                 : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count;
                            i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                            activity.playlist.getItem(i);
                        if (item != null) {
                            String filename =
                                item.uri;
                            boolean currentTrack =
                                item.isSameAs(currentAudioItem);

                            CacheItem cacheItem =
                                activity.audioCacheService
                                .hasItem(filename)
                                ? activity.audioCacheService
                                .getCacheItem(filename)
                                : null;

                            // A flagged entry whose file is gone, or with caching not possible,
                            // loses its flag; a DOWNLOADED entry without the flag gets it when the
                            // file exists and drops back to NONE when it does not.
                            if (cacheItem != null) {
                                if (cacheItem.cached) {
                                    if (!cachingAllowed ||
                                            !activity.isCachedFile(
                                                cacheItem.fileName)) {
                                        activity.audioCacheService
                                        .setItemFlag(
                                            filename,
                                            false
                                        );
                                        needUiUpdate =
                                            true;
                                    }
                                } else if (cacheItem.state ==
                                            CacheItem
                                            .CacheState
                                            .DOWNLOADED) {
                                    if (cachingAllowed &&
                                            activity.isCachedFile(
                                                cacheItem.fileName
                                            )) {
                                        activity.audioCacheService
                                        .setItemFlag(
                                            filename,
                                            true
                                        );
                                    } else {
                                        activity.audioCacheService
                                        .setItemStatus(
                                            filename,
                                            CacheItem
                                            .CacheState.NONE
                                        );
                                    }
                                    needUiUpdate =
                                        true;
                                }
                                CacheItem.CacheState state =
                                    cacheItem.state;
                                // A QUEUED entry starts downloading when automatic downloads are
                                // allowed and the track is downloadable and not live; a PLAYING or
                                // STREAMING entry that is no longer the current track becomes
                                // STOPPED.
                                if (autoDownloadAllowed &&
                                        state ==
                                        CacheItem
                                        .CacheState
                                        .QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type
                                            .isLiveStream()) {
                                        activity
                                        .audioCacheService
                                        .downloadFile(
                                            item.uri
                                        );
                                    }
                                } else if ((state ==
                                                CacheItem
                                                .CacheState
                                                .PLAYING ||
                                                state ==
                                                CacheItem
                                                .CacheState
                                                .STREAMING
                                           ) && (!playingThisPlaylist || !currentTrack)) {
                                    activity.audioCacheService
                                    .setItemStatus(
                                        filename,
                                        CacheItem
                                        .CacheState.STOPPED
                                    );
                                    needUiUpdate =
                                        true;
                                }
                            }
                            // Check for playing
                            if (playingThisPlaylist &&
                                    currentTrack) {
                                if (activity.audioService
                                        .isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.audioCacheService
                                        .setItemStatus(
                                            filename,
                                            CacheItem
                                            .CacheState.STREAMING
                                        );
                                        needUiUpdate =
                                            true;
                                    } else {
                                        activity.audioCacheService
                                        .setItemStatus(
                                            filename,
                                            CacheItem
                                            .CacheState.PLAYING
                                        );
                                        needUiUpdate =
                                            true;
                                    }
                                } else if (activity.audioService
                                           .isPaused()) {
                                    activity.audioCacheService
                                    .setItemStatus(
                                        filename,
                                        CacheItem
                                        .CacheState.PAUSED
                                    );
                                    needUiUpdate =
                                        true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED entries are
                    // reconciled; playback states stay as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count;
                            i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item =
                            activity.playlist.getItem(i);
                        if (item != null) {
                            String filename =
                                item.uri;
                            CacheItem cacheItem =
                                activity.audioCacheService
                                .hasItem(filename)
                                ? activity.audioCacheService
                                .getCacheItem(filename)
                                : null;
                            if (cacheItem != null) {
                                if (cacheItem.cached) {
                                    if (!cachingAllowed ||
                                            !activity.isCachedFile(
                                                cacheItem.fileName)) {
                                        activity.audioCacheService
                                        .setItemFlag(
                                            filename,
                                            false
                                        );
                                        needUiUpdate =
                                            true;
                                    }
                                } else if (cacheItem.state ==
                                           CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed &&
                                            activity.isCachedFile(
                                                cacheItem.fileName
                                            )) {
                                        activity.audioCacheService
                                        .setItemFlag(
                                            filename,
                                            true
                                        );
                                    } else {
                                        activity.audioCacheService
                                        .setItemStatus(
                                            filename,
                                            CacheItem.CacheState.NONE
                                        );
                                    }
                                    needUiUpdate =
                                        true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (needUiUpdate);
        }

        /**
         * A cancelled task never touches the list, so an older task cannot redraw after a newer
         * one has started.
         */
        @Override
        protected final void
        onPostExecute(Boolean needUiUpdate) {
            if (!isCancelled()) {
                if (needUiUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                            activity.recyclerView
                            .getAdapter();
                        if (adapter != null) {
                            adapter
                            .notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
