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
 * Activity that lists the Radio169580 playlist and controls its playback through AudioService.
 */
public class Radio169580 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Colors
    private int accentColor = 0xdfffffff;
    /**
     * Set from accentColor in applyThemeColor and replaced by the toolbar theme's secondary color
     * when the theme attribute resolves.
     */
    private int accentColorDark = 0xdfffffff;
    /**
     * Only written by onToolbarSwatchReady when the swatch is not -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarSwatch;

    // Time and track fields
    private TextView currentTimeView;
    /**
     * Cached lookup; playTrack and onStop set it back to null, and updatePlaybackUi only writes
     * the now-playing title while it is null, so nulling it forces the next refresh to rewrite the
     * title.
     */
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; it is saved as
     * "StatusText" and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Found lazily by resetProgress and dropped in onStop; progressUpdater and the position
     * broadcast update only the time label while it is null.
     */
    private SeekBar seekBar;

    // Playback buttons
    private ImageButton playButton;
    /**
     * Looked up lazily by onCreate and updatePlayControls, which swaps the play and pause buttons'
     * visibility.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** Track to start playing as soon as the service is bound, or -1. */
    private int autoPlayTrack = -1;

    /** True while we are bound to AudioService. */
    private boolean serviceBound = false;

    /** True if we attempted or are attempting to bind to AudioService. */
    private boolean bindRequested = false;

    /** True if the first track should start playing as soon as we bind to the service. */
    private boolean autoPlayPending;

    /** True if tracks may be set as the ringtone. */
    private boolean ringtoneAllowed = true;

    /** True if tracks may be set as the notification sound. */
    private boolean notificationAllowed = true;

    /** True if tracks may be set as the alarm sound. */
    private boolean alarmAllowed = true;

    /** True if we should show the share context menu option. */
    private boolean shareAllowed = true;

    /** Controls whether the Share menu option is visible or not. */
    private boolean showShareAction = true;

    /** The LocalBroadcastManager through which the services report to us. */
    private LocalBroadcastManager localBroadcast;

    /** The service running the audio player. */
    private AudioService audioService;

    /** The Receiver we use to find out about AudioService events. */
    private AudioServiceReceiver audioReceiver;

    /** The service running the download cache manager. */
    private AudioCacheService cacheService;

    /** True while we are bound to AudioCacheService. */
    private boolean cacheBound;

    /** Cleared when the cache service disconnects. */
    private TrackInfoLoader cacheProgressListener;

    /** The Receiver we use to get notified when a ringtone has been set. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The Receiver we use to get notified by the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Synchronizes the cache state of the playlist items. */
    private CacheSyncTask cacheTask;

    /** The currently active playlist. */
    private Playlist playlist;

    /** The recycler view to display the playlist. */
    protected RecyclerView recyclerView;

    /** The layout manager for the recycler view. */
    protected LinearLayoutManager layoutManager;

    /** The progress/refresh item if it's present. */
    private MenuItem refreshItem;

    /** Set this flag if we need to start the progress indicator. */
    private boolean progressPending;

    /** Controls whether or not we have a refresh button. */
    private boolean needsRefresh;

    /** Blinks the current time display while playback is paused. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so consecutive ticks alternate
            // hidden and shown; stopBlinking forces the view back to VISIBLE in case the last tick
            // hid it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Visibility the current time display gets on the next blink. */
    private boolean blinkVisible = false;

    /** The handler we use to post UI updates. */
    private final Handler handler = new Handler();

    /** The display rotation when the activity was created. */
    private int displayRotation = -1;

    /** True while the track info dialog is showing. */
    boolean showingTrackInfo;

    // Fields for holding track information
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The track whose information is being fetched. */
    AudioItem pendingTrack;

    /** Fetches the track information shown in the track info dialog. */
    TrackInfoTask trackInfoTask;

    /** Controls whether the playlist should be expanded. */
    private boolean playlistExpandable;

    /** Scroll position of the track info dialog. */
    int trackInfoScrollY;

    /** The "bad HTML" from the last shoutcast attempt. */
    volatile String lastBadHtml;

    /** The root view for the track info dialog. */
    private View trackInfoView;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; the share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int colorIndex = -1;

    /** The pending request code for permissions, or -1. */
    private int pendingRequestCode = -1;

    /** The track index waiting for permissions to be set as a ringtone, or -1. */
    private int pendingTrackIndex = -1;

    /** The player type from the podcast preferences. */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a fast run of shuffle or repeat taps replaces the
     * visible message instead of queueing a toast per tap.
     */
    private Toast toast = null;

    /** True while a configuration change is retaining this instance. */
    private boolean retainingInstance;

    /**
     * Binds the activity to AudioService; onServiceConnected syncs the playlist instance and runs
     * any pending auto-play, and it is the only place that sets serviceBound to true.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef;
            // every later step in this method checks audioService for null before using it.
            Radio169580.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio169580.this.serviceBound = true;

            // Refreshes title, time and buttons first; updatePlaybackUi does nothing unless the
            // service is already playing this same playlist.
            updatePlaybackUi();

            // A paused player on this playlist gets the blinking time display at once, matching
            // what the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Keeps the activity and the player on one Playlist object: an empty player gets ours,
            // a player on the same list gives us its instance so index and state changes it makes
            // show in the adapter, and a player on another list is left alone.
            if (playlist != null && audioService != null) {
                // Keep in sync with the instance of the playlist the player is using.
                Playlist playerList = audioService.getPlaylist();
                if (playerList == null || playerList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(playerList)) {
                    // Adopting the player's instance means later writes such as setShuffleMode or
                    // playTrack's setCurrentIndex land on the object the service is using.
                    playlist = playerList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playerList);
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending and both are cleared;
                // for example AutoPlayTrack=2 plays track 2 and leaves autoPlayTrack at -1. With
                // no playlist yet, refreshTrackList handles them once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, which is why later
            // code checks the flag as well as the field.
            Radio169580.this.serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService; on connect it selects the cache files and starts a sync pass, and
     * on disconnect it clears the bound flag and the progress listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio169580.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio169580.this.cacheBound = true;
            // The current cache file is set and this screen's cache file is requested before
            // startCacheSync, so the first sync pass runs against this screen's records.
            Radio169580.this.cacheService.setCurrentCache("audio_cache.dat");
            Radio169580.this.cacheService.requestLoad("Radio169580_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio169580.this.cacheBound = false;
            Radio169580.this.cacheProgressListener = null;
        }
    };

    /**
     * Self-rescheduling one-second ticker for the time label and seek bar; it reposts only while
     * the service reports isPlaying, so it ends by itself on pause or stop and is restarted by
     * updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00", and ProgressBar clamps the -1 progress to its minimum.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // The repost is scheduled through the seek bar when it exists, otherwise
                    // through the time view below.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is refreshed, with the same -1 to "0:00"
                // rule as above.
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Updates the playlist ordering mode and shows a Toast message (pass null or empty string to suppress message).
     * @param mode The new playlist mode.
     * @param message The message to show, or no message if the string is null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to both this screen's playlist and the player's playlist because
        // they may be different objects, then saved under PLAYLIST_MODE, where getPlaylistMode
        // reads it back first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playerList;
        if (audioService != null) {
            playerList = audioService.getPlaylist();
        }
        else {
            playerList = null;
        }
        if (playerList != null) {
            playerList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getPlaylistMode call right after this sees
                // the new value.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the player is updated through setRepeatMode; the
     * playlist loaders in this class set repeatMode to OFF on each newly built or loaded playlist
     * rather than reading REPEAT_MODE back.
     */
    private void setRepeatMode(Playlist.RepeatMode full, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(full);
        }
        if (playlist != null) {
            playlist.repeatMode = full;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", full.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored, which lets the options-menu callers pass null to change
     * a mode silently.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and only its text changes afterwards.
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
     * OK and Cancel share answerListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or not); cancelListener covers dismissal by back or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener answerListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, answerListener).setNegativeButton(android.R.string.cancel, answerListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Inflates the options menu and then prunes it: share is promoted to an always-visible action
     * or removed, and refresh is kept only when needsRefresh is set.
     */
    private void onCreateOptionsMenu2(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Display the share action item if that option is still enabled
        if (showShareAction) {
            // Shows share as a toolbar action with a share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshAnimation can expand it; a refresh that started
        // before the menu existed left progressPending set, and it is replayed here.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) { startRefreshAnimation(); }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
    }

    /**
     * Order of precedence is the saved PLAYLIST_MODE preference, then this playlist's mode, then
     * the player's mode, then SEQUENTIAL; a saved "SHUFFLE" therefore wins over a playlist set to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        // Enum valueOf throws IllegalArgumentException if the stored string is not an exact
        // ShuffleMode name.
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the activity's own getPreferences file, a different store from getPrefs; with nothing
     * saved, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listTop = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listTop);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index,
     * called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listTop = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as an empty list, so 0 is stored instead.
            if (listTop == -1) {
                listTop = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listTop);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preference file, kept apart from the list
     * position stored through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Called with the lookup result: it clears the lookup fields at once and posts the rest to the
     * main-thread handler, where it fills the trackInfo fields and swaps the progress dialog (id
     * 3) for the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    String shoutcastInfoText = "";
                    // TrackInfo.empty() is compared by reference as a "no data" marker; anything
                    // else is taken as stream metadata.
                    if (info != null && info != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a stream song title the dialog title gets two line breaks and the
                        // song; for example item "Jazz FM" and song "So What" give "Jazz FM", a
                        // blank line, then "So What".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // A non-zero status picks the online text; listener, peak, max and bitrate
                        // lines follow, each separated by the platform line separator.
                        shoutcastInfoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfoText;
                    // Artist, album and year are cleared on this path, so updateTrackInfoViews
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the saved scroll offset before showing, because updateTrackInfoViews
                    // scrolls the dialog to trackInfoScrollY.
                    prepareTrackInfoDialog();

                    // The flag must be set before showDialog(2), since updateTrackInfoViews fills
                    // the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isNewBadHtml for the item's URI.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** Ends the running track info lookup. */
    void clearTrackInfo() {
        // Only drops the references; the lookup task is cancelled by the progress dialog's cancel
        // listener or by onDestroy.
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** A newly shown track info dialog starts scrolled to the top. */
    void prepareTrackInfoDialog() {
        // A dialog opened by showTrackInfo starts at the top; onSaveInstanceState replaces this
        // value with the live scroll offset.
        trackInfoScrollY = 0;
    }

    /**
     * Gate for most UI updates and the audio broadcast receiver: true only when the service is
     * known and its playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the action and track, then asks the user to open the system write-settings screen;
     * its result returns to onActivityResult with request code 50, which continues to
     * requestStoragePermission.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int answer) {
                switch (answer) {
                case DialogInterface.BUTTON_POSITIVE:
                    // ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle for the package named
                    // in the data URI.
                    Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    manageIntent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                    startActivityForResult(manageIntent, 50);
                    break;

                // Cancel clears the pending request so a later result cannot act on a stale track.
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the ringtone flow: with storage already granted it calls setAsRingtone at
     * once; otherwise it asks, and onRequestPermissionsResult finishes using pendingTrackIndex.
     * For example Notification on row 4 gives requestStoragePermission(2, 4) and then
     * setAsRingtone(4, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check to see if we have needed permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // See if we should explain the need for this
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the explanation asynchronously; the permission is requested after the user answers.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int answer) {
                        switch (answer) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored pendingRequestCode is used here because the click arrives
                            // later; it holds the same code as the requestCode argument.
                            ActivityCompat.requestPermissions(
                            Radio169580.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission now.
                ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            }
            // Returns without clearing the pending fields, since the permission result callback
            // still needs them.
            return;
        }
        // We have needed permissions, so now we can set the ringtone
        switch (requestCode) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping as
        // the context-menu groups and onRequestPermissionsResult.
        case 1:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Once applied, the pending request is cleared so onActivityResult cannot replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item's id is the row position and its group id the action, as set up by
     * onCreateItemContextMenu; id -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        Intent cacheIntent;
        Intent controlIntent;

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1:
            if (ringtoneAllowed) {
                // Write-settings access is checked before storage permission; without it,
                // requestWriteSettings sends the user to the system screen first and the chain
                // resumes in onActivityResult.
                if (canWriteSettings()) {
                    requestStoragePermission(1, trackIndex);
                }
                else {
                    requestWriteSettings(1, trackIndex);
                }
            }
            break;

        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, trackIndex);
                }
                else {
                    requestWriteSettings(2, trackIndex);
                }
            }
            break;

        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, trackIndex);
                }
                else {
                    requestWriteSettings(3, trackIndex);
                }
            }
            break;

        // Shares "listening to" text built from the row's item as plain text through any app that
        // accepts ACTION_SEND, falling back to the app name when the text is empty.
        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String listeningToText = buildNowPlayingText(audioItem);
                        if (listeningToText.length() == 0) {
                            listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Only records the item and opens the progress dialog; onPrepareDialog(3) picks the lookup
        // task for pendingTrack.
        case 6: // Track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Queues a download whose completion fires a PendingIntent that plays this row in
        // AudioService; live streams and items not marked downloadable are skipped.
        case 11: // Download, then play
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from RequestCodes.next(), so
                    // PendingIntents for different rows stay distinct instead of one replacing
                    // another.
                    int cacheCompleteRequestCode = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String itemTitle = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) { playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id); }
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio169580_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", itemTitle);
                    }
                    Intent loadPlaylistIntent = Radio169580_PlaylistManager.createLoadIntent(this, "Radio169580_playlist.json");
                    // The play intent carries a PendingIntent that reloads this screen's playlist
                    // JSON through the playlist manager.
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                    PendingIntent cacheCompleteIntent = PendingIntent.getService(this, cacheCompleteRequestCode, playIntent, 0);
                    if (cacheCompleteIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with the auto-play extras, which starts the
                        // service if needed.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri, false, true, cacheCompleteIntent);
                        }
                        else {
                            Intent requestIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            requestIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            requestIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                            requestIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", cacheCompleteIntent);
                            startService(requestIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio169580");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Plain download, with the same bound-or-intent routing as above but with AUTOPLAY false.
        case 12: // Download
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                    }
                    else {
                        cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; there is no intent route for it here.
        case 13: { // Cancel download
            if (this.playlist != null && cacheService != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
        }
        break;

        case 14:
        case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio169580");
            break;

        // Pause is sent only when the player is on this playlist and the chosen row is its current
        // track; other rows do nothing.
        case 16: // Pause
            if (audioService != null && this.playlist != null) {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(controlIntent);
                }
            }
            break;

        case 17: // Stop
            if (audioService != null && this.playlist != null) {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(controlIntent);
                }
            }
            break;

        // For the current track, playback stops and the saved progress goes back to 0; for any
        // other row only the progress is reset, and that needs the cache service. Either change
        // redraws the list.
        case 18: { // Restart from the beginning
            boolean refreshRequired = false;
            if (audioService != null && this.playlist != null) {
                boolean samePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                    }
                    refreshRequired = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                    refreshRequired = true;
                }
                if (refreshRequired) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;

        // Deletes the cached copy, directly or through a DELETE intent when the cache service is
        // not bound.
        case 19: // Delete cached file
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCacheFile(audioItem.uri);
                    }
                    else {
                        cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        default:
            handled = false;
            break;
        }

        // Unrecognised groups fall through to the superclass; handled ones return true.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The isPlaying argument only counts when the service is on this playlist, so a track playing
     * from another screen shows the play button here; play and pause buttons are kept mutually
     * exclusive.
     */
    private void updatePlayControls(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * A color of -1 means take the text color of the toolbar theme, keeping the previous
     * accentColor if the theme attribute does not resolve; the dark variant is then derived and
     * the accent is applied to the control icons and text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // No color given: take it from the toolbar theme
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        accentColorDark = accentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) { playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) { pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) { trackTitle.setTextColor(accentColor); }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) { timeCurrent.setTextColor(accentColor); }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) { stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
    }

    /**
     * Saves an audio item as a ringtone through SetRingtoneService.
     * @param trackIndex The index of the track in the playlist.
     * @param ringtoneType The RingtoneManager type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and phone service only for TYPE_RINGTONE; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone needs a phone type other than PHONE_TYPE_NONE.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Cancels any running pass before starting a new one, so at most one CacheSyncTask is held;
     * the cancelled task's loop stops at its next isCancelled check and its onPostExecute is
     * skipped.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /** True if the cache service has the given cached file on storage. */
    private boolean cacheFileExists(String fileName) {
        // Requires a bound cache service and a non-empty name; the file path comes from the cache
        // service.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks the view up on first use because the controls are inflated from a ViewStub in
     * onCreate.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * If the menu has not been created yet, the request is remembered in progressPending and
     * replayed by onCreateOptionsMenu2.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a refresh that finished before the menu
     * existed does not start the spinner later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The blink stays running until a Preparing, Playing or Stopped broadcast calls stopBlinking.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Skipped when the time view is missing; otherwise it restores VISIBLE because the last tick
     * may have hidden it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on the Stopped broadcast to put the seek bar and label back to zero.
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

    /** True if the device has some sort of phone service, such as GSM or CDMA. */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE returns false.
        TelephonyManager phoneManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null && phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or unmounted storage fails the ringtone and cache
     * checks.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Does nothing unless the service is on this playlist; otherwise refreshes title, time and
     * buttons from the service and restarts the one-second ticker if playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String text;
                if (progress != -1) {
                    text = TimeFormatter.format(progress);
                }
                else
                {
                    text = "0:00";
                }

                setTimeText(text);

                // removeCallbacks before postDelayed keeps a single ticker pending, so repeated
                // calls do not speed up the updates.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Moves this playlist's cursor, then, if both the adapter item and the service exist, hands
     * the playlist to the service and sends a PLAY intent with the index; an unbound service is
     * bound with the same intent and the UI refresh is left to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the view makes updatePlaybackUi rewrite the title for the new track.
            trackTitleView = null; // Forces the title text view to be refreshed
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is saved even when the view is not found, so a title restored in onCreate
     * survives until the controls exist.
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

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, as reported for no row, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio169580");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls background as it is, while the theme color is always
     * applied, with -1 there meaning take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null) { bottomLayout.setBackgroundColor(toolbarSwatch); }
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169580_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Routes the control-bar buttons; play, pause and stop go to the service as intents and need a
     * known service, while previous and next move the local cursor when the player is on a
     * different playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the playlist's current index, or 0 when there is no playlist.
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio169580");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the player is on this playlist, previous and next are executed by the service;
            // otherwise only the list's cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles based on getPlaylistMode, so a saved preference decides the current state
            // even before a playlist exists.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist it counts as OFF, so
            // the first tap selects ONE_TRACK.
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

    /**
     * Sets up views, restores track-info and menu state, then gets the playlist either from the
     * manager service (asynchronously, answered by PlaylistManagerReceiver) or at once from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169580_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub; NO_ID keeps the root id defined in
            // radio_controls itself.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredTrackInfo = false;
        // Filled once; an instance that already has it keeps it.
        if (colorIndex == -1) { colorIndex = AppInfo.getAppNameResId(this); }

        // Restore the track info state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) { restoredTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is taken from the intent only on a fresh start, so a rotation does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading, a fresh instance only computes expandability and
        // shows the spinner if an expansion is running; the result arrives later as a broadcast.
        if (Radio169580_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio169580_track_types, R.array.Radio169580_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio169580_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio169580_track_types, R.array.Radio169580_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // With the track-info dialog involved the load asks for a maximum age of 0 instead
                // of 24 hours; 24 * 60 * 60 * 1000 is 86,400,000 ms.
                boolean reloadCachedPlaylist = showingTrackInfo || restoredTrackInfo;
                long allowableCacheAgeMilliseconds = (reloadCachedPlaylist) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(allowableCacheAgeMilliseconds);
            }
            else {
                // Non-expandable lists are built synchronously from four parallel string arrays
                // with a fixed id and shown right away.
                Playlist.PlaylistExpander manualListBuilder = new Playlist.PlaylistExpander(this);
                manualListBuilder.id = "Radio169580/radio_playlist_11";
                manualListBuilder = manualListBuilder.fromResources(this,
                R.array.Radio169580_track_files,
                R.array.Radio169580_track_titles,
                R.array.Radio169580_track_descriptions,
                R.array.Radio169580_track_types);
                manualListBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                manualListBuilder.shuffleMode = getPlaylistMode();
                manualListBuilder.repeatMode = Playlist.RepeatMode.OFF;
                manualListBuilder.ownerClassName = getClass().getName();
                playlist = manualListBuilder.build();
                refreshTrackList();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress and dialog 2 the track info
     * view; both are legacy managed dialogs, so onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog[] dialog = new Dialog[1];
        switch (id)
        {
        case 3: // Fetching track info
            dialog[0] = new ProgressDialog(this);
            ProgressDialog progressDialog = (ProgressDialog) dialog[0];
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface d) {
                    // Cancelling the progress dialog stops the lookup, clears the pending track
                    // and removes the dialog so the next request builds a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        case 2: // Track info
            // The inflated view is kept in trackInfoView so updateTrackInfoViews can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog[0] = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface d, final int answer) {
                    // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                    // after a rotation.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface d) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

        default:
            dialog[0] = super.onCreateDialog(id);
            break;
        }

        return dialog[0];
    }

    /**
     * Fills the info dialog only while it is showing; each section's heading, divider and text are
     * shown together when its string is non-empty and hidden together otherwise.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title falls back to the track_has_no_title string.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                if (artistText != null) { artistText.setVisibility(View.GONE); }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                if (albumText != null) { albumText.setVisibility(View.GONE); }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                if (yearText != null) { yearText.setVisibility(View.GONE); }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description has been laid out; it
                    // is only applied when there is a description.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
            }
        }
    }

    /**
     * For dialog 2 it refreshes the views; for dialog 3 it starts the lookup that fits
     * pendingTrack, whose callback later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            updateTrackInfoViews();
            break;

        case 3:
            if (pendingTrack != null) {
                final AudioItem pendingItem = pendingTrack;
                // Live streams get a StreamInfoTask unless their URI equals lastBadHtml, in which
                // case empty info is shown at once.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        pendingTrack = pendingItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio169580_StreamInfoListener(this, pendingItem));
                        trackInfoTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                    else
                    {
                        showTrackInfo(pendingItem, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingTrack = pendingItem;
                    Radio169580_MetadataCallback notifier = new Radio169580_MetadataCallback(this, pendingItem);
                    // Asset tracks are read through an AssetFileDescriptor and all others through
                    // RemoteTrackInfoTask with the URI.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(notifier);
                        trackInfoTask = task;
                        try {
                            String path = pendingItem.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            // Asset paths are joined to the playlist folder; folder "music" and
                            // URI "a.mp3" open "music/a.mp3".
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] { assetFd });
                        }
                        catch (IOException e) {
                            // On a failed open the lookup state is cleared and a fallback runnable
                            // for the item is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio169580_TrackInfoFallback(this, pendingItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(notifier);
                        trackInfoTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else {
                // With no pending track, an error runnable is posted and the failure logged.
                if (handler != null) {
                    handler.post(new Radio169580_TrackInfoError(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    /**
     * Prunes the inflated items through onCreateOptionsMenu2, then lets the base class finish with
     * the same inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        this.onCreateOptionsMenu2(inflater, menu);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items change the mode without a toast and still return unhandled, so the superclass
     * also sees them; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;

        // Always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The list position is saved before the playlist is re-expanded, so
            // restoreListPosition can scroll back once the new list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio169580");
            Analytics.logEvent("Radio", "Refresh", null);
            break;

        case R.id.share: {
            String listeningToText = "";
            // Share text prefers the player's now-playing text plus its item URL, then this
            // playlist's current item, then the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningToText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl()) {
                    if (listeningToText.length() > 0) { listeningToText = listeningToText + " "; }
                    listeningToText = listeningToText + audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1 ) {
                listeningToText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (listeningToText.length() == 0) {
                listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            startActivity(shareIntent);
        }
        break;

        case R.id.stop: {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }

        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Save state required for returning to and re-creating the activity later. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live view so a recreated dialog returns to the same
        // place.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // If the track info dialog is showing, keep its scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marked true when the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers; each step is guarded so a repeated
     * onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService if not already bound or binding
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first is still connecting; it is reset
            // in onStop after unbinding.
            bindRequested = true;
            Intent getStateIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            getStateIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(getStateIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Set up the audio receiver, to receive messages from the audio service.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Set up the ringtone receiver, to get messages from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up the playlist receiver, to get messages from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls now; onServiceConnected refreshes them again once binding
        // completes.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the sync pass, unbinds both services, unregisters the receivers, stops the ticker and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio169580_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister receivers
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress loop ends here; onStart's updatePlaybackUi starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // Views are looked up again after restart, which also makes updatePlaybackUi rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here as well as before a refresh, so the list returns to its scroll position when
        // recreated.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * On return from the background an expandable list is refreshed from the manager's status:
     * EXPANDED starts a new expansion and SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running track-info lookup and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is no older than the given age; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMilliseconds) {
        Intent pmIntent = new Intent("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.action.LOAD", null, this, Radio169580_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169580_playlist.json");
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
        startService(pmIntent);
    }

    /**
     * Hands the manager a playlist template through its static setCurrentPlaylist, plus the
     * resource array ids to expand from, and asks it to save after expanding; the spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169580_PlaylistManager.class);
        Playlist.PlaylistExpander manualListBuilder = new Playlist.PlaylistExpander(this);
        manualListBuilder.id = "Radio169580/radio_playlist_11";
        manualListBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        manualListBuilder.shuffleMode = getPlaylistMode();
        manualListBuilder.repeatMode = Playlist.RepeatMode.OFF;
        manualListBuilder.ownerClassName = getClass().getName();
        // The template carries id, source, modes and owner but no tracks, because the manager
        // expands the tracks from the resource arrays.
        Radio169580_PlaylistManager.setCurrentPlaylist(manualListBuilder.build());
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169580_track_files);
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169580_track_titles);
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169580_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169580_track_types);
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169580_playlist.json");
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static field before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.action.SAVE", null, this, Radio169580_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169580_playlist.json");
        Radio169580_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(pmIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
     * position, then runs any pending auto-play if the service is known.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio169580));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean autoPlayThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the player is stopped, or paused on another playlist; a
                // paused track of this same playlist is not restarted. For example AutoPlayTrack 3
                // with the player paused here only clears autoPlayTrack.
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play request there is nothing more to do, and autoPlayPending is
                // left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean autoPlayThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Returning from the write-settings screen continues to the storage step only if access
        // was granted and a track is still pending.
        case 50: // Write settings permission screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs the pending ringtone action when the first result is granted; an empty result array
     * means the request was interrupted. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each option's item id is the row position and its group id the action that
     * onContextItemSelected switches on; the ringtone option is offered only on devices with phone
     * service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info option appears only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "listening to" text: title, then artist, album and year in parentheses, then the URL
     * if the item has one; with no title it uses the URI, and a null item gives an empty title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String songTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                songTitle = title;
                // For example title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)", and with only a year "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";
                    if (hasArtist) {
                        songTitle += artist;
                        if (hasAlbum) { songTitle += (", " + album); }
                        if (hasYear) { songTitle += (", " + year); }
                    }
                    else if (hasAlbum) {
                        songTitle += album;
                        if (hasYear) { songTitle += (", " + year); }
                    }
                    else if (hasYear) {
                        songTitle += year;
                    }
                    songTitle += ")";
                }
                if (item.hasUrl()) {
                    if (songTitle.length() > 0) { songTitle += " "; }
                    songTitle += item.uri;
                }
            }
            else {
                songTitle = "";
                if (item.uri != null && item.uri.length() > 0) {
                    songTitle = item.uri;
                }
            }
        }
        String nowPlayingText = getString(R.string.listening_to, songTitle);

        return nowPlayingText;
    }

    /**
     * Drops every broadcast while the player is not on this playlist, so events from another
     * screen's playback leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) { return; }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopBlinking();
                    if (seekBar != null) { seekBar.setProgress(0); }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayControls(false);
                    stopBlinking();
                    // On stop the title is blanked unless it already shows the no_track
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayControls(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and blinks the time.
                case Paused:
                    // Shows play indicator
                    updatePlayControls(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws the rows and starts a new cache sync, since cache
                // states such as PLAYING or PAUSED follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) // Update progress bar position
            {
                // The position broadcast updates the same views as progressUpdater, defaulting to
                // 0 when the extra is missing.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; while stopped with a real title showing,
                // the title is blanked instead.
                String title = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; a missing message leaves it.
                String errorText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the manager's results: a loaded or expanded playlist replaces this one and goes to
     * the player, a missing saved list starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus resultStatus;
            String extra;

            if ("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player's list
                // with the previous playlist; a player with no list counts as a match.
                boolean autoPlayThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist p = Radio169580_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // A loaded playlist always starts with repeat OFF and the shuffle mode from
                    // getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    loadInto(playlist);
                    refreshTrackList();
                    // The list is saved straight back after loading.
                    savePlaylist();

                    if (autoPlayThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlayThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist p = Radio169580_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    loadInto(playlist);
                    refreshTrackList();
                    if (autoPlayThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app375028.Radio169580.PlaylistManager.broadcast.ERROR".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    resultStatus = PlaylistStatus.valueOf(extra);
                    switch (resultStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        /** Hands the playlist to the audio service, keeping the track the service is currently on. */
        private void loadInto(Playlist p) {
            // When the player already has a different list under the same identity, the new list
            // is pointed at the item the player is on, found first by item and then by URI; for
            // example the player on item X at old index 5 with X at new index 7 gives
            // p.setCurrentIndex(7).
            if (audioService != null && p != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null) {
                    Playlist.prepare();
                    if (!currentList.matches(playlist)) {
                        if (!currentList.isSameAs(p)) {
                            // A player on an unrelated playlist is left alone and does not receive
                            // this list.
                            return;
                        }
                        int currentTrack = currentList.getCurrentIndex();
                        if (currentTrack == -1 || !AudioItem.areSame(currentList.getItem(currentTrack), audioService.getCurrentItem())) {
                            // Select the track pointing to the item the service is on
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                currentTrack = p.indexOf(audioItem);
                                if (currentTrack == -1) {
                                    // Try with the file path instead
                                    currentTrack = p.indexOfUri(audioItem.uri);
                                }
                            }
                            else {
                                currentTrack = -1;
                            }
                        }
                        if (p.isValidIndex(currentTrack)) { p.setCurrentIndex(currentTrack); }
                    }
                    // The player's state is copied onto the new list before it is handed over.
                    p.playbackState = audioService.getState();
                }
                audioService.setPlaylist(p);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Background pass over every track that brings cache records in line with files on storage and
     * with the player's current item; it reads the activity's fields through the activity
     * reference set by startCacheSync.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio169580 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean dataChanged = (Boolean) obj;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object aobj[]) {
            boolean dataChanged = false;
            // Nothing runs without a playlist and a bound cache service; without a player only the
            // file checks of the second loop run.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean wifiConnectionUp = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // A player on another playlist gets AudioItem.empty() in place of its current
                    // item, and the samePlaylist checks below keep it from being treated as
                    // current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackItemUri = trackItem.uri;
                            boolean sameAudioItem = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(trackItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackItemUri);
                                if (cacheItem.cached) {
                                    // A record flagged cached loses the flag when storage is
                                    // unmounted or its file is gone, so the row no longer shows a
                                    // local copy.
                                    if (!(storageMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(trackItemUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag gets it back if its
                                    // file exists, otherwise it returns to NONE.
                                    if (storageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(trackItemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackItemUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // QUEUED downloadable non-stream items start downloading when
                                // NetworkState.isDownloadAllowed() is true.
                                if (wifiConnectionUp && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameAudioItem)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // player's current one becomes STOPPED.
                                    activity.cacheService.setItemStatus(trackItemUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The player's current item is marked STREAMING or PLAYING while it
                            // plays, or PAUSED, so exactly that row reflects the player.
                            if (samePlaylist && sameAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(trackItemUri, cacheStatus);
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackItemUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

                } else
                    for (int i = 0, trackCount = activity.playlist.size(); i < trackCount && !isCancelled(); ++i) {
                        // Same file reconciliation as the first loop, without the player-dependent
                        // states.
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackItemUri = trackItem.uri;
                            if (activity.cacheService.hasItem(trackItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackItemUri);
                                if (cacheItem.cached) {
                                    if (!(storageMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(trackItemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(trackItemUri, true);
                                    else
                                        activity.cacheService.setItemStatus(trackItemUri, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                            }
                        }
                    }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dataChanged;
        }

        CacheSyncTask() {
        }
    }
}
