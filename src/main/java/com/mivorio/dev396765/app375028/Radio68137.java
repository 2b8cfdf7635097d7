/*
 * Drives a radio playlist screen on Android. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and turns button taps, list clicks and context-menu
 * choices into intents for AudioService, AudioCacheService, Radio68137_PlaylistManager and
 * SetRingtoneService. Both services are bound in onStart and unbound in onStop, and their
 * connection callbacks fill audioService and audioCacheService, which most methods test for null
 * before use. Results come back as local broadcasts to AudioServiceReceiver,
 * PlaylistManagerReceiver and SetRingtoneReceiver, which swap in loaded playlists and update the
 * title, elapsed time, seek bar and play/pause buttons. Track details are fetched by background
 * tasks whose callbacks fill the trackInfo fields and open a managed dialog, while setting a track
 * as a sound first checks write-settings access, then storage permission, and keeps the pending
 * choice in two fields between the steps.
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
 * Handles clicks on the player controls and also serves as PlaylistAdapter's item-click and
 * context-menu listener. That is why refreshAdapter passes the activity to the adapter constructor
 * three times.
 */
public class Radio68137 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids for playback and download actions. Each menu item's item id carries
     * the playlist position, so onContextItemSelected switches on the group id. These values must
     * not collide with the group ids declared at the end of the class (1 to 4 and 6), because both
     * sets share one switch.
     */
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_LIVE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_REDOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
    /**
     * Name under which the playlist manager loads, saves and expands this screen's playlist. The
     * same name goes into the reload intent attached to download requests.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "Radio68137_playlist.json";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     * TrackInfoMetadataCallback opens and removes them by their literal values, 2 and 3.
     */
    private static final int REFRESH_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These request codes also name the sound kind. requestSetAsSound and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM.
     */
    private static final int RINGTONE_STORAGE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_STORAGE_REQUEST_CODE = 2;
    private static final int ALARM_STORAGE_REQUEST_CODE = 3;
    /**
     * The request that is waiting for a permission answer; -1 means none. It is set in
     * requestWriteSettings and requestSetAsSound and reset on cancel, denial or completion.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position of the track to be set as a sound, not a
     * RingtoneManager type. The value -1 means nothing is pending.
     */
    private int pendingSoundType = -1;

    /**
     * Category passed to Analytics.logEvent and returned as the activity type for analytics.
     */
    private static final String EVENT_TYPE = "Radio";
    /**
     * Label passed with the "Play" and "Refresh" analytics events.
     */
    private static final String INSTANCE_PATH_REF_NAME = "Radio68137";

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean initialized = true;
    /**
     * Static, so a single checker serves every instance of this activity. isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Looked up in onCreate without a null check, so the audio_main layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * True between AudioServiceConnection.onServiceConnected and onStop's unbind or a disconnect.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before bindService and cleared in onStop. It stops onStart from issuing a second bind
     * while the first connection is still on its way.
     */
    private boolean bindPending = false;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Reference taken from the service binder. It stays set after onStop and is cleared only in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by CacheServiceConnection. When it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Flips on each blink tick and decides whether the next tick shows or hides the elapsed-time
     * view.
     */
    private boolean titleBlinkOn = false;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" so the title survives
     * recreation, and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True when showRefreshAction ran before the options menu existed. onCreateOptionsMenu then
     * expands the refresh action once the menu item is available.
     */
    private boolean startProgressWhenReady;
    private Toast toast = null;
    /**
     * Replaced in applyToolbarColor by the theme's text color or by the color passed in.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Created with the no-argument Handler constructor while the activity is built, so it posts to
     * the main thread. Track-info work is posted through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Registered in onStart and unregistered in onStop. At most one instance is registered at a
     * time.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. Such a
     * playlist is loaded from, and saved to, PLAYLIST_MANAGER_FILENAME instead of being built
     * inline.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The value -1 means "not yet set". onCreate fills it from AppInfo.getAppNameResId, and it is
     * then passed to AppInfo.getAppName for the default share text.
     */
    int accentColor = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the first track is auto-played once the service and the playlist are both ready.
     * onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * AudioServiceConnection or refreshAdapter resets it after use, whichever runs first with both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, the share item is removed from the options menu instead of being pinned as an
     * action.
     */
    private boolean shareInMenu = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68137_activity_title);
    }

    /**
     * Lower-cases EVENT_TYPE and appends a suffix, so "Radio" becomes "radio_event".
     */
    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that count as this screen's parents, read from a
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker using the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the system write-settings screen that requestWriteSettings
     * opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Settings.System.canWrite is checked again, because the user may have left the screen
            // without granting access.
            if (canWriteSettings()) {
                // If the permission is now granted, the saved request code and position resume the
                // flow at the storage-permission step.
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestSetAsSound(pendingRequestCode, pendingSoundType);
                }
            } else {
                // If the permission is still missing, the pending request is dropped, so a later
                // permission result cannot act on a stale position.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        // Every request code, including REQUEST_WRITE_SETTINGS, is also passed on to the
        // superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View control) {
        // Returns early for a null view, so the id lookup below never fails on null.
        if (control == null) {
            return;
        }

        int controlId = control.getId();

        // Play hands the screen's playlist to the bound service, then sends it a PLAY intent.
        // startService delivers the intent to the same service instance that is bound.
        if (controlId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The current index of the playlist is sent. Without a playlist the index is 0,
                // and the service received a null playlist just above.
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(
                        "com.mivorio.dev396765.app375028.extra.TRACK_INDEX", currentTrack);
                // The player-type extra carries the same value just written to
                // audioService.playerType.
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_TYPE, "Play", INSTANCE_PATH_REF_NAME);
            }
        } else if (controlId == R.id.pause) {
            // Pause and stop do nothing unless the service is connected. They send the service's
            // own action strings to the service class.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (controlId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (controlId == R.id.prev) {
            // When the service is already playing this playlist, the service moves to the previous
            // track itself. Otherwise only the local cursor moves, and the list is redrawn so the
            // highlighted row follows.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        getResources().getString(
                                R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else if (controlId == R.id.next) {
            // Mirrors the previous-track branch. The local cursor moves with AdvanceReason.MANUAL
            // when the service is playing a different playlist or is not connected.
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        getResources().getString(
                                R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else if (controlId == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // The toast text confirms the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (controlId == R.id.indicator_repeat) {
            // Each tap moves the playlist's mode on to the next one; OFF without a playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
            // persists the mode through setRepeatMode and shows the matching toast.
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the playlist position as the item id. An id of -1 marks
        // an item this screen did not add, and it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog. onPrepareDialog for
        // REFRESH_DIALOG then picks the item up and starts the matching fetch task.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(REFRESH_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound choice first needs permission to write system settings. If it is already
            // granted, the flow goes straight to the storage-permission step; otherwise
            // requestWriteSettings asks first and onActivityResult resumes.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(RINGTONE_STORAGE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(RINGTONE_STORAGE_REQUEST_CODE, position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(NOTIFICATION_STORAGE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(NOTIFICATION_STORAGE_REQUEST_CODE, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(ALARM_STORAGE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettings(ALARM_STORAGE_REQUEST_CODE, position);
                    }
                }
                break;
            // Shares the selected track's title line through ACTION_SEND. A missing playlist or
            // item shows an error toast instead and starts no activity.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            // If the built text is empty, it falls back to the listening_to string
                            // formatted with the app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download only applies to downloadable items that are not live streams. The cache
            // service receives a PendingIntent that plays this position once the file is ready.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. With flag 0, a
                        // PendingIntent matching an earlier one's intent and request code would
                        // come back unchanged, and its old extras would be reused.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68137_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                        }
                        // A second PendingIntent, which reloads the playlist from
                        // PLAYLIST_MANAGER_FILENAME, travels inside the play intent, so the
                        // playback path can restore this playlist.
                        Intent loadIntent = Radio68137_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_MANAGER_FILENAME);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound, it is called directly. Otherwise it
                            // is started with a DOWNLOAD intent that carries the same URI, the
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_TYPE, "Play", INSTANCE_PATH_REF_NAME);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Redownload fetches the file again without autoplay, by a direct call when the cache
            // service is bound or through a DOWNLOAD intent otherwise.
            case CONTEXT_MENU_REDOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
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
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service. Without one, the choice is consumed and
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play variants start the chosen position through playTrack.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_FROM_LIVE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_TYPE, "Play", INSTANCE_PATH_REF_NAME);
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop apply only when the selected row is the service's current track
                // in this same playlist. Auto-start is switched off first so the service does not
                // resume by itself.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_REPLAY:
                // Replay resets the stored progress of the item to 0. If that item is the one
                // playing, playback is stopped first. The list is redrawn only when something
                // changed, which requires either the playing item or a bound cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                // Delete removes the cached file, by a direct call when the cache service is bound
                // or through a DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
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
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, even one whose action did nothing, reports the selection as
        // consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart runs, because onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68137_activity_title);

        // Inflates the radio_controls layout into the music_controls stub. With an inflated id of
        // -1, the inflated root keeps the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when their fields are empty. updatePlayPauseButtons later
        // reuses the same cached references.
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
        // A vertical LinearLayoutManager is kept in a field so that saveScrollPosition and
        // restoreScrollPosition can read and set the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the recreated activity was showing the track-info dialog or was still
        // fetching for one. A true value makes the playlist load below pass 0 instead of 86400000
        // as its age limit.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch in flight is restored as its AudioItem, so onPrepareDialog for the restored
            // progress dialog can start the fetch again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            // Restores the last title text without waiting for the service to report it again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity, for
        // example after rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from file (with an expand
        // fallback), while a plain one is built straight from the resource arrays. If the manager
        // is busy, only the flags are set and the result arrives later through
        // PlaylistManagerReceiver.
        if (!Radio68137_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68137_track_types,
                    R.array.Radio68137_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 normally and 0 while a track-info dialog is showing or
                // pending, so the manager is asked for the saved file either way.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id matches the one refreshPlaylist uses, so the inline and the expanded
                // playlist are given the same identifier.
                expander.id = "Radio68137/radio_playlist_25";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio68137_track_files,
                        R.array.Radio68137_track_titles,
                        R.array.Radio68137_track_descriptions,
                        R.array.Radio68137_track_types);
                // Built inline, the playlist starts with repeat OFF and the persisted shuffle
                // mode. getPlaylistMode falls back to SEQUENTIAL here, since neither playlist nor
                // service exists yet.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh launch: after recreation these two flags were already restored
                // from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68137_track_types, R.array.Radio68137_track_files);
            }
            // While an expansion is running, the refresh spinner is requested. If the menu does
            // not exist yet, the request is deferred until onCreateOptionsMenu.
            if (Radio68137_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 selects the text color of the toolbar theme for the control tint.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so updateTrackInfoDialog and
            // onSaveInstanceState can find its children. Both OK and cancel clear
            // showingTrackInfo, so a closed dialog is not restored after recreation.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate spinner is shown while a track-info task runs.
            case REFRESH_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the task and clears the pending item.
                        // removeDialog discards the managed dialog, so a later
                        // showDialog(REFRESH_DIALOG) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(REFRESH_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInMenu set, the share item is always shown as an action with a share icon;
        // otherwise it is removed from the menu.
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

        // The refresh item is kept in refreshMenuItem so that showRefreshAction and
        // hideRefreshAction can expand and collapse its action view. A spinner request that
        // arrived before the menu existed is carried out here.
        if (needRefreshAction) {
            refreshMenuItem = menu
                    .findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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

        // Loads the banner again into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // An in-flight track-info task is cancelled so its callback does not reach a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Share prefers the service's now-playing text. For example "Song" becomes the
            // listening_to string formatted with "Song", followed by a space and the current
            // item's URI when it has one. If the service has no track, the playlist's current item
            // is formatted through buildNowPlayingText instead.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When neither source produced text, the message falls back to the listening_to
                // string formatted with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshAdapter can scroll back to it later.
                saveScrollPosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                // The refresh event is logged twice, once with the instance label and once without
                // it.
                Analytics.logEvent(EVENT_TYPE, "Refresh", INSTANCE_PATH_REF_NAME);
                Analytics.logEvent(EVENT_TYPE, "Refresh", null);

                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast, whatever is playing.
                Toast.makeText(
                        Radio68137.this,
                        getResources().getString(
                                R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // These two shuffle choices leave consumed false, so the superclass also receives the
            // item. No toast is shown because the text passed is null.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices take effect only with a playlist; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first visible row, the playback state and the current track in preferences
        // before the activity may be stopped.
        saveScrollPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The track-info dialog is refilled from the trackInfo fields each time it is shown.
            updateTrackInfoDialog();
        } else if (id == REFRESH_DIALOG) {
            // The progress dialog starts the fetch that fits the pending item. Live streams use
            // StreamInfoTask, asset tracks use AssetInfoTask, and every other track uses
            // RemoteTrackInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not queried again:
                    // TrackInfo.empty() is shown straight away, so only the title and description
                    // appear.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);

                // Asset tracks are read from a file descriptor opened through the AssetManager.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is put in front of the URI, so folder
                        // "radio" and URI "a.mp3" open "radio/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }

                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // A progress dialog shown without a pending item posts the "unable to get info"
            // runnable and logs the error case.
            if (mainHandler != null) {
                mainHandler.post(new UnableToGetInfoTask(this));
            }
            Analytics.logEvent("Radio", "Show Track Info",
                    "Error (AudioItem null)");
        }
    }

    /**
     * Fills the track-info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoDialog() {
        // Works only after onCreateDialog inflated trackInfoView and while showingTrackInfo is
        // set. showTrackInfo sets the flag before showDialog so that onPrepareDialog can fill the
        // views.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title string instead.
                titleText
                        .setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView
                    .findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
            // Each optional field has a heading, a divider line and a text view. The three are
            // shown together when the field has text and hidden together with GONE otherwise, so
            // no empty section takes space.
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

            final View albumHeading = trackInfoView
                    .findViewById(R.id.album_heading);
            final View albumLine = trackInfoView
                    .findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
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

            final View yearHeading = trackInfoView
                    .findViewById(R.id.year_heading);
            final View yearLine = trackInfoView
                    .findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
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

            final View shoutcastHeading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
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

            final View descHeading = trackInfoView
                    .findViewById(R.id.description_heading);
            final View descLine = trackInfoView
                    .findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description text is laid out.
                        // trackInfoScrollY is 0 for a new dialog and keeps the saved offset after
                        // recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code tells which sound type was asked for, and pendingSoundType still holds
        // the track position saved by requestSetAsSound. Nothing happens when the grant array is
        // empty, which is how an interrupted request arrives.
        switch (requestCode) {
            case RINGTONE_STORAGE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_STORAGE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_STORAGE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, whether or not the permission was
        // granted.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning from a stopped state, an expandable playlist is checked against the
        // manager's last status. EXPANDED starts a fresh expansion, and SAVED reloads the file
        // with the 86400000 age limit. Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Radio68137_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change. onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // A fetch still in progress is saved as its item, and onCreate reads it back under the
        // same "GettingTrackInfo" key.
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The description scroll offset is read only while the dialog is showing. Otherwise the
        // previous trackInfoScrollY value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView
                    .findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedState.putString("TrackInfoYear",
                trackInfoYear);
        savedState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // Keys written here must match the ones onCreate reads, including "LastBad7Html" and
        // "StartProgressWhenActionReady".
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, because the preference may have changed while the activity was
        // stopped.
        playerType = PodcastPreferences
                .getPlayerType(this);

        // Binds AudioService with a START intent. BIND_AUTO_CREATE creates the service if needed,
        // and bindPending blocks a second bind until onStop resets it.
        if ((!audioServiceBound) && (!bindPending)) {
            bindPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound again on each start until its connection sets
            // cacheServiceBound.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens through LocalBroadcastManager for the player's state, position, now-playing
        // text, track and error broadcasts. Receivers are created only when their field is null
        // and are dropped again in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the result broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
        // for this screen's playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs with any service reference kept from an earlier connection. The connection callback
        // calls it again once the new binding is live.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or
        // expanding, so a running job is not raced by a second save.
        if (playlistExpandable
                && (!Radio68137_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToFile();
        }

        // Stops a running cache sync, since the service it reads is about to be unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view is dropped so the next setTrackTitle looks it up again.
        // updatePlaybackUi treats the null as a sign to fetch the title from the service.
        trackTitleView = null;
        // The progress loop ends here; the service connection in onStart starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // The seek bar is dropped as well, so resetPlaybackProgress finds it again later.
        seekBar = null;

        // Collapses the spinner and clears the deferred-start flag.
        hideRefreshAction();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position. Each one stores that position as its item
        // id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so it does not appear on devices that
            // report PHONE_TYPE_NONE.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so no playback or analytics event follows an unresolved
        // click.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_TYPE, "Play", INSTANCE_PATH_REF_NAME);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        // A background of -1 leaves the controls' background unchanged. The foreground color still
        // goes to applyToolbarColor, where -1 selects the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every view lookup in onCreate depends on the audio_main layout set here.
        setContentView(R.layout.audio_main);
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only in the MEDIA_MOUNTED state. Read-only or removed storage
        // blocks both cache checks and setting a track as a sound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The sync that is currently running, if any. startCacheSync cancels it before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;

    /**
     * Track-info state is package-private so TrackInfoMetadataCallback can write it directly.
     * onSaveInstanceState and onCreate carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until the
     * result, a cancel, an error or onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a value written on another thread is seen by isNewBadHtml on the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. It stays null when the refresh item
     * is removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track-info dialog is meant to be visible. It gates updateTrackInfoDialog and
     * is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            // The STATE extra must hold the name of a PlaybackState constant, because valueOf
            // rejects any other string.
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String statusCode = intent
                        .getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState status = AudioService.PlaybackState
                        .valueOf(statusCode);
                switch (status) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Pausing keeps the elapsed time but starts it blinking.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        // On stop, the progress goes back to 0:00 and the title is blanked, unless
                        // it already shows the no_track string.
                        resetPlaybackProgress();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null)
                                && (statusText
                                .equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title comes from the service. The pause button is
                        // shown already, and the progress is reset for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // After every state change the rows are redrawn and the cache states are
                // reconciled again, so each row's PLAYING, PAUSED or STREAMING mark follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Positions are formatted with TimeFormatter. The seek bar is moved as well, but
                // only when it has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped is blanked, unless the title currently shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                            (statusText.equals(
                                    getString(R.string.no_track)) == false)) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                // Error messages replace the title text. A broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced: true only when the
                // service exists and either has no playlist or already has one matching this
                // screen's. For example, with no service the value is false.
                boolean serviceChecked = (audioService == null)
                        || (audioService.getPlaylist() != null
                        && (!audioService.getPlaylist().isSameAs(playlist)))
                        ? false : true;

                // A loaded playlist always starts with repeat OFF and the persisted shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist =
                        Radio68137_PlaylistManager
                                .getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is carried over before the adapter is rebuilt, so the
                    // row that was playing stays current. The result is then saved back to file.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    savePlaylistToFile();
                    if (serviceChecked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // If the service was paused on this playlist, the elapsed-time blink resumes
                    // after the swap.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the saved file could not be loaded, the playlist is expanded from the
                // resources instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check and swap as the loaded case. No save follows here, because
                // refreshPlaylist asked the manager to save after expanding.
                boolean serviceChecked = (audioService == null)
                        || (audioService.getPlaylist() != null
                        && (!audioService.getPlaylist().isSameAs(playlist)))
                        ? false : true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist =
                        Radio68137_PlaylistManager
                                .getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    if (serviceChecked) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is collapsed even when the manager held no playlist to take over.
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // collapses the spinner; other errors leave it running.
                String statusCode = intent
                        .getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist URI with the files on storage and
     * with the player's state, on a background thread. It returns whether any record changed, so
     * the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute. The task reads the activity's fields directly from
         * its background thread.
         */
        Radio68137 radio;

        @Override
        protected Boolean doInBackground(Void... none) {
            Playlist playlist = radio.playlist;
            // With no playlist or no bound cache service there is nothing to check, and the result
            // is false.
            if (playlist == null || radio.audioCacheService == null) {
                if (radio.playlist != null) {
                    AudioCacheService cacheService = radio.audioCacheService;
                }
                return false;
            }
            boolean cacheAllowed = isExternalStorageMounted();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            boolean changed = false;
            if (radio.audioService != null) {
                // With a connected service, the record of the track it is playing is marked too.
                // currentItemChecked matters only when the service plays this same playlist.
                boolean currentSet = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                AudioItem currentItem = currentSet ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();
                int n = radio.playlist.size();
                // The loop stops early once a newer sync cancels this one.
                for (int i = 0; i < n && isCancelled() == false; ++i) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean currentItemChecked = audioItem.isSameAs(currentItem);
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = radio.audioCacheService
                                    .getCacheItem(uri);
                            // A record marked cached loses the flag when storage is unmounted or
                            // its file is gone. A DOWNLOADED record whose file exists gains the
                            // flag, and otherwise it falls back to NONE.
                            if (cacheItem.cached) {
                                boolean isCacheFile = (cacheAllowed && radio
                                        .isCachedFile(cacheItem.fileName));
                                if (!isCacheFile) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCacheFile = (cacheAllowed && radio
                                        .isCachedFile(cacheItem.fileName));
                                if (isCacheFile) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // A QUEUED record starts downloading when the network allows it, for
                            // downloadable non-stream items only. Otherwise, a PLAYING or
                            // STREAMING record that is not the service's current item is set back
                            // to STOPPED.
                            if (downloadAllowed
                                    && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && ((!currentSet) || (currentItemChecked == false))) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets STREAMING, PLAYING or PAUSED from the player. When
                        // the player is neither playing nor paused, the loop moves on without
                        // touching the record.
                        if (currentSet && currentItemChecked) {
                            AudioCacheService cacheService;
                            CacheItem.CacheState status;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    cacheService = radio.audioCacheService;
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = radio.audioCacheService;
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                cacheService = radio.audioCacheService;
                                status = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setItemStatus(uri, status);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run, so play states are left as they are.
                int n = radio.playlist.size();
                for (int i = 0; i < n && isCancelled() == false; ++i) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = radio.audioCacheService
                                    .getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean isCacheFile = (cacheAllowed && radio
                                        .isCachedFile(cacheItem.fileName));
                                if (!isCacheFile) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCacheFile = (cacheAllowed && radio
                                        .isCachedFile(cacheItem.fileName));
                                if (isCacheFile) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The adapter is notified on the main thread, and only when a record changed and the
            // task was not cancelled.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    class CacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The cast assumes
            // AudioCacheService returns this ServiceBinder type.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then asks for this screen's cache data to be loaded.
            // A sync starts at once so the rows reflect the stored states.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio68137_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingTask is cleared along with the bound flag.
            pendingTask = null;
        }
    }

    class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Reads the service from the same ServiceBinder type that the cache connection uses.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // The controls are refreshed first. The blink resumes if the service is paused on this
            // playlist.
            updatePlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist updatePlaylist = audioService.getPlaylist();
                if ((updatePlaylist != null)
                        && (updatePlaylist.size() != 0)) {
                    // If the service already holds this same non-empty list, the screen adopts the
                    // service's object, so both share one current index and the adapter shows it.
                    if (playlist.isSameAs(updatePlaylist)) {
                        playlist = updatePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this screen's playlist
                    // with auto-start off. A different non-empty playlist in the service is left
                    // in place.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit auto-play track wins over autoPlayPending, which plays position 0.
                // Either request is used only once.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The service reference stays until onDestroy.
            audioServiceBound = false;
        }
    }

    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();
    private CacheServiceConnection cacheServiceConnection = new CacheServiceConnection();
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingTask;

    // Toggles the elapsed-time view on and off while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the state stored in titleBlinkOn and then flips it, so the
                // view alternates between visible and invisible.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE
                        : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater;

    {
        // Updates the elapsed time and seek bar from the service, then posts itself again 1000 ms
        // later while the service reports that it is playing. It runs on the seek bar's queue when
        // the seek bar is known, and on currentTimeView's queue otherwise.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 shows "0:00". setProgress(-1) also reaches the seek
                        // bar, and ProgressBar clamps it to 0.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter
                                    .format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying() == true) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter
                                    .format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying() == true) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this screen's playlist.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // A null title view means the title was never looked up or was reset by playTrack
                // or onStop, so the text is fetched from the service again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter
                            .format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the callback before posting it keeps at most one progress loop
                    // queued on this view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The buttons follow the service's playing flag, even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startCacheSync() {
        // At most one sync is current. The old task is only cancelled, and it checks isCancelled
        // inside its loop and before notifying the list.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.radio = this;
        // On current platforms AsyncTask.execute runs tasks one after another on a shared
        // background thread, so a cancelled task may still finish its current item before the new
        // one starts.
        syncTask.execute();
    }

    private void startTimeBlink() {
        if (blinkTask != null) {
            // BlinkController runs the runnable declared with blinkTask.
            blinkTask.start();
        }
    }

    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            // After stopping, the time view is made visible, so it does not stay hidden if the
            // blink stopped on an invisible tick.
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's cursor moves even when no service is connected, so the list can
            // highlight the chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        // The item is taken from the adapter at the same index. Without an adapter or a service,
        // nothing is started.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi fetch the new track's title.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind it. The
            // connection callback then refreshes the controls, so the method returns here.
            if (audioServiceBound == false) {
                bindPending = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved and shown later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Returns true when the TelephonyManager is missing or reports any phone type other than
        // PHONE_TYPE_NONE. A device without a phone radio returns false and loses the ringtone
        // choice.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeLabel(int typeId) {
        int labelId;

        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException.
        switch (typeId) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }

        return getString(labelId);
    }

    private void resetPlaybackProgress() {
        if (seekBar == null) {
            // The seek bar is found here and kept in seekBar, which progressUpdater and the
            // broadcast receiver then use.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getPrefs() {
        // Named preferences holding PLAYLIST_MODE and REPEAT_MODE. Scroll state goes to
        // getPreferences, the activity's own file.
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
    }

    private void refreshPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // afterwards. The result arrives as PLAYLIST_EXPANDED, or as an ERROR with
        // ERROR_EXPANDING.
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68137_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Radio68137/radio_playlist_25";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        // An empty playlist with this screen's id, source, modes and owner is placed in the
        // manager's static slot, and the expansion intent carries only the resource ids and the
        // file name.
        Radio68137_PlaylistManager.setLoadedPlaylist(expander.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68137_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68137_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68137_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68137_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);
        expandPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandPlaylistIntent);
        // The spinner shows until the expanded or error broadcast arrives.
        showRefreshAction();
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts. If none is fully visible, NO_POSITION (-1) is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playback state and current index are stored next to the scroll row.
                        // commit writes synchronously before onPause returns.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later playlists are swapped into the same adapter, so the
        // RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio68137);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Pending auto-play runs only when both the playlist and the service exist; otherwise
        // AudioServiceConnection handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play does not interrupt other playback. It starts only when the service is
                // stopped, or paused on a different playlist, so a track paused in this same
                // playlist stays paused.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // An explicit auto-play track is dropped after one attempt, even when the service
                // was busy and nothing started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void loadPlaylist(long refreshInterval) {
        // Asks the manager to load the saved playlist file, passing refreshInterval as the maximum
        // age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.action.LOAD", null,
                this, Radio68137_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS",
                refreshInterval);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app375028.Radio68137.PlaylistManager.action.SAVE", null,
                this, Radio68137_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static slot before the service starts.
        Radio68137_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode saved under PLAYLIST_MODE, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        // The stored string must be the name of a ShuffleMode constant, which setPlaylistMode
        // writes with name(); any other string makes valueOf throw.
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

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toast) {
        // The mode is set on both the screen's playlist and the service's playlist, which may be
        // the same object. It is then persisted, so getPlaylistMode returns it next time.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }

        // Menu paths pass null and stay silent; the indicator taps pass the confirmation text.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The service is told first, then the local playlist. The mode is persisted under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE",
                        repeatMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettings(int requestCode, int position) {
        // The request is remembered before the dialog appears, because the answer arrives later in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingSoundType = position;

        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system screen that controls this app's settings-write
                        // access, and the user returns through onActivityResult with
                        // REQUEST_WRITE_SETTINGS. Cancel, or any other button, drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancel);
    }

    private void requestSetAsSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;

        // WRITE_EXTERNAL_STORAGE is checked at runtime. Without it, the action waits for
        // onRequestPermissionsResult, which reads pendingSoundType.
        int checkResult = ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            // When Android advises showing a rationale, a confirm dialog explains the request
            // first. Its OK button requests the permission under the pending code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        };

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68137.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancel);
                return;
            }
            // Without a rationale, the permission is requested directly using the sound's request
            // code.
            ActivityCompat.requestPermissions(Radio68137.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // With permission already granted, the sound is set right away and the pending pair is
        // cleared.
        switch (requestCode) {
            case RINGTONE_STORAGE_REQUEST_CODE:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_STORAGE_REQUEST_CODE:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_STORAGE_REQUEST_CODE:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeStream = getSoundTypeLabel(soundType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeStream), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type. Its result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = getSoundTypeLabel(soundType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            // The time view is found lazily and kept, so progressUpdater and the blink can reach
            // it.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    // Moves the service's current position over to the freshly loaded playlist when both describe the same list.
    private void applyPlaylistToService(Playlist browsePlaylist) {
        if (audioService != null && browsePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The position is carried over only when the service's list does not match the
                // screen's playlist but is the same list as browsePlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(browsePlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item still equals the item
                    // playing. Otherwise the playing item is searched in browsePlaylist, first as
                    // an item and then by URI. For example, a track that moved from position 4 to
                    // 2 is found at 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = browsePlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = browsePlaylist
                                        .indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves browsePlaylist's cursor
                    // unchanged.
                    if (browsePlaylist.isValidIndex(trackIndex)) {
                        browsePlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // browsePlaylist takes over the service's playback state, then replaces the
                // service's playlist. The early return above skips both steps.
                browsePlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(browsePlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyToolbarColor(int color) {
        // A color of -1 means "use the theme": the text color of the toolbar theme becomes the
        // tint. Any other value is used as given.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttr(
                this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // SRC_IN keeps each icon's shape and alpha while painting it in primaryColor. The title
        // and time texts take the same color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Group ids for the entries that onCreateItemContextMenu adds. They share
     * onContextItemSelected's switch with the ids declared at the top of the class.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private void showRefreshAction() {
        // If the menu item exists, its action view expands now. Otherwise the request is
        // remembered in startProgressWhenReady, which onCreateOptionsMenu checks.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred-start flag is also cleared, so a later menu creation does not bring the
        // spinner back.
        startProgressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a service, a playlist, and the service holding a playlist that isSameAs
        // this screen's.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean playButtonShown = false;

        // When playButtonShown is true, the play button is hidden and pause is shown. Otherwise it
        // is the reverse, so only one of the two buttons is visible.
        if (playing && isPlayingCurrentPlaylist()) {
            playButtonShown = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playButtonShown) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playButtonShown) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isValidTitle(String name) {
        return name != null && name.length() > 0;
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null URI that differs from lastBadHtml. A null URI returns false.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFile(String filePath) {
        // Runs on CacheSyncTask's background thread. The cache service turns the stored file name
        // into a path, which is then checked on disk.
        return audioCacheService != null && filePath != null
                && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 (API 23) no write-settings grant exists, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancel) {
        // The same click listener serves both buttons and switches on which one was pressed.
        // Dismissing the dialog by back or outside tap goes to onCancel.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // The task and pending item are cleared immediately. The dialog work is posted to
        // mainHandler, so it runs on the main thread whatever thread calls this method.
        clearTrackInfo();

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the fields are filled, and
                    // showingTrackInfo is set before showDialog. onPrepareDialog then fills the
                    // new views through updateTrackInfoDialog, which needs that flag.
                    removeDialog(REFRESH_DIALOG);
                    setTrackInfoFields(item, trackInfo);

                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label records whether the stream's URI differs from the last
                    // one stored in lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    void clearTrackInfo() {
        // Once cleared, onSaveInstanceState no longer stores a fetch in progress, and onDestroy
        // has no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        // A newly opened dialog starts scrolled to the top. Only recreation restores a saved
        // offset.
        trackInfoScrollY = 0;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Title "Song" with artist "A" and year "1999" becomes "Song (A, 1999)", followed by a
        // space and the URI when the item has one. With no title the URI alone is used, and a null
        // item gives an empty string. The result is always formatted into listening_to.
        String nowPlayingString = "";
        if (item != null) {
            if (isValidTitle(item.title)) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = isValidTitle(artist);
                boolean hasAlbum = isValidTitle(album);
                boolean hasYear = isValidTitle(year);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlayingString = title;
                if (item.hasUrl()) {
                    if (nowPlayingString.length() > 0) {
                        nowPlayingString += " ";
                    }
                    nowPlayingString += item.uri;
                }
            } else if (isValidTitle(item.uri)) {
                nowPlayingString = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingString);
    }

    private void setTrackInfoFields(AudioItem item, TrackInfo info) {
        // The identity check against TrackInfo.empty() shows plain fields for the shared empty
        // instance. Otherwise the summary is joined after a blank line and the server stats are
        // built.
        if (info != null && info != TrackInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A song title from the stream goes under the item title after an empty line, for
            // example "Station", two line separators, then "Track".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title +
                    lineSep + lineSep + info.getSongTitle() : item.title;

            // A nonzero status shows "online", and the listener counts and bitrate follow on
            // separate lines in the string formats.
            trackInfoShoutcast = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + lineSep
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream info provides no artist, album or year, so these fields are cleared and their
        // sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Receives metadata from AssetInfoTask or RemoteTrackInfoTask for one item and fills the
     * activity's track-info fields before opening the dialog.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {

        private final Radio68137 activity;
        private final AudioItem item;

        TrackInfoMetadataCallback(Radio68137 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // Removes dialog 3, which is REFRESH_DIALOG, and clears the task and pending item
            // before filling the fields.
            activity.removeDialog(3);
            activity.clearTrackInfo();

            activity.trackInfoTitle = item.title;

            // When no metadata was read, the artist, album and year are cleared, so their sections
            // stay hidden.
            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // This call may find showingTrackInfo still false. The showDialog(2) below, for
            // TRACK_INFO_DIALOG, runs onPrepareDialog, which fills the views once the flag is set.
            activity.updateTrackInfoDialog();

            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();

            activity.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info",
                    "MediaMetadata");
        }
    }
}
