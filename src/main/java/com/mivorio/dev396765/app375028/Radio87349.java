/*
 * Shows a fixed radio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with an AudioCacheService bound alongside for download and cache state. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the playlist manager service. That service's local broadcasts reach PlaylistManagerReceiver,
 * which adopts the result, syncs it into the audio service and refreshes the adapter. Audio
 * service broadcasts drive the title, elapsed time and play/pause buttons, and start a
 * CacheUpdateTask that reconciles cache entries in the background. Bindings and receivers live
 * from onStart to onStop; ringtone and track info requests keep pending state in fields across
 * permission and dialog callbacks.
 */
package com.mivorio.dev396765.app375028;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Implements the adapter's click and context-menu callbacks and the button click listener, so list
 * rows and the control buttons all call back into this activity.
 */
public class Radio87349 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Constants
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Managed dialog ids for showDialog: 3 is the indeterminate progress dialog shown while track
     * info is being fetched, and 2 is the dialog that shows the result.
     */
    private static final int TRACK_INFO_TASK_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it before resuming a pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as runtime permission request codes and as the selector that
     * setRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
     */
    private static final int EXTERNAL_STORAGE_RINGTONE_REQUEST = 1;
    private static final int EXTERNAL_STORAGE_NOTIFICATION_REQUEST = 2;
    private static final int EXTERNAL_STORAGE_ALARM_REQUEST = 3;

    /**
     * Context menu group ids; each menu item's id carries the playlist index of the row, and
     * onContextItemSelected switches on the group to pick the action.
     */
    private static final int MENU_GROUP_CONTEXT_RINGTONE = 1;
    private static final int MENU_GROUP_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_GROUP_CONTEXT_ALARM = 3;
    private static final int MENU_GROUP_CONTEXT_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups for streaming, downloading, cache and per-item playback actions;
     * onContextItemSelected handles each of them when a menu carrying these groups is shown.
     */
    private static final int MENU_GROUP_START_STREAMING = 11;
    private static final int MENU_GROUP_START_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CONTEXT_PLAY = 14;
    private static final int MENU_GROUP_CONTEXT_RESUME = 15;
    private static final int MENU_GROUP_CONTEXT_PAUSE = 16;
    private static final int MENU_GROUP_CONTEXT_STOP = 17;
    private static final int MENU_GROUP_CLEAR_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_CACHE_FILE_CONTEXT = 19;

    /**
     * Keys in the activity's own preferences written by saveListPosition; restoreListPosition
     * reads POSITION_KEY back to scroll the list to where it was.
     */
    private static final String LISTEN_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";
    private static final String POSITION_KEY = "listIndex";

    /**
     * Maximum age passed as MAX_AGE_MILLISECS when loading the saved playlist; onCreate passes 0
     * instead when a track info dialog or query is being restored.
     */
    private static final long EXPANSION_TIMEOUT = 86400000;    // 24 hours

    private static boolean firstRun = true;

    // State
    int initialSelection = -1;
    /**
     * Hold one ringtone request (its request code and playlist index) across the permission and
     * settings dialogs; -1 means no request is pending, and a new request overwrites the old.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Used for tinting until applyThemeColor picks a color from the swatch or toolbar theme; the
     * dark variant starts equal to it.
     */
    private int accentColor = 0xDFFFFFFF;
    private int accentColorDark = accentColor;

    // Playback related members
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service has been issued, so onStart does not bind again while
     * the connection is pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Gates for the context menu entries and their handlers; shareAsAction makes the share item a
     * permanent toolbar action instead of removing it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    // Async caching related members
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // UI
    private boolean timeBlinkOn = false;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private final Handler uiHandler = new Handler();    // Posts dialog updates to the UI thread
    private View trackInfoView;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState, restored in
     * onCreate and applied by updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    /**
     * Track info texts filled by setTrackInfo, saved and restored across recreation, and rendered
     * by updateTrackInfoViews; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; a non-null saved value makes onCreate load the
     * playlist with age 0 so the item's playlist is reloaded.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background query started in onPrepareDialog; cancelled in onDestroy or when the progress
     * dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared by isNewBadHtml; while it equals an item's URI, onPrepareDialog shows
     * empty info for that stream instead of querying it. Volatile so a write from another thread
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; updateTrackInfoViews renders only then, and the
     * dialog's OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running CacheUpdateTask; startCacheSync cancels it before starting a new one, so at most
     * one is tracked at a time.
     */
    private CacheUpdateTask expandTask;
    // State
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * On connection, takes the service from the binder, refreshes the controls, and either hands
     * this playlist to the service or adopts the service's own instance of it, then performs any
     * one-shot auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff; updatePlaybackUi only acts when the service
            // already hosts this playlist, so on a fresh service it changes nothing.
            updatePlaybackUi();

            // Show the paused state if the service is already paused on this playlist
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Look for an existing playlist
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced by ours; a service holding a
                // different playlist keeps it, so music from elsewhere is not interrupted.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // There is no current playlist, so hand over this one
                    audioService.setPlaylist(playlist);
                    // The same value 3 is written to playerType wherever this activity hands the
                    // service a playlist, and is also sent as the PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // The service already hosts this playlist, so use its instance
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Adopting the service's instance means index and state changes the
                        // service makes are seen directly by this activity and the adapter.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the launching intent and is consumed once, here or in
                // refreshPlaylistAdapter, whichever runs first with both playlist and service
                // available; resetting it stops a later reconnect from replaying.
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the next onStart binds again because serviceBound is
            // false.
            serviceBound = false;
        }
    };

    /**
     * Records the request, then checks the storage permission; when it is missing, asks for it
     * (after a rationale if needed) and returns, leaving onRequestPermissionsResult to finish;
     * when granted, sets the sound at once and clears the request.
     */
    private void setRingtoneWithPermission(int requestCode, int item) {
        // At most one request can be pending
        pendingRequestCode = requestCode;
        pendingRequestItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True once the user has denied the permission before without choosing not to be asked
            // again; the choice dialog then explains why before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested only if the user agrees.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user with the system dialog
                                        ActivityCompat.requestPermissions(Radio87349.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The request will not be resumed, so clear it.
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // If the user backs out of the dialog, clear any pending request
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returning keeps the pending fields set, because onRequestPermissionsResult reads
            // pendingRequestItem when the answer arrives.
            return;
        }
        // Maps the request code to a sound type, e.g. EXTERNAL_STORAGE_ALARM_REQUEST (3) becomes
        // TYPE_ALARM; an unknown code sets nothing but still clears the request.
        switch (requestCode) {
            case EXTERNAL_STORAGE_RINGTONE_REQUEST:
                setRingtoneOfType(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
                setRingtoneOfType(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case EXTERNAL_STORAGE_ALARM_REQUEST:
                setRingtoneOfType(item, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Pending auto-play of the first track; onCreate sets it false and the auto-play paths clear
     * it after use.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while null, startRefreshAnimation
     * only records the wish in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; selects the
     * load/save/expand path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private TrackInfoLoader trackInfoLoader;
    /**
     * On connection, stores the cache service, names the cache files and starts a cache sync; the
     * reference must be stored before startCacheSync, since CacheUpdateTask skips all work while
     * it is null.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio87349_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    /**
     * Each tick shows or hides the elapsed-time view and then flips the flag: with timeBlinkOn
     * false the view is hidden and the flag becomes true, so the next tick shows it again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((timeBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service once, then posts itself again after
     * 1000 ms while the service is playing; the loop ends by itself on the first tick after
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentSeconds = audioService.getPosition();
                    // A position of -1 means the service has none; the clock then shows 0:00.
                    if (currentSeconds != -1) {
                        seekBar.setProgress(currentSeconds);
                        setTimeCurrentText(TimeFormatter.format(currentSeconds));
                    } else {
                        seekBar.setProgress(currentSeconds);
                        setTimeCurrentText("0:00");
                    }
                    // The next tick is posted through whichever view is available; both post to
                    // the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentSeconds = audioService.getPosition();
                    if (currentSeconds != -1) {
                        setTimeCurrentText(TimeFormatter.format(currentSeconds));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Yields "radio_event", so the emptiness checks made on it always pass.
     */
    private static String getAnalyticsEventName() {
        return ("Radio" + "_event").toLowerCase();
    }

    // Android API 23+ permission request result call-back
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Finishes the request started in setRingtoneWithPermission using the index saved in
        // pendingRequestItem; a denied or cancelled request (empty results) sets nothing.
        switch (requestCode) {
            case EXTERNAL_STORAGE_RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case EXTERNAL_STORAGE_NOTIFICATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case EXTERNAL_STORAGE_ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, including codes handled by the superclass, so a stale item cannot
        // be used by a later grant.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Selects the track locally, then, if the adapter has an item there and the service is known,
     * hands the playlist to the service and sends the play action with TRACK_INDEX; with no
     * service reference nothing is played yet.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            // The local index moves even when no item is found, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(track) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Radio87349.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", track);

                startService(playIntent);
                // Clearing the cached view makes updatePlaybackUi take the new now-playing text
                // from the service instead of keeping the old title.
                trackTitleView = null;  // Will need to reacquire for changes

                // serviceBound is false after onStop or a disconnect while audioService still
                // holds the earlier reference, so the service is bound again here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Dispatches the control buttons by view id: play, pause and stop become service intents; prev
     * and next go to the service when it hosts this playlist and otherwise move the local index;
     * the shuffle and repeat indicators cycle modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Radio87349.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    Analytics.logEvent("Radio", "Play", "Radio87349");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Radio87349.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio87349.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service hosts another playlist (or none), only the local selection
                // moves and the list is redrawn; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Radio87349.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Radio87349.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // getPlaylistMode prefers the saved preference, so the toggle flips from the last
                // saved mode, e.g. saved SHUFFLE becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode nextMode;
                // Each tap moves on from the playlist's mode, or from OFF without a playlist.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ignores null or empty messages.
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


    /**
     * Applies the mode to the local playlist and to the one the service hosts (often the same
     * object), then saves its name under PLAYLIST_MODE, which getPlaylistMode reads back first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Always set the mode of the local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Set the mode of the hosted playlist, if there is one
        Playlist hostedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (hostedPlaylist != null) {
            hostedPlaylist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so the saved mode is readable before this method returns.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and the local playlist and saves its name under REPEAT_MODE; a
     * null or empty toastText shows nothing, as used by the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Looks the view up on first use and does nothing if the layout has no time view.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the tapped row; negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        if ("Radio" != null) {
            if (!"".equals(getAnalyticsEventName())) {
                String v = "";
                v = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87349");
            }
        }
    }

    /**
     * Builds the menu only for a valid playlist index, using the index as every item's id so
     * onContextItemSelected can find the track again.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneOfType.
            if (ringtoneAllowed && isPhoneStateAvailable()) {
                menu.add(MENU_GROUP_CONTEXT_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_CONTEXT_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_CONTEXT_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_CONTEXT_SHARE, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when the device reports a phone type; a missing TelephonyManager also counts as
     * available.
     */
    private boolean isPhoneStateAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a phone radio; only then hands item, folder and type to
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtoneOfType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream cannot be used as a ringtone
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneStateAvailable()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds pass the phone check, so they can be set
                        // on devices without telephony.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request and asks the user to open the system write-settings screen;
     * onActivityResult resumes the request when access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int item) {
        // At most one request can be pending
        pendingRequestCode = requestCode;
        pendingRequestItem = item;

        // Both buttons share one listener and are told apart by which; backing out goes to the
        // cancel listener, so every way out except OK clears the request.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system settings screen for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this one app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User choice or dismissed dialog, so clear any pending request
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // If the user backs out of the dialog, clear any pending request
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Write-settings access is a runtime grant only from API 23; below that the answer is always
     * true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException, and callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Registers an empty playlist shell with the manager, then asks the manager service to expand
     * it from the resource arrays and save the result; the outcome arrives as PLAYLIST_EXPANDED or
     * ERROR in PlaylistManagerReceiver, which also stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio87349_PlaylistManager.class);

        // Update current playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Builds "Radio87349/radio_playlist_7", the same id onCreate uses, so both paths produce
        // playlists with matching ids.
        builder.id = "Radio87349" + "/" + "radio_playlist" + "_" + 7;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Stored before the intent is sent, so the shell is available when the manager service
        // handles EXPAND.
        Radio87349_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids rather than contents are passed; the arrays are read by the manager
        // service.
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87349_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87349_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87349_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87349_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87349_playlist.json");
        // Asks the manager to write the expanded playlist to the file named above, so later loads
        // can reuse it.
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Called from onCreate() and whenever the playlist has been loaded or expanded
    private void refreshPlaylistAdapter() {
        // Creates the adapter on first call and otherwise swaps in the current playlist, restores
        // the scroll position, then performs any pending auto-play when both playlist and service
        // are present.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio87349));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored on every refresh, so a loaded or expanded playlist reopens at the saved scroll
        // position.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                // && binds tighter than ||: auto-play starts when the service is stopped, or
                // paused on a different playlist; a playing service, or one paused on this
                // playlist, is left alone.
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                final Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preference file holding the saved PLAYLIST_MODE and REPEAT_MODE names.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The mode is read from the shared player preferences. The fallbacks below are used when no
     * mode has been saved.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode constant;
        // setShuffleMode stores name(), so its own values round-trip.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // Without a saved mode: the local playlist's mode, then the service's, then SEQUENTIAL.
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
     * Scrolls to the saved first visible row, or to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index;
     * called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) occurs when no row is fully visible, for example in an empty list,
            // and is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(POSITION_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(LISTEN_KEY, playlist.playbackState.name());
                        editor.putInt(TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service hosts a playlist that isSameAs ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the track info dialog state, the status text and the refresh/expand flags; onCreate
     * reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // last stored value is saved.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * On return to an expandable playlist, refreshes ads and acts on the manager's stored status:
     * EXPANDED expands again, SAVED reloads with the 24-hour age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            switch (Radio87349_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylist(EXPANSION_TIMEOUT);
                    break;
                default:
                    break;
            }
        }
    }

    private String statusText;

    /**
     * Binds the audio and cache services, registers the three local broadcast receivers, and
     * refreshes the controls; each step is guarded so repeated starts do not bind or register
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type
        playerMode = PodcastPreferences.getPlayerType(this);

        // Start playback service
        if (!serviceBound && !bindRequested) {
            // The START action and PLAYER_TYPE extra travel in the binding intent; results arrive
            // later through audioServiceConnection.
            bindRequested = true;
            final Intent playIntent = new Intent(
                    "com.mivorio.dev396765.app375028.audio.action.START", null,
                    Radio87349.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service whenever it is not bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver; the receiver field is nulled in
            // onStop, so each onStart registers a fresh one.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        // Results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        // Results of the playlist manager's load, save and expand work.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Usually a no-op on first start, because audioService is only set when the connection
        // callback runs, and that callback refreshes the controls itself.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds both services, unregisters the receivers
     * and stops the progress loop; onStart undoes each of these.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is busy, so this save does not overlap its own save
        // or expansion.
        if (playlistExpandable) {
            // Write the playlist only while the manager is not saving or expanding it
            if (!Radio87349_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) makes the task's loop stop at its next isCancelled check, and onPostExecute
        // is then not run.
        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }

        // bindRequested is cleared too, so the next onStart binds again.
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
        // The progress loop ends here; onStart's updatePlaybackUi starts it again.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering
     * expandPlaylist.
     */
    private void loadPlaylist(long timeoutMilliset) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.action.LOAD", null,
                this, Radio87349_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87349_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliset);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager, then asks it to write the playlist file; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.action.SAVE", null,
                this, Radio87349_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87349_playlist.json");
        // Must be set before startService so the manager saves this playlist.
        Radio87349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names come from the string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Resumes a pending ringtone request once write-settings access has been granted
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes only when both pending fields are set; setRingtoneWithPermission stores
                // them again and may still need the storage permission.
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestItem);
                }
            } else {
                // Permission has not been granted, so clear any pending request
                pendingRequestCode = -1;
                // Closing the settings screen without granting access drops the request.
                pendingRequestItem = -1;
            }
        }
        // Passed to the superclass for every request code, including ours.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A toolbarColor of -1 leaves the control bar's background as it is; the accent color is
     * applied in every case, and -1 there means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * Resolves the accent color, derives the dark variant from the toolbar theme, and tints the
     * play, pause and stop icons and the title and time text with the accent color.
     */
    private void applyThemeColor(int accentColor) {
        // When -1 is passed and the theme has no toolbar_theme attribute, this.accentColor keeps
        // its previous value.
        if (accentColor == -1) {
            // No accent color specified, try to get one from the toolbar theme
            final int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Falls back to the accent color itself when no toolbar theme is available.
        accentColorDark = this.accentColor;
        final int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes),
                    this.accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(this.accentColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        // The radio controls are inflated later into this layout's ViewStub by onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87349_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, reads the
     * auto-play extra and then picks the playlist source: load or build when the manager is idle,
     * otherwise wait for the manager's broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87349_activity_title);

        // The stub is replaced by the radio control layout; an inflation that returns null hides
        // the stub.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up the click handlers
        if (playButton == null) {
            // Only play, pause and stop get listeners here.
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

        // A fixed-size list lets RecyclerView skip re-measuring itself when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Used as the app-name fallback in share texts.
        if (initialSelection == -1) {
            initialSelection = AppInfo.getAppNameResId(this);
        }

        // Restore state information
        boolean restorePlaylist;
        if (savedInstanceState != null) {
            // Restoring an open info dialog, or (below) a pending info query, makes the playlist
            // load with age 0.
            restorePlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restorePlaylist;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restorePlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status or error text into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restorePlaylist = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on fresh creation, so recreating the activity after rotation does not
            // start playback again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is started; its
        // broadcasts will deliver the playlist.
        if (!Radio87349_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio87349_track_types, R.array.Radio87349_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally loads with the 24-hour age (86400000 ms); with age 0 when restoring
                // track info.
                loadPlaylist((!showingTrackInfo && !restorePlaylist) ? EXPANSION_TIMEOUT : 0L);
            } else {
                // A non-expandable playlist is built here at once from the resource arrays, with
                // no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio87349" + "/" + "radio_playlist" + "_" + 7;
                builder = builder.fromResources(this, R.array.Radio87349_track_files,
                        R.array.Radio87349_track_titles,
                        R.array.Radio87349_track_descriptions, R.array.Radio87349_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved mode; repeat always starts OFF.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Creates the adapter and may start the auto-play track if the service is already
                // connected.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved
            // values from the restore block above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87349_track_types, R.array.Radio87349_track_files);
            }
            // Shows the refresh animation while an expansion started earlier is still running.
            if (Radio87349_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Ensure that the hardware volume keys control the music playback stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad container of audio_main.
        AdManager.loadBanner(this, banner);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, in which case lastRotation stays -1.
            lastRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the radio options menu, then removes or promotes items according to the share
        // and refresh flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable playlists and starts an animation that was
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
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
     * Cancels a running info query and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; the result is OR-ed with the superclass's, so items returning
     * false here (the shuffle items) still reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        String toastText = "";

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with a toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first, because the expanded playlist restores it when
                // the adapter is refreshed.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Refresh", "Radio87349");
                Analytics.logEvent("Radio",
                        "Refresh", null);
                result = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items count as handled only when there is a playlist.
                result = (playlist != null);
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                result = (playlist != null);
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                result = (playlist != null);
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Builds share text from the service's now-playing text and the current item's URI, or
            // from the local current item, falling back to the app name.
            case R.id.share:
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        // The placeholder no-track text is not shared.
                        if (!trackName.equals(getString(R.string.no_track))) {
                            toastText = getString(R.string.listening_to, trackName);
                        }
                    }

                    // Append URI of currently playing item, if it is to be shared
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        String currentTrack = toastText;
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += audioItem.uri;
                        toastText = currentTrack;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track or the service reference is unset, but
                    // the local playlist has a current index.
                    toastText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty only when neither source produced text.
                if (toastText.length() == 0) {
                    toastText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, initialSelection));
                }
                // Start send intent
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, toastText);
                startActivity(share);
                result = true;
                break;

            // Returns false after changing the mode, so the superclass also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Sends the stop action; reported as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio87349.this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Formats "title (artist, album, year)" with empty parts left out, appends the URI when the
     * item has one, and wraps the result in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean noArtist = (artist == null || artist.length() == 0);
                boolean noAlbum = (album == null || album.length() == 0);
                boolean noYear = (year == null || year.length() == 0);

                nowPlaying = title;
                // Example: artist "A", no album, year "1999" give "Title (A, 1999)"; only album
                // "B" gives "Title (B)"; with none of the three the title stays bare.
                if (!noArtist || !noAlbum || !noYear) {
                    nowPlaying = title + " (";
                    if (!noArtist) {
                        nowPlaying += artist;
                        if (!noAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (!noYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (!noAlbum) {
                            nowPlaying += album;
                            if (!noYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (!noYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }

                // The URI is appended after a space.
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An untitled item is described by its URI alone, or by an empty string when it
                // has none.
                nowPlaying = item.uri;
                if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                }
            }
        }
        // Always passes through the listening_to format, even when nowPlaying is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Acts on the row whose playlist index is the menu item's id; handled groups return true, and
     * unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_CONTEXT_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access is checked before the storage permission, so a request
                    // can pass through both dialogs in turn.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_RINGTONE_REQUEST, itemId);
                    }
                }
                break;

            case MENU_GROUP_CONTEXT_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_NOTIFICATION_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_NOTIFICATION_REQUEST, itemId);
                    }
                }
                break;

            case MENU_GROUP_CONTEXT_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(EXTERNAL_STORAGE_ALARM_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(EXTERNAL_STORAGE_ALARM_REQUEST, itemId);
                    }
                }
                break;

            case MENU_GROUP_CONTEXT_SHARE:
                if (shareAllowed) {
                    Intent share = null;
                    // Send intent
                    if (playlist != null) {
                        // The item is looked up by the menu item's id, which is the row's playlist
                        // index.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // The share text comes from buildNowPlayingText, with the app name as
                            // fallback.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, initialSelection));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The query itself starts in onPrepareDialog when the progress dialog is
                        // shown.
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_TASK_DIALOG_ID);
                    }
                }
                break;

            case MENU_GROUP_START_STREAMING: {
                // Download the file, then play it
                if (playlist != null) {
                    // Builds a play intent for the item and has the cache service fire it once the
                    // download completes; live streams and items that cannot be downloaded are
                    // skipped.
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep the play and load PendingIntents distinct;
                        // PendingIntents with equal intents and the same request code would
                        // otherwise be matched to one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio87349_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE",
                                    title);
                        }
                        // Carries a PendingIntent that reloads the saved playlist file.
                        Intent loadPlaylistIntent = Radio87349_PlaylistManager.createLoadIntent(this,
                                "Radio87349_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        // Flags 0 create a new PendingIntent or return the existing one for an
                        // equal intent and code.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false,
                                        true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio",
                                    "Play", "Radio87349");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_START_DOWNLOAD: {
                // Start the download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is started through an intent
                        // with autoplay off.
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_CONTEXT_PLAY:
            case MENU_GROUP_CONTEXT_RESUME:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play", "Radio87349");
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service hosts.
            case MENU_GROUP_CONTEXT_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Radio87349.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case MENU_GROUP_CONTEXT_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio87349.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the saved progress of the row to 0, first stopping playback if the row is the
            // current track of the hosted playlist, and redraws the list when anything changed.
            case MENU_GROUP_CLEAR_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        // Progress of a track that is not playing is reset only through a bound
                        // cache service.
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the item's cached file, directly or by starting the cache service with a
            // DELETE intent.
            case MENU_GROUP_DELETE_CACHE_FILE_CONTEXT: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev396765.app375028.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the managed dialogs; the info dialog's view is kept in trackInfoView so
     * updateTrackInfoViews and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Inflated with no parent; the AlertDialog provides the layout parameters.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog.OnClickListener listener = new Dialog.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                final AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                dialog = trackInfoDialog;
                break;
            }

            // Indeterminate, because the fetch reports no progress.
            case TRACK_INFO_TASK_DIALOG_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Stop the current query if any
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the dialog discards the managed instance, so the next
                            // request builds a fresh one.
                            removeDialog(TRACK_INFO_TASK_DIALOG_ID);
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
     * Runs each time showDialog displays a dialog: the info dialog refreshes its views, and the
     * progress dialog starts the matching background query for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                updateTrackInfoViews();
                break;
            }

            // Live streams get a stream status query; files get either an asset metadata task or a
            // remote one.
            case TRACK_INFO_TASK_DIALOG_ID: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Only query streams that have not already failed
                        if (isNewBadHtml(audioItem.uri)) {
                            // The query results come back through helper objects that receive this
                            // activity and the item.
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio87349_StreamInfoListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A stream matching lastBadHtml is not queried again and shows only
                            // its title and description.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                        break;
                    }

                    pendingTrackInfoItem = audioItem;
                    Radio87349_MetadataCallback callback = new Radio87349_MetadataCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        // Obtain an AssetFileDescriptor to load in the background
                        try {
                            // Asset paths are relative to the playlist folder, e.g. folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; an empty folder leaves the uri
                            // as it is.
                            String audioFilePath = audioItem.uri;
                            String localDirectory = (playlist != null) ? playlist.folder : null;
                            if (localDirectory != null && !"".equals(localDirectory)) {
                                audioFilePath = localDirectory + "/" + audioFilePath;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFilePath)});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            // The query state is dropped and the fallback is posted to the UI
                            // thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Radio87349_TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        // Any item that is not an asset is queried by its URI.
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else {
                    // Without an item there is nothing to query, so an error runnable is posted
                    // and the failure is logged.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio87349_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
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

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Clears the query state, then on the UI thread removes the progress dialog, stores the texts,
     * resets the scroll and shows the info dialog; package-private so helper objects given this
     * activity can call it.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        clearTrackInfo();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_TASK_DIALOG_ID);
                    setTrackInfo(audioItem, trackInfo);
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The label depends on whether the item's URI differs from lastBadHtml.
                    Analytics.logEvent("Radio",
                            "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html"
                                    : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the running track info query.
     */
    void clearTrackInfo() {
        // Drops the references to the task and item so later checks see no query; cancellation
        // itself happens in onDestroy and in the progress dialog's cancel listener.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called just before the info dialog is shown.
     */
    void prepareTrackInfoDialog() {
        // A newly shown info dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog from the trackInfo fields; each section's heading, divider and text
     * are shown when its text is non-empty and set to GONE otherwise.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String dialogTitleText;
                // A missing title shows the no-title string instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    dialogTitleText = trackInfoTitle;
                } else {
                    dialogTitleText = getString(R.string.track_has_no_title);
                }
                titleText.setText(dialogTitleText);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The same show-or-hide pattern repeats for album, year, shoutcast and description.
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
                    // The saved scroll offset is applied only in the description branch, since the
                    // description is the section long enough to scroll.
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout; ScrollView clamps scrollTo to
                        // the content size, so scrolling before layout would lose the offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0,
                                        trackInfoScrollY);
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the dialog texts from the item and, when a real TrackInfo is given, the stream
     * status; artist, album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcast;
        // TrackInfo.empty() is compared by reference; an empty result gets only the item title and
        // no status block.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // Add the station's now playing text below the track title
            if (trackInfo.getSongTitle().length() > 0) {
                // The station's song title goes two line breaks below the item title.
                trackInfoTitle = audioItem.title + newline + newline
                        + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // The stream status goes into the "shoutcast" section of the dialog
            shoutcast = ((trackInfo.status != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + newline
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        // The status block holds online/offline, listener counts, peak, maximum and bitrate, one
        // per line.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False for a null uri; otherwise true unless it equals lastBadHtml, so with lastBadHtml null
     * every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Adopts playlists the manager loaded or expanded, expands from scratch when loading failed,
     * and stops the refresh animation when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Loaded: takes the manager's playlist, resets repeat to OFF and shuffle to the saved
            // mode, syncs it into the service, refreshes the list and saves it back.
            if ("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the playlist to the player only if it has none or already hosts this one
                boolean updatePlayer = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                        playlist));
                // Computed before the field is replaced, so updatePlayer compares the service's
                // playlist with the one this activity had until now.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist refreshedPlaylist = Radio87349_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    // Repeat always restarts OFF here, as when the playlist is built in onCreate.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Carries the service's current track and state into the new instance before
                    // the adapter shows it.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Writes the adopted playlist back, so the next load finds this version.
                    savePlaylist();

                    // The service gets the new instance only when it had none or was hosting our
                    // old playlist.
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Show the paused state if the service is paused on this playlist
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so expand the playlist from scratch
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded: the same adoption as for a loaded playlist, without saving here, since
                // the manager saves after expanding.
                boolean updatePlayer = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
                        playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist refreshedPlaylist = Radio87349_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app375028.Radio87349.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation; valueOf
                // throws for a status name that is not a PlaylistStatus constant.
                PlaylistStatus status;
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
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
     * Moves the service's current track and playback state onto newPlaylist and hands it to the
     * service; when the service hosts a different playlist it is left untouched.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Runs only when the service already hosts a playlist; with none, the new playlist
                // is handed over without index or state changes.
                Playlist.prepare();
                // Nothing to carry over when the service already hosts the local playlist
                if (!audioServicePlaylist.matches(playlist)) {
                    // The callers set the playlist field to newPlaylist first, so this compares
                    // against the new playlist; a foreign playlist in the service makes the method
                    // return without replacing it.
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Select the service's current track in the new playlist
                    int tracker = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while its item matches the service's
                    // current item; otherwise the item is looked up in the new list, first by
                    // item, then by URI.
                    if (tracker == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(tracker),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service's index 4 no longer holds its current item, and
                            // that item sits at 6 in the new list, so the new playlist selects 6.
                            tracker = newPlaylist.indexOf(currentItem);
                            if (tracker == -1) {
                                // try the URI
                                tracker = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            tracker = -1;
                        }
                    }

                    // A track that cannot be found (-1) leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(tracker)) {
                        newPlaylist.setCurrentIndex(tracker);
                    }
                }
                // Copies the service's playback state so the list shows the right playing or
                // paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Replaces any running cache task with a new one for the current playlist.
     */
    private void startCacheSync() {
        if (expandTask != null) {
            expandTask.cancel(true);
        }
        // The task reaches this activity's fields through radio, which must be set before execute.
        expandTask = new CacheUpdateTask();
        expandTask.radio = this;
        // The default AsyncTask executor runs tasks one after another, so the new task starts
        // after any earlier one finishes.
        expandTask.execute();
    }

    /**
     * Shows OK and Cancel buttons with the same click listener; dismissing by back or outside tap
     * goes to cancelListener instead.
     */
    private void showChoiceDialog(String message,
                                  final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service hosts this playlist;
     * state changes also redraw the list and resync the cache state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so the controls stay showing this
            // playlist's state.
            if (!isPlayingThisPlaylist()) {
                // Only update the UI for this playlist
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent
                        .getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        stateString);
                switch (state) {
                    // While preparing, the pause button shows, the blinking stops and the progress
                    // resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop blinking the position
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clear progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    }

                    // The seek bar is looked up here, since onStop drops the cached one.
                    case Stopped: {
                        // Clear progress bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop blinking
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // If the UI had an error message, clear it when not playing
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Status or error text other than the no-track string is cleared once
                            // playback stops.
                            setTrackTitle("");
                        }
                        break;
                    }

                    // updatePlaybackUi restarts the one-second progress loop.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking the position
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused keeps the last position on screen and blinks it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Start blinking the progress indicator
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }
                // Every state change redraws the rows, so their playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Cache entries are reconciled after every state change, moving the
                // PLAYING/PAUSED/STOPPED marks.
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and the clock to the reported position in seconds.
                if (seekBar != null) {
                    int posn = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posn);
                    // Update elapsed time
                    setTimeCurrentText(TimeFormatter.format(posn));
                } else {
                    int posn = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(posn));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Empty text shows the no-track string; while the service is stopped, any other
                // incoming text is blanked if the current status is not the no-track string.
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // Show an error, if there is one to show
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                // Errors replace the title text and are kept in statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The two buttons are shown one at a time: pause only when playOrPause is true and this
     * playlist is hosted, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playOrPause) {
        // Example: a Paused state passes false, so play shows and pause hides.
        boolean playing = playOrPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText, which is saved across recreation and compared against the
     * no-track string by the receiver.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Refreshes title, clock and buttons from the service, and restarts the progress loop while
     * playing; does nothing unless the service hosts this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the view was dropped, so a title
                // set by a broadcast is not overwritten on every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentSeconds = audioService.getPosition();
                if (currentSeconds != -1) {
                    setTimeCurrentText(TimeFormatter.format(currentSeconds));
                } else {
                    setTimeCurrentText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single loop queued; repeated calls would otherwise
                    // queue several loops and tick faster than once a second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles cache entries with the files on disk and the service's playback state on a
     * background thread; returns whether any entry changed, and the list is redrawn only then.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Back-reference to the activity, set by startCacheSync before execute.
         */
        Radio87349 radio;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean modified = false;

            // No playlist or no cache service means nothing is checked and false is returned.
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // Cached files count as present only while external storage is mounted.
                final boolean cachingEnabled = isExternalStorageMounted();
                final boolean downloadingEnabled = NetworkState.isDownloadAllowed();
                boolean isCurrentItemPlaying = false;
                // Placeholder item, so isSameAs below always gets a non-null item even when this
                // playlist is not playing.
                AudioItem currentItem = AudioItem.empty();
                if (radio.audioService != null) {
                    isCurrentItemPlaying = radio.playlist.isSameAs(radio.audioService
                            .getPlaylist());
                    if (isCurrentItemPlaying) {
                        currentItem = radio.audioService.getCurrentItem();
                    }
                    int count = radio.playlist.size();
                    AudioItem item;
                    boolean isPlayingItem = false;
                    String uri;
                    CacheItem cacheItem;
                    CacheItem.CacheState state;
                    boolean updated;
                    for (int item_index = 0; item_index < count
                            && !isCancelled(); ++item_index) {
                        // Look up the cache info for each uri in the playlist
                        item = radio.playlist.getItem(item_index);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        // Marks the one item the service is playing, when the service hosts this
                        // playlist.
                        isPlayingItem = item.isSameAs(currentItem);
                        // Items without a cache entry skip the file checks but can still get the
                        // playing state below.
                        if (radio.audioCacheService.hasItem(uri)) {
                            cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A cached item whose file is gone, or unreadable because storage is
                            // unmounted, loses its cached flag.
                            if (cacheItem.cached) {
                                // Verify the cached file still exists
                                updated = (cachingEnabled)
                                        && (radio.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(
                                        radio.audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                        .exists();
                                if (!updated) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded item is marked cached when its file exists and
                                // reset to NONE otherwise; both count as a change.
                                updated = (cachingEnabled)
                                        && (radio.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(
                                        radio.audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                        .exists();
                                if (updated) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            // The queued retry and the playing reset below use the state from the
                            // entry read at the top of this iteration.
                            state = cacheItem.state;
                            // Retry queued downloads when downloading is possible
                            if (downloadingEnabled
                                    && (state == CacheItem.CacheState.QUEUED)) {
                                // Queued items are retried only when downloads are allowed, and
                                // never for live streams or items that cannot be downloaded.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            // Reset playing states of items that are no longer played
                            else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                // A playing or streaming mark is reset to STOPPED when the service
                                // hosts another playlist or this is not its current item.
                                if (!isCurrentItemPlaying || !isPlayingItem) {
                                    radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // Take the playing and paused states from the audio service
                        if (isCurrentItemPlaying && isPlayingItem) {
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (radio.audioService.isPlaying()) {
                                radio.audioCacheService
                                        .setItemStatus(
                                                uri,
                                                radio.audioService
                                                        .isStreaming() ? CacheItem.CacheState.STREAMING
                                                        : CacheItem.CacheState.PLAYING);
                                modified = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued retries and playing marks
                    // are left as they are.
                    int count = radio.playlist.size();
                    AudioItem item;
                    String uri;
                    CacheItem cacheItem;
                    boolean updated;
                    for (int item_index = 0; item_index < count
                            && !isCancelled(); ++item_index) {
                        item = radio.playlist.getItem(item_index);
                        if (item == null) {
                            continue;
                        }
                        // Look up the cache info for each uri in the playlist
                        uri = item.uri;
                        if (radio.audioCacheService.hasItem(uri)) {
                            cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                // Verify the cached file still exists
                                updated = (cachingEnabled
                                        && radio.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 &&
                                        new File(
                                        radio.audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                        .exists());
                                if (!updated) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                updated = (cachingEnabled
                                        && radio.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 &&
                                        new File(
                                        radio.audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                        .exists());
                                if (updated) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Also false when the task was cancelled before any change.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // Skips the redraw after cancellation, when nothing changed, or when the list is gone.
            if (!isCancelled() && modified && radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
