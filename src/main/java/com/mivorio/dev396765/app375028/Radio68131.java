/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and plays it
 * through a bound AudioService while a bound AudioCacheService keeps per-item download and play
 * state. The playlist is either built from resource arrays or loaded and expanded by
 * Radio68131_PlaylistManager, whose results come back as local broadcasts. Playback state,
 * position and title broadcasts update the buttons, seek bar, time text and blinker, then start a
 * CacheSyncTask that reconciles cache entries off the main thread. Services are bound and
 * receivers registered in onStart, and all are released in onStop. Context-menu actions set sounds
 * after permission round trips, share tracks, show track info and drive downloads.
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
 * The activity is its own click, row-click and row-context-menu listener, so the adapter created
 * in updateList calls back into onItemClick and onCreateItemContextMenu. The receivers, service
 * connections and dialog callbacks run on the main thread, while CacheSyncTask.doInBackground
 * reads the same fields from a worker thread.
 */
public class Radio68131 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String NO_TRACK_TITLE = "";
    /**
     * Marks "no custom color". With it, applyThemeColors takes the accent from the toolbar theme's
     * text color, and onToolbarSwatchReady leaves the controls background alone when the dark
     * color equals it.
     */
    private static final int COLOR_DEFAULT = -1;

    // Track info views and string holders
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's text. onSaveInstanceState reads it from the scroll
     * view while the dialog shows, and onCreate restores it (0 when absent).
     * prepareTrackInfoDialog resets it to 0 for new info, and updateTrackInfoViews applies it
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * The strings shown in the track info dialog. showTrackInfo fills them, updateTrackInfoViews
     * hides any row whose string is null or empty, and all six are saved and restored across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is requested. onContextItemSelected sets it before showing
     * TRACK_INFO_QUERY_DIALOG, onPrepareDialog starts the fetch for it, and clearTrackInfo or a
     * cancel clears it. While it is non-null it is saved under GettingTrackInfo, so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem infoItem;
    /**
     * The running info fetch, kept so that a cancel of the progress dialog, or onDestroy, can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose status page failed earlier. isNewBadHtml refuses a fetch for a URL equal to
     * it, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * State held across a permission round trip: the sound request code (1 ringtone, 2
     * notification, 3 alarm) and the list position. Both stay set while a dialog, the settings
     * screen or the permission prompt is open. -1 means nothing is pending, and every ending path
     * resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private TextView titleView;
    private SeekBar progressBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only when onCreateOptionsMenu left it in the menu. When it is
     * null, refresh animations are deferred through progressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * True when the playlist comes from Radio68131_PlaylistManager (loaded from JSON or expanded)
     * rather than being built directly from resources. It decides whether onStop saves the list
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the context menu entries and the toolbar share action. All start true, and none
     * is reassigned in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the refresh item stays in the options menu. It is saved and restored with the
     * instance state.
     */
    private boolean needsRefresh;
    private boolean configChanging;
    /**
     * Set when a refresh animation was requested before the menu item existed. onCreateOptionsMenu
     * starts the animation when it finds this true, and both startRefreshAnimation and
     * stopRefreshAnimation clear it once the item is there.
     */
    private boolean progressWhenReady;
    private int lastRotation = -1;
    /**
     * Track to start once the player is connected, read from the AutoPlayTrack intent extra on a
     * fresh launch; -1 means none. onServiceConnected or updateList consumes and resets it, and it
     * takes precedence over autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Last text passed to setTitleText. It is kept even when the title view is missing, so it
     * survives in the saved state. The receivers compare it with the no_track string before
     * blanking the title.
     */
    private String statusText;
    /**
     * Whether the track info dialog is meant to be visible. The dialog's OK and cancel clear it,
     * and updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private int baseColor = -536870913;
    private int swatchColor;
    private int accentColor = -536870913;
    private boolean blinkVisible = false;

    /**
     * Argument for AppInfo.getAppName when building share text. It is filled once in onCreate from
     * AppInfo.getAppNameResId.
     */
    int stationIndex = -1;

    private static boolean autoStartEnabled = true;

    /**
     * Static, so every instance of this activity uses the same checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until the unbind. bindRequested covers the gap
     * between bindService and the connection callback, so onStart does not bind twice. onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The bound cache service and its flag. onServiceDisconnected clears only the flag, so code
     * that uses the service checks cacheService for null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheLookupTask;
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * Created along with the activity on the main thread, so the runnables posted to it (track
     * info display, fallbacks, errors) run there.
     */
    private final Handler handler = new Handler();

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
        return getString(R.string.Radio68131_activity_title);
    }

    /**
     * Receives playback broadcasts from AudioService through LocalBroadcastManager, on the main
     * thread. Every message is ignored unless the service's queue is this activity's playlist, so
     * playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingRadio = isPlayingPlaylist();

            if (!isPlayingRadio) {
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for null or for any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the service's now-playing text and the pause button. It
                    // stops the blinker and forces the time text visible, since the blinker may
                    // have left it hidden, and resets the bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing: updateNowPlaying refreshes the time and restarts the one-second
                    // progress loop.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused: the blinker starts toggling the time text's visibility until a later
                    // state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped: the seek bar is looked up again because onStop sets the reference
                    // to null.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it does not already show the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText(NO_TRACK_TITLE);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Runs after every state change so the list rows redraw against the new state.
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change restarts the background cache reconciliation and cancels any
                // run still in progress.
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. A real title that arrives
                // while the service is stopped is blanked instead, unless the title already reads
                // no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = NO_TRACK_TITLE;
                        }
                    }
                }
                setTitleText(title);
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives Radio68131_PlaylistManager results. The manager hands playlists over through its
     * static current-playlist slot rather than in the Intent, so each handler reads
     * Radio68131_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it asks whether the service is playing
                // the old list. A service with no queue counts as playing this one.
                boolean playingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // A loaded or expanded list always starts with repeat OFF and with the shuffle
                // mode from getShuffleMode, whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio68131_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list here, keeping its current track where it can,
                    // before the adapter is rebound to the list.
                    syncServicePlaylist(playlist);
                    updateList();
                    // Writes the loaded list back through the manager with the modes just applied.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // The loaded list replaced the one the service was playing. If that playback
                    // is paused, the time text must resume blinking.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources by an EXPAND
                // request.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio68131_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING has an effect, and it
                // ends the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Yields the lowercase event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item and wraps it in the listening_to string. After a title,
     * whichever of artist, album and year are present follow in parentheses, joined by ", ". An
     * item with a URL then gets a space and its uri. Example: title "Song", artist "A", no album,
     * year "1999" and no URL gives "Song (A, 1999)". Without a title the uri alone is used. A null
     * item, or one with neither title nor uri, gives an empty inner text.
     */
    private String describeItem(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one of the three parts is present, so
                // a bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = songTitle + " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        // Without an artist, the first present part opens the list, so no leading
                        // ", " appears: album "B" and year "2000" give "(B, 2000)".
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += year;
                            }
                        }
                    }

                    trackTitle += ")";
                } else {
                    trackTitle = songTitle;
                }

                if (audioItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                String mediaUrl = audioItem.uri;
                if ((mediaUrl != null) && mediaUrl.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Starts the WRITE_SETTINGS round trip for a sound request by storing the code and list
     * position and showing a rationale. OK opens the system write-settings screen for this package
     * with request code 50, which onActivityResult picks up. Cancel, any other button or backing
     * out clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int soundType) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = soundType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        // The result returns to onActivityResult under code 50, which checks the
                        // permission again and resumes the pending request.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                };
        showPermissionRationale(message, listener, onCancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Backing out
     * goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
    }

    @Override
    protected boolean isParentReachable() {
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sets a sound once the storage permission is held. The request codes 1, 2 and 3 equal
     * MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM because Menu.FIRST is 1. soundType here
     * carries the list position, which becomes setAsSound's first argument. With the permission
     * held it acts at once. Otherwise it asks, showing a rationale first when the platform says
     * one should be shown, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int requestPermissionsRequestCode, int soundType) {
        pendingPermissionRequest = requestPermissionsRequestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field still holds the code set on entry, so the prompt's
                                // result arrives under the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio68131.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                            }
                        };
                showPermissionRationale(message, listener, onCancel);
            } else {
                // Without a rationale the system prompt appears directly. The pending pair stays
                // set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio68131.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestPermissionsRequestCode);
            }
        } else {
            // Permission already held: the code is mapped to a RingtoneManager type and acted on,
            // and the pending pair is cleared, since no callback follows.
            switch (requestPermissionsRequestCode) {
                case 1: {
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. Its result code is ignored
     * because the permission itself is checked again. If it was granted and a request is still
     * pending, setSoundWithPermission continues, and it may still ask for storage. Otherwise the
     * pair is dropped. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingSoundType != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingSoundType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. Only the first grant result is read, because
     * a single permission was requested. The pending pair is cleared afterwards on every path,
     * including codes that are passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(nameId);
    }

    private Toast toast = null;

    /**
     * A single Toast is created lazily and reused, and each message replaces its text. Null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Only a fully mounted volume counts; a read-only or absent volume does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid position and a non-null item.
     * Live streams cannot become sounds, and a ringtone is refused on devices without telephony;
     * every refusal shows a long toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String soundName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream,
                                soundName);
                        Toast.makeText(this,
                                message,
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundName);
            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated first, so the saved state holds the text even when no view exists yet.
     * The view is looked up lazily because onStop and playTrack set titleView to null.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily. The blinker and the progress loop use timeView only after a call
     * here has set it.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Cancels a previous run and starts a fresh task, because an AsyncTask executes only once and
     * only the latest reconciliation should report changes. activity must be set before execute,
     * since doInBackground reads it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True only when the service is bound and its queue is this list by isSameAs. Most UI updates
     * are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes time and buttons from the service, but only when it plays this list. The title is
     * written only when titleView is null, which after playTrack or onStop forces a fresh lookup
     * and rewrite. A position of -1 shows "0:00". While the service plays, the one-second progress
     * loop is restarted; removing the pending callback first keeps a single loop alive.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlayingPlaylist()) {

            if (audioService.hasTrack()) {

                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The flag is ANDed with ownership, so the Play button shows when the service plays another
     * list. After each call exactly one of Play and Pause is visible, where both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying &= isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect the service comes from the binder's serviceRef, whose get may return null; that
     * is checked before use. If the service already holds a non-empty queue that isSameAs this
     * list, that instance is adopted, so its current index wins, and the adapter is pointed at it.
     * An empty or missing queue gets this list instead. Pending auto-play then starts, with
     * autoPlayTrack before autoPlayFirst.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if ((audioService != null) && isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentQueue = audioService.getPlaylist();
                if ((currentQueue != null) && (currentQueue.size() != 0)) {
                    if (playlist.isSameAs(currentQueue)) {
                        playlist = currentQueue;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentQueue);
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
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache service is told which cache file is current and to load this screen's own file
     * before the first reconciliation runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Radio68131_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLookupTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkController blinker = new BlinkController(
            new Runnable() {

                // Each call flips the time text between visible and invisible; how often it runs
                // is up to BlinkController. The receivers force the text visible again when they
                // stop the blinker.
                @Override
                public void run() {
                    if (timeView != null) {
                        timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service once a second while it plays, and -1 means no position, shown as "0:00".
     * The loop reposts itself only while isPlaying, so it ends by itself after a pause or stop. It
     * posts on the seek bar when there is one, else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * A missing TelephonyManager is treated as telephony being present. Only PHONE_TYPE_NONE
     * counts as absent, and that blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With COLOR_DEFAULT the accent comes from the toolbar_theme text color; if that attribute is
     * missing, the accent keeps its previous value. baseColor is then derived from the accent as
     * the theme's secondary color, or equals the accent when there is no attribute. Play, pause,
     * stop, title and time all take the accent.
     */
    private void applyThemeColors(int customBaseColor) {

        if (customBaseColor == COLOR_DEFAULT) {
            int attribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                customBaseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attribute));
                accentColor = customBaseColor;
            }
        } else {
            accentColor = customBaseColor;
        }

        baseColor = accentColor;
        int attribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            baseColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attribute), accentColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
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

    /**
     * The baseColor parameter, not the field, goes to applyThemeColors. The controls' background
     * takes the dark swatch only when one was found.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int baseColor) {
        if (darkColor != COLOR_DEFAULT) {
            this.swatchColor = darkColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(baseColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The stub must be inflated before the buttons are looked up, since they live in
     * radio_controls. The playlist then comes from one of three paths: saved JSON through the
     * manager, a direct build from resources, or a load already under way whose result arrives by
     * broadcast once onStart registers the receivers.
     */
    @Override
    public void onCreate(Bundle savedState) {
        // Local flag that is true when the info dialog was showing or a fetch was pending
        // (infoItem was saved). The field gets only the saved showing flag.
        boolean showingTrackInfo;

        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68131_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared inside radio_controls instead of giving the inflated
            // view the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppInfo.getAppNameResId(this);
        }

        // Restores the track info strings, title and flags written by onSaveInstanceState.
        // TrackInfoScrollY defaults to 0 when the dialog was not showing.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            infoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedState.getString("TrackInfoTitle");
            trackAlbum = savedState.getString("TrackInfoAlbum");
            trackArtist = savedState.getString("TrackInfoArtist");
            trackYear = savedState.getString("TrackInfoYear");
            trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The restored title is shown at once rather than waiting for the service to report
            // one.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch; after recreation the same intent would
        // otherwise start its track again.
        if ((intent != null) && (savedState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, this activity picks the source itself.
        if (!Radio68131_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio68131_track_types,
                            R.array.Radio68131_track_files);
            // Expandable lists are loaded from Radio68131_playlist.json through the manager. A
            // file up to 24*60*60*1000 = 86,400,000 ms (one day) old is accepted.
            if (playlistExpandable) {
                needsRefresh = true;
                // Track info being shown or fetched forces a fresh load
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A fixed list is built synchronously from the four resource arrays, with the same
                // id and modes that refreshPlaylist uses, and shown at once. No manager round trip
                // happens.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio68131/radio_playlist_19";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio68131_track_files,
                        R.array.Radio68131_track_titles,
                        R.array.Radio68131_track_descriptions,
                        R.array.Radio68131_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateList();
            }
        } else {
            // A load is already running and its result arrives as a broadcast. Expandability is
            // recomputed only on a fresh start, since a restored state already carries it. A
            // running expansion shows the refresh animation, deferred until the menu exists.
            if (savedState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio68131_track_types,
                                R.array.Radio68131_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio68131_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors come from the theme first; onToolbarSwatchReady applies them again once a swatch
        // arrives.
        applyThemeColors(COLOR_DEFAULT);
    }

    /**
     * Binds both services and registers the three local receivers. The player is bound only when
     * it is neither bound nor already requested, and the cache only when it is not bound. Each
     * receiver is created and registered only while its field is null, and onStop unregisters and
     * nulls it, so each start/stop pair registers it once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read fresh on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null,
                    this, AudioService.class);
            // Player type 3 matches the value of audioService.playerType set throughout this class.
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        IntentFilter filter;

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once when the service is still bound from before; otherwise
        // onServiceConnected does it.
        updateNowPlaying();
    }

    /**
     * On return from the stopped state, manager-backed lists are refreshed. An EXPANDED status
     * runs the expansion again, and a SAVED status reloads the JSON with the same one-day limit as
     * onCreate. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio68131_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause so that updateList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves a manager-backed list unless the manager is already saving, then cancels
     * reconciliation, unbinds both services, unregisters the receivers and drops cached views.
     * bindRequested is reset together with serviceBound so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio68131_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        // Cached views are cleared so that later updates look them up again.
        titleView = null;
        // The progress loop ends here; the service connection in onStart starts it again.
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist travels through the manager's static slot, so it must be set before
     * startService; the Intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.action.SAVE", null,
                this, Radio68131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Radio68131_playlist.json");
        Radio68131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * allowedAge is the maximum file age in milliseconds. The outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long allowedAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.action.LOAD", null,
                this, Radio68131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Radio68131_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
        startService(intent);
    }

    /**
     * Keeps the share action as a toolbar icon when enabled and removes it otherwise. The refresh
     * item stays only when needsRefresh is set. It is then stored so refresh animations can expand
     * it, and an animation requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialog ids, passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_QUERY_DIALOG = 3;

    /**
     * Builds each managed dialog once. The info dialog inflates audio_track_info into
     * trackInfoView, which updateTrackInfoViews fills, and its OK and cancel both mark it hidden.
     * The query dialog is an indeterminate progress dialog. Cancelling it stops the fetch and
     * removes the dialog, so the dialog is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                        })
                        .create();
                break;
            }
            case TRACK_INFO_QUERY_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(TRACK_INFO_QUERY_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, so each showing of the query dialog starts a new fetch for
     * infoItem. Live streams use StreamInfoTask unless the URL failed before. Bundled assets use
     * AssetInfoTask on an AssetFileDescriptor, and anything else uses RemoteTrackInfoTask. With no
     * item, an error runnable is posted and an analytics event is logged.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                updateTrackInfoViews();
                break;
            }
            case TRACK_INFO_QUERY_DIALOG: {
                final AudioItem pendingItem = infoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // A live URL whose status page failed before (lastBadHtml) is not
                        // fetched again; an empty info dialog is shown straight away.
                        if (isNewBadHtml(pendingItem.uri)) {
                            infoItem = pendingItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio68131_StreamInfoListener(this, pendingItem));
                            infoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackInfo.empty());
                        }
                    } else {
                        infoItem = pendingItem;
                        Radio68131_MetadataCallback callback = new Radio68131_MetadataCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder: folder "music"
                                // and uri "a.mp3" open "music/a.mp3". A null or empty folder
                                // leaves the uri as it is.
                                String assetPath = pendingItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // openFd failed, so the fetch state is cleared and a fallback
                                // runnable for the item is posted to the handler.
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio68131_TrackInfoFallback(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio68131_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL is never fetched.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Called by the info callbacks with the result. The pending fetch state is cleared first. The
     * rest is posted to the main-thread handler, where the query dialog is removed, the fields are
     * filled and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_QUERY_DIALOG);
                    String liveStatus;
                    // TrackInfo.empty() is compared by identity. Both it and null give a dialog
                    // with the title only and no status text.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        // A song title adds a blank line: item title "Station" and song "Tune"
                        // give "Station", an empty line, then "Tune".
                        trackTitle = trackInfo.getSongTitle().length() > 0 ?
                                (item.title + newline + newline + trackInfo.getSongTitle()) :
                                item.title;
                        // A non-zero status reads as online. Current and unique listeners, peak,
                        // maximum and bitrate follow, one per line.
                        liveStatus = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                        liveStatus = "";
                    }
                    trackShoutcast = liveStatus;
                    // These rows are blanked so that updateTrackInfoViews hides them for stream
                    // info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new result starts scrolled to the top.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The label records whether the URL differs from the last failed one.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the track info dialog's views from the track fields.
     */
    void updateTrackInfoViews() {
        // Each of the five sections shows its heading, rule line and text only when its string is
        // non-empty; otherwise all three are GONE. The title falls back to track_has_no_title.
        // Nothing happens until the dialog view exists and showingTrackInfo is true.
        TextView textView;
        View view;

    if (showingTrackInfo) {
        if (trackInfoView != null) {
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ?
                        trackTitle : getString(R.string.track_has_no_title));
            }
            view = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (view != null) {view.setVisibility(View.VISIBLE);}
                if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {view.setVisibility(View.GONE);}
                if (lineView != null) {lineView.setVisibility(View.GONE);}
                if (textView != null) {textView.setVisibility(View.GONE);}
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (view != null) {view.setVisibility(View.VISIBLE);}
                if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {view.setVisibility(View.GONE);}
                if (lineView != null) {lineView.setVisibility(View.GONE);}
                if (textView != null) {textView.setVisibility(View.GONE);}
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (view != null) {view.setVisibility(View.VISIBLE);}
                if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {view.setVisibility(View.GONE);}
                if (lineView != null) {lineView.setVisibility(View.GONE);}
                if (textView != null) {textView.setVisibility(View.GONE);}
            }
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (view != null) {view.setVisibility(View.VISIBLE);}
                if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {view.setVisibility(View.GONE);}
                if (lineView != null) {lineView.setVisibility(View.GONE);}
                if (textView != null) {textView.setVisibility(View.GONE);}
            }
            view = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (view != null) {view.setVisibility(View.VISIBLE);}
                if (lineView != null) {lineView.setVisibility(View.VISIBLE);}
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the new text has been laid
                        // out.
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                }
            } else {
                if (view != null) {view.setVisibility(View.GONE);}
                if (lineView != null) {lineView.setVisibility(View.GONE);}
                if (textView != null) {textView.setVisibility(View.GONE);}
            }
        }
    }
    }

    /**
     * Only drops the references; nothing is cancelled here.
     */
    void clearTrackInfo() {
        infoTask = null;
        infoItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The scroll offset is read live only while the dialog shows; otherwise the key is not written
     * and onCreate falls back to 0. A pending infoItem is saved so that the restore sees a fetch
     * in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shuffle items update the mode but leave handled false, so the superclass also sees them.
     * Repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop is sent as a service intent, so the service itself changes its state.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The share text prefers the service's now-playing text plus its current item's URL,
            // even when the service plays another list. Without a track it describes this list's
            // current item, and failing both it names the app.
            case R.id.share: {
                String title = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The list position is saved before the expand request replaces the list.
            case R.id.refresh: {
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Refresh", "Radio68131");
                Analytics.logEvent("Radio",
                        "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Play hands this list to the service and starts it at the list's current index, or 0 without
     * a list. Prev and next go to the service only when it plays this list; otherwise only the
     * list's own cursor moves and the rows redraw. The shuffle and repeat indicators cycle modes
     * and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            Intent intent;
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio",
                            "Play", "Radio68131");
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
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
            } else if (buttonId == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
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
            } else if (buttonId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Each tap moves the playlist's mode on to the next one; OFF without a playlist.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu.FIRST is 1, so the groups are 1, 2, 3, 4 and 6. The first three double as permission
     * request codes, and each item's id carries the list position.
     */
    private static final int MENU_RINGTONE = Menu.FIRST;
    private static final int MENU_NOTIFICATION = Menu.FIRST + 1;
    private static final int MENU_ALARM = Menu.FIRST + 2;
    private static final int MENU_SHARE = Menu.FIRST + 3;
    private static final int MENU_TRACK_INFO = Menu.FIRST + 5;

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio",
                "Play", "Radio68131");
    }

    /**
     * Moves the list's cursor, then plays only when the adapter has an item at the index and the
     * service exists; otherwise only the cursor changes. titleView is nulled so the next
     * updateNowPlaying rewrites the title. If the service is not bound, it is bound with the play
     * intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem =
                playlistAdapter != null ?
                playlistAdapter.getItem(index) :
                        null;

        if ((currentItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Adds entries for a valid position only: track info when the item exists, ringtone only on
     * telephony devices, then notification, alarm and share according to their switches. Every
     * entry's id is the position, and its group picks the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position and the group picks the action. An id of -1 goes straight
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // Track info always consumes the selection; showing the query dialog starts the fetch.
        if (group == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    infoItem = audioItem;
                    showDialog(TRACK_INFO_QUERY_DIALOG);
                }
            }
            return true;
        }

        Intent intent;

        switch (group) {
            // The sound entries first need WRITE_SETTINGS, then storage. Both paths carry the
            // group as the request code, together with the position.
            case MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_RINGTONE, position);
                    } else {
                        requestWriteSettings(MENU_RINGTONE, position);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(MENU_NOTIFICATION, position);
                    }
                }
                break;
            }
            case MENU_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_ALARM, position);
                    } else {
                        requestWriteSettings(MENU_ALARM, position);
                    }
                }
                break;
            }
            // The share text comes from describeItem. Failures show a toast and start no activity.
            case MENU_SHARE: {
                if (shareEnabled) {
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackTitle = describeItem(audioItem);

                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            intent = null;
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        intent = null;
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Group 11 downloads the item and plays it once done. A PendingIntent wraps a PLAY
            // intent carrying the index, player type 3, the playlist id, the manager prefs name
            // and the title. The PLAY intent also carries a second PendingIntent that reloads the
            // playlist JSON. Each PendingIntent gets a fresh RequestCodes.next() value.
            case 11: {
                // Download the track, then play it from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68131_PlaylistManager.getPrefsName());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio68131_PlaylistManager.createLoadIntent(this,
                                "Radio68131_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carrying AUTOPLAY and the PendingIntent starts it.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio",
                                    "Play", "Radio68131");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without auto-play, either directly or through a DOWNLOAD intent.
            // Live streams and items that cannot be downloaded are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download, and only while the cache service is set.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Play", "Radio68131");
                break;
            }
            // Groups 16 and 17 pause or stop playback only when the position is the current track
            // of the list the service is playing.
            case 16: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Group 18 resets the saved progress to 0, stopping playback first when the item is
            // the one playing. The rows redraw only when something changed; without the cache
            // service, an item that is not playing changes nothing.
            case 18: {
                if ((audioService != null) && (playlist != null)) {

                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, either directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheFile(audioItem.uri);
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

    /**
     * Saves the first fully visible row, or 0 when there is none. With a playlist it also saves
     * the playback state name and the current index, and it commits synchronously to this
     * activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, 0 by default; updateList calls it after each rebind.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode saved under PLAYLIST_MODE, else the list's or the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A saved string must be a ShuffleMode name; Enum.valueOf throws otherwise.
        Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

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

    /**
     * Sets the repeat mode on the service and on the list and saves it under REPEAT_MODE. A
     * non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The mode goes to both this list and the service's queue, which may be different objects. It
     * is saved under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentQueue;
        if (audioService != null) {
            currentQueue = audioService.getPlaylist();
        } else {
            currentQueue = null;
        }
        if (currentQueue != null) {
            currentQueue.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. An expander with this
     * screen's id, the AUTOMATIC source and the current modes seeds the manager's static slot
     * first. SAVE_AFTER_EXPANDING makes the manager save the result. A PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast ends the animation started here.
     */
    private void refreshPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev396765.app375028.Radio68131.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio68131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio68131/radio_playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio68131_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68131_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68131_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68131_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68131_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                "Radio68131_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With no menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * On the first call this creates the adapter with this activity as its listeners; later calls
     * only swap the playlist. After the scroll position is restored, pending auto-play runs when
     * the service is set and is either stopped or paused on another list. autoPlayTrack is cleared
     * whether or not it played.
     */
    private void updateList() {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio68131);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !isPlayingPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !isPlayingPlaylist))) {
                    playTrack(0);
                }
            } else {
                // No auto-play is pending, so autoPlayFirst is left untouched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    // Hands a newly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service's queue does not match
        // the current list and is not the same list as the new one, the service is left alone. If
        // it is the same list, its index is kept when the item there equals the service's current
        // item. Otherwise the new list is searched for that item, then for its uri, and a valid
        // result becomes the new list's index. The new list then takes the service's state and
        // replaces its queue.
        if (audioService != null && newPlaylist != null) {
            Playlist currentQueue = audioService.getPlaylist();

            if (currentQueue != null) {
                Playlist.prepare();
                if (!currentQueue.matches(playlist)) {
                    if (!currentQueue.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentQueue.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(
                            currentQueue.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Reconciles the cache states of the playlist items with the files on disk and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Reconciles cache entries with the files on disk and with playback. doInBackground reads
         * the activity's fields from a worker thread and returns true when any entry changed.
         * onPostExecute then redraws the rows unless the run was cancelled. activity must be set
         * before execute.
         */
        Radio68131 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Storage and network state are each sampled once per run.
                boolean isMounted = isExternalStorageMounted();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled, and both startCacheSync and
                    // onStop cancel it.
                    for (int count = 0; (count < size) && !isCancelled(); count++) {
                        AudioItem item = activity.playlist.getItem(count);
                        if (item == null) { continue; }

                        String path = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only items the cache already holds have their entries reconciled; the
                        // current-item update below runs regardless.
                        if (activity.cacheService.hasItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                // A downloaded file counts as present only while storage is
                                // mounted and the file exists; else it is marked not present.
                                boolean fileExists =
                                        isMounted &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(
                                                cacheItem.fileName))).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        isMounted &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(
                                                cacheItem.fileName))).exists();
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state =
                                    cacheItem.state;
                            // Queued downloads start only while downloads are allowed, and never
                            // for live streams or for items that cannot be downloaded.
                            if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                if (!isPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The item the service plays takes STREAMING, PLAYING or PAUSED from the
                        // service. Any other service state changes nothing and moves on to the
                        // next item.
                        if (isPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the file checks run, and play states are left as they
                    // are.
                    int size = activity.playlist.size();
                    for (int count = 0; (count < size) && !isCancelled(); count++) {
                        AudioItem item = activity.playlist.getItem(count);
                        if (item == null) { continue; }

                        String path = item.uri;

                        if (activity.cacheService.hasItem(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                boolean fileExists =
                                        isMounted &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(
                                                        cacheItem.fileName))).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        isMounted &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(
                                                        cacheItem.fileName))).exists();
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path,
                                            CacheItem.CacheState.NONE);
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

        /**
         * Redraws the rows only when the run was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            boolean changed = result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
