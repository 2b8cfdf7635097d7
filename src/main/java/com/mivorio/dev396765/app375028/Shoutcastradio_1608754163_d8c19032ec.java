/*
 * Shows a radio playlist in a RecyclerView and drives two bound services: AudioService for
 * playback and AudioCacheService for cached audio files. The playlist is either built directly
 * from resource arrays or obtained through the PlaylistManager service, whose results arrive as
 * local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback
 * broadcasts into the play and pause buttons, seek bar, time text and title. progressUpdater polls
 * the position once a second while playing, and CacheSyncTask reconciles cache entries with files
 * on disk and with the service's current track. onStart binds the services and registers the
 * receivers, and onStop undoes all of it, so every callback must cope with null services and
 * views.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * PlaylistAdapter reports row taps to onItemClick and long presses to onCreateItemContextMenu
 * through the two listener interfaces. refreshList passes this activity as those listeners when it
 * builds the adapter.
 */
public class Shoutcastradio_1608754163_d8c19032ec extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Works off the UI thread through every playlist item and corrects its cache entry. A flagged
     * entry whose file is gone loses the flag. A DOWNLOADED entry becomes flagged or falls back to
     * NONE, depending on whether its file exists. A PLAYING or STREAMING entry that is not the
     * service's current track becomes STOPPED. The result says whether anything changed, so
     * onPostExecute redraws the list only then. startCacheSync must set activity before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Back-reference set by startCacheSync before execute; every step of doInBackground and
         * onPostExecute reads the activity's fields through it.
         */
        Shoutcastradio_1608754163_d8c19032ec activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // One true anywhere in the loop is enough to make onPostExecute call
            // notifyDataSetChanged; it is never reset to false within a pass.
            boolean bChanged = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When external storage is not mounted, every file-existence check below is
                // skipped and bCached stays false. Flagged entries then lose their flag, and
                // DOWNLOADED entries drop to NONE.
                boolean bUseCache = isExternalStorageMounted();
                // This flag gates only the QUEUED branch: queued items start downloading in this
                // pass only when NetworkState allows downloads.
                boolean bDownload = NetworkState.isDownloadAllowed();
                // With an audio service, playback state is reconciled as well as files. The else
                // branch further down handles only file existence.
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentTrack is AudioItem.empty().
                    // Because the later state updates also require bMatchedService, a foreign
                    // playlist's track never gets a PLAYING, STREAMING or PAUSED mark here.
                    boolean bMatchedService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = bMatchedService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Cancellation is checked before each item, so cancel(true) from
                    // startCacheSync or onStop stops the pass between items rather than in the
                    // middle of one.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            // The item's uri is the key for every cache lookup, flag and status
                            // change in this iteration.
                            String sFilename = audioItem.uri;
                            boolean bIsCurrentTrack = audioItem.isSameAs(currentTrack);
                            // Items with no cache entry skip file reconciliation, but can still
                            // receive a playback status in the block after this one.
                            if (activity.audioCacheService.hasItem(sFilename)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(sFilename);
                                // The cached flag is tested before the state, so a flagged entry
                                // never goes through the DOWNLOADED branch in the same pass.
                                if (ci.cached) {
                                    // A reserved item. Let's make sure the reservation is still valid.
                                    boolean bCached = false;
                                    // The file counts as present only when storage is mounted, the
                                    // entry names a non-empty file, and the path built by
                                    // getFilePath exists.
                                    if (bUseCache && (activity.audioCacheService != null)) {
                                        if ((ci.fileName != null) && (ci.fileName.length() > 0)) {
                                            String sFileFullPath = activity.audioCacheService.getFilePath(ci.fileName);
                                            bCached = new File(sFileFullPath).exists();
                                        }
                                    }
                                    if (!bCached) {
                                        bChanged = true;
                                        activity.audioCacheService.setItemFlag(sFilename, false);
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    bChanged = true;
                                    boolean bCached = false;
                                    if (bUseCache && (activity.audioCacheService != null)) {
                                        if ((ci.fileName != null) && (ci.fileName.length() > 0)) {
                                            String sFileFullPath = activity.audioCacheService.getFilePath(ci.fileName);
                                            bCached = new File(sFileFullPath).exists();
                                        }
                                    }
                                    if (bCached) {
                                        activity.audioCacheService.setItemFlag(sFilename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sFilename, CacheItem.CacheState.NONE);
                                    }
                                }
                                // The downloads and stops below depend on this state value taken
                                // from ci.
                                CacheItem.CacheState state = ci.state;
                                // A queued item is downloaded only when downloads are allowed, the
                                // item is downloadable and it is not a live stream; otherwise it
                                // stays queued for a later pass.
                                if (bDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!bMatchedService || !bIsCurrentTrack) {
                                        bChanged = true;
                                        activity.audioCacheService.setItemStatus(sFilename, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, according
                            // to isStreaming, and PAUSED while paused. Any other service state
                            // writes nothing.
                            if (bMatchedService && bIsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    bChanged = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(sFilename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sFilename, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    bChanged = true;
                                    activity.audioCacheService.setItemStatus(sFilename, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // No audio service bound: only the file checks run, and bExists records
                    // whether a flag was cleared or a DOWNLOADED entry was resolved. A flagged
                    // entry whose file still exists leaves bExists false.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String sFilename = audioItem.uri;
                            boolean bExists = false;
                            if (activity.audioCacheService.hasItem(sFilename)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(sFilename);
                                if (ci.cached) {
                                    boolean bCached = false;
                                    if (bUseCache && (activity.audioCacheService != null)) {
                                        if ((ci.fileName != null) && (ci.fileName.length() > 0)) {
                                            String sFileFullPath = activity.audioCacheService.getFilePath(ci.fileName);
                                            bCached = new File(sFileFullPath).exists();
                                        }
                                    }
                                    if (!bCached) {
                                        activity.audioCacheService.setItemFlag(sFilename, false);
                                        bExists = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean bCached = false;
                                    if (bUseCache && (activity.audioCacheService != null)) {
                                        if ((ci.fileName != null) && (ci.fileName.length() > 0)) {
                                            String sFileFullPath = activity.audioCacheService.getFilePath(ci.fileName);
                                            bCached = new File(sFileFullPath).exists();
                                        }
                                    }
                                    if (bCached) {
                                        activity.audioCacheService.setItemFlag(sFilename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sFilename, CacheItem.CacheState.NONE);
                                    }
                                    bExists = true;
                                }
                            }
                            if (bExists) {
                                bChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null && activity.audioCacheService == null) {
                // no cache service!
            }
            // Boxed because the AsyncTask result type is Boolean; onPostExecute unboxes it with
            // booleanValue.
            return Boolean.valueOf(bChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skipped when the task was cancelled, which happens when a newer sync replaced it or
            // onStop ran, and when nothing changed in the pass.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Every broadcast is ignored unless the service is playing this activity's playlist
     * (isCurrentPlaylistPlaying), so playback of another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                    // Enum.valueOf throws for a missing or unknown state name, so STATE_CHANGED
                    // broadcasts must carry a valid PlaybackState name.
                    String sNewState = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(sNewState)) {
                        // Stopped: the seek bar is looked up again because onStop nulls it.
                        // Position resets to 0:00, the play button returns, blinking stops and the
                        // time is forced visible (0 is View.VISIBLE).
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(0);
                            }
                            // statusText holds the last text passed to setTrackTitle. The no_track
                            // message is kept on stop, and any other title is blanked.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateProgress restarts the one-second progress loop and also sets
                            // the buttons for the playing state.
                            updateProgress();
                            updatePlayButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(0);
                            }
                            break;
                        case Paused:
                            // Paused: the play button is shown again and blinkHelper starts
                            // toggling the time text on and off to signal the pause.
                            updatePlayButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        // Preparing: the service's now-playing text appears at once, and position
                        // and time reset to zero before the first POSITION_CHANGED arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(0);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn and a new cache sync starts, so
                    // the row marks follow the new state. No sync starts while the list has no
                    // adapter.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        startCacheSync();
                        return;
                    }
                } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra defaults to 0 when missing. The seek bar moves only
                    // if it has already been looked up, but the time text is updated either way.
                    if (seekBar != null) {
                        int nSeekPos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(nSeekPos);
                        setCurrentTime(TimeFormatter.format(nSeekPos));
                        return;
                    }
                    int nSeekPos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(nSeekPos));
                    return;
                } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String sTrackText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track message. While the service is
                    // stopped, any new text is blanked unless the title currently shows no_track.
                    if ((sTrackText == null) || (sTrackText.length() == 0)) {
                        sTrackText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            sTrackText = "";
                        }
                    }
                    setTrackTitle(sTrackText);
                    return;
                } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    // The error message replaces the track title; a broadcast without a message
                    // leaves the title unchanged.
                    if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                        String error = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                        if (error != null) {
                            setTrackTitle(error);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Handles PlaylistManager results. A loaded playlist is adopted and saved; when nothing was
     * loaded, the playlist is rebuilt from resources through expandPlaylist. An expanded playlist
     * is adopted and the refresh spinner stopped, and an ERROR_EXPANDING error also stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // bWasCurrent must be worked out before the playlist field is replaced; afterwards
                // the comparison would be made against the new object.
                boolean bWasCurrent = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        // service was never assigned a playlist. It must be ours.
                        bWasCurrent = true;
                    } else if (audioService.getPlaylist().isSameAs(playlist)) {
                        bWasCurrent = true;
                    }
                }
                // Repeat and shuffle come from this activity's settings (repeat is always OFF via
                // getPlaylistRepeatMode) and override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistManagerPlaylist = Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null) {
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track position into the
                    // new object before the list is redrawn and the playlist is handed back to the
                    // manager for saving.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (bWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    // After a reload, paused playback of this playlist starts the blinking time
                    // display again, because the receiver may have missed the Paused broadcast.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, but without saving, because expandPlaylist
                // already asked the manager to save after expanding. The spinner is stopped even
                // when the manager has no playlist.
                boolean bWasCurrent = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        // service was never assigned a playlist. It must be ours.
                        bWasCurrent = true;
                    } else if (audioService.getPlaylist().isSameAs(playlist)) {
                        bWasCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistManagerPlaylist = Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerPlaylist != null) {
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (bWasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAction();
                return;
            } else if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The STATUS extra is parsed with PlaylistStatus.valueOf, which throws on an
                    // unknown name. Only ERROR_EXPANDING has an effect here.
                    String statusExtra = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = !ringtoneSet && "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * These three request codes double as the context menu group ids 1 to 3.
     * setSoundWithPermission and onRequestPermissionsResult map them to ringtone types 1, 2 and 4,
     * the RingtoneManager ringtone, notification and alarm types.
     */
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * a pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the receiver
     * compares it with the no_track message.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Saved in onSaveInstanceState while the dialog is showing, and applied after layout by
     * updateTrackInfo. prepareTrackInfoDialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of dialog 2. An empty or null string hides that
     * section, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, and onCreate then loads the playlist with a maximum age of 0.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackInfoLoadListener.onError and read by isNewHtml; volatile makes a write from
     * any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist must go through the PlaylistManager service rather than
     * being built directly in onCreate. It also decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is pending, track 0 plays once both the list and the service
     * are ready; refreshList and onServiceConnected clear it after use.
     */
    private boolean refreshPending;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; the OK button and cancel listener in onCreateDialog set it back
     * to false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resolved in onCreate to the app name resource id and passed to AppInfo.getAppName for the
     * fallback share text.
     */
    int themeKey = -1;
    /**
     * A sound request waiting on a permission dialog or the settings screen; -1 in both fields
     * means none. pendingRingtoneType actually carries the list position from the context menu.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested stops onStart from calling bindService again while a first connection is still
     * pending. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh start. It is used once, by
     * whichever of refreshList and onServiceConnected first sees both a playlist and a service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes through the binder's serviceRef; everything after this
            // line checks audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgress();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity switches to the service's object so both share one current index and state.
            // If the service holds a different playlist it is left alone, and if it holds none or
            // an empty one it receives this one.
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
                // A pending autoPlayTrack takes priority over refreshPending, and both are cleared
                // so the playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the cache service is told which cache file to use and asked to load
            // this activity's own cache data; a sync then reconciles the list with it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Shoutcastradio_1608754163_d8c19032ec_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheObserver is dropped along with the connection; audioCacheService itself keeps
            // its last value.
            cacheObserver = null;
        }
    };
    // Toggles the current time display while playback is paused
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run flips the time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
                // the text's layout space, so the control row does not shift while it blinks.
                if (timeVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Each run reads the service position, shows it, and posts itself again after 1000 ms only
     * while the service is playing, so the loop ends on its own after pause or stop.
     * updateProgress removes any pending run before posting, which keeps a single loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int progress;
                if (seekBar != null) {
                    progress = audioService.getPosition();
                    // A position of -1 means the service has none to report; the time then shows
                    // 0:00 instead of a formatted value.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)", followed by a space and the uri when hasUrl is true. Without a title the uri
     * alone is used, and with neither the argument is empty. The result is always wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String sTrackName = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            sTrackName = item.title;
            String sArtist = item.artist;
            String sAlbum = item.album;
            String sYear = item.year;
            boolean bHasArtist = sArtist != null && sArtist.length() > 0;
            boolean bHasAlbum = sAlbum != null && sAlbum.length() > 0;
            boolean bHasYear = sYear != null && sYear.length() > 0;
            if (bHasArtist || bHasAlbum || bHasYear) {
                sTrackName = sTrackName + " (";
                if (bHasArtist) {
                    sTrackName = sTrackName + sArtist;
                    if (bHasAlbum) {
                        sTrackName = sTrackName + ", " + sAlbum;
                    }
                    if (bHasYear) {
                        sTrackName = sTrackName + ", " + sYear;
                    }
                } else if (bHasAlbum) {
                    sTrackName = sTrackName + sAlbum;
                    if (bHasYear) {
                        sTrackName = sTrackName + ", " + sYear;
                    }
                } else if (bHasYear) {
                    sTrackName = sTrackName + sYear;
                }
                sTrackName = sTrackName + ")";
            }
            if (item.hasUrl()) {
                if (sTrackName.length() > 0) {
                    sTrackName = sTrackName + " ";
                }
                sTrackName = sTrackName + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            sTrackName = item.uri;
        }
        return getString(R.string.listening_to, new Object[]{sTrackName});
    }

    /**
     * Runs a context-menu sound request once WRITE_EXTERNAL_STORAGE is granted. When it is not, a
     * rationale dialog or the system request is shown, and onRequestPermissionsResult takes over
     * with the same request code. When it is granted, request codes 1, 2 and 3 become ringtone
     * types 1, 2 and 4, and the second argument goes on as setRingtone's position.
     */
    private void setSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        // 0 is PackageManager.PERMISSION_GRANTED; any other result means the permission still has
        // to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonClicked) {
                        switch (buttonClicked) {
                            // -1 is the positive button, which asks for the permission. The
                            // negative button (-2) and anything else drop the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Shoutcastradio_1608754163_d8c19032ec.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        switch (requestCode) {
            case 1:
                setRingtone(ringtoneType, 1);
                break;
            case 2:
                setRingtone(ringtoneType, 2);
                break;
            case 3:
                setRingtone(ringtoneType, 4);
                break;
            default:
                break;
        }
        // Cleared here because the request has been handled; the asynchronous paths above keep the
        // fields until their result arrives.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Cancels the previous sync, so only the newest one may redraw the list, since a cancelled
     * task skips its onPostExecute work. An AsyncTask runs only once, so each sync needs a new
     * instance.
     */
    private void startCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long nMaxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754163_d8c19032ec_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", nMaxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Called through TrackInfoLoadListener.onLoaded for live streams. The work is posted to the
     * handler created with the activity, so the dialogs are changed on that thread. Progress
     * dialog 3 is closed and dialog 2 opened with the stream text.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String sShow;
                    removeDialog(3);
                    // Both null and the shared empty TrackInfo mean no stream data: only the item
                    // title is shown and the stream section stays hidden because its text is
                    // empty.
                    if (info != null && info != TrackInfo.empty()) {
                        String sLine = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators; otherwise the item title stands alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sLine + sLine + info.getSongTitle() : item.title;
                        // The stream section is five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        sShow = new StringBuilder().append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sLine).append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(sLine).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(sLine).append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(sLine).append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        sShow = "";
                    }
                    trackInfoShoutcast = sShow;
                    // Artist, album and year are cleared so values left from an earlier media
                    // lookup do not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo() {
        // Only the references are dropped; a running task is not cancelled. The progress dialog's
        // cancel listener therefore does nothing afterwards, because it finds trackInfoTask null.
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        // A newly opened dialog starts at the top; a saved offset is restored only through
        // onCreate on recreation.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfo() {
        // Runs only while dialog 2 is flagged as showing and its view has been inflated in
        // onCreateDialog. Each section's heading, rule and text are hidden together (8 is
        // View.GONE) when its field is null or empty.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title = trackInfoTitle;
                // A missing title is replaced by the track_has_no_title text rather than hiding
                // the title line.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleView.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(0);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(8);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(0);

                    // The saved scroll offset is restored only when there is a description, and it
                    // is posted so it runs after the text has been laid out.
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
            }
        }
    }

    /**
     * Writes the shuffle mode to the activity's playlist, to the service's playlist and to the
     * PLAYLIST_MODE preference, which getPlaylistMode reads first on the next load or expansion.
     * commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String sToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (sToast != null && sToast.length() > 0) {
            showToast(sToast);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, stores it under
     * REPEAT_MODE, and shows the toast only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String sToast) {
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
        if (sToast != null && sToast.length() > 0) {
            showToast(sToast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code it receives; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The play button is hidden and the pause button shown only when playing is true and the
     * service plays this activity's playlist. Both buttons are looked up lazily when not yet
     * cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (currentPlaylistPlaying) {
            pauseButton.setVisibility(0);
        } else {
            pauseButton.setVisibility(8);
        }
    }

    /**
     * True for a non-null string that differs from the last recorded lastBadHtml; null input
     * always gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On API 23 and later, changing system sounds needs the WRITE_SETTINGS grant, which only the
     * system settings screen can give. The result returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, which then retries setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonClicked) {
                switch (buttonClicked) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Moves the service's playback position into a new playlist object before the service is
     * pointed at it, so a reload does not lose the playing track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceplaylist = audioService.getPlaylist();
            if (serviceplaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's current playlist, no index
                // search is needed and only the state is copied. A service playlist that is
                // neither matching nor the same as newPlaylist makes the method return without
                // handing anything to the service.
                if (!serviceplaylist.matches(playlist)) {
                    if (!serviceplaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = serviceplaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the item the service
                    // is playing. Otherwise the item is searched in newPlaylist, first as that
                    // object and then by uri. Example: service playing item X, which sits at index
                    // 2 of the new playlist, gives setCurrentIndex(2).
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceplaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // attempt to find location of current track in new playlist by pointer
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);
                            // if that failed, attempt to find location of current track in new playlist by value
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // isValidIndex keeps a failed search (-1) from being set as the current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's playback state is copied into the new playlist, which
                // saveScrollPosition later stores under playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick successive messages replace each other
     * instead of queuing. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the text color of the toolbar theme; any other value is used as
     * given. The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape
     * and replaces its color, and the title and time text get the same color.
     */
    private void applyToolbarColor(int nColor) {
        int nThemeId;
        if (nColor == -1) {
            nThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (nThemeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, nThemeId));
            }
        } else {
            this.primaryColor = nColor;
        }
        this.accentColor = this.primaryColor;
        nThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (nThemeId != 0) {
            // The accent starts equal to the primary color and is replaced by the theme's
            // secondary color only when the toolbar theme attribute resolves.
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, nThemeId), this.primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and for ringtone type 1 a phone-capable device. The first failed check shows a long
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), 1).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), 1).show();
    }

    private void setCurrentTime(String sTime) {
        if (currentTimeView == null) {
            // Looked up lazily because onStop nulls the view.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(sTime);
        }
    }

    /**
     * Marks the index as current, hands the playlist to the service and starts it with the play
     * action and TRACK_INDEX. Nulling trackTitleView makes the next updateProgress fetch the new
     * now-playing title. When the service is not yet bound, the same intent binds it and
     * onServiceConnected runs updateProgress.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter; without an adapter or item nothing is sent to the
            // service, but the playlist index has already changed.
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, 1);
                return;
            }
            updateProgress();
        }
    }

    private void setTrackTitle(String sTitle) {
        // statusText is stored even when the view is not found, so it can still be saved and
        // compared with no_track.
        statusText = sTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int titleId = R.string.ringtone;
        switch (ringtoneType) {
            case 1:
                titleId = R.string.ringtone;
                break;
            case 2:
                titleId = R.string.notification_sound;
                break;
            case 4:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(titleId);
    }

    private static String getAnalyticsEvent() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a placeholder playlist built by the expander into the manager, then asks the manager to
     * expand it from the four track resource arrays and save the result. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.action.EXPAND", null, context, Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Shoutcastradio_1608754163_d8c19032ec/radio_playlist_49";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat is fixed to OFF here, matching getPlaylistRepeatMode; shuffle follows the saved
        // or current mode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1608754163_d8c19032ec_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1608754163_d8c19032ec_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1608754163_d8c19032ec_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1608754163_d8c19032ec_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754163_d8c19032ec_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending autoPlayTrack or refreshPending starts playback only when
     * the service is stopped, or paused on a different playlist, so ongoing playback is not
     * interrupted. The pending value is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1608754163_d8c19032ec));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences for the playback modes, under a fixed name and mode 0 (MODE_PRIVATE);
        // they are separate from the getPreferences file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
    }

    private Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns the saved mode, else the playlist's, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String sMode = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = sMode != null ? Playlist.ShuffleMode.valueOf(sMode) : null;
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void restoreScrollPosition() {
        // getPreferences(0) is this activity's private file; a missing listIndex scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The playback state and
            // current index are saved along with it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True only with both a service and a playlist, and only when the service's playlist
        // isSameAs this one.
        if (!(audioService == null || playlist == null)) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having phone service.
        return manager == null || manager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh menu item present its action view is expanded and the pending flag cleared.
     * Without it, refreshSpinning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
            return;
        }
        refreshSpinning = true;
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Only for playback of this activity's playlist. The title is fetched only when trackTitleView
     * is null, which is the case after playTrack or onStop. While playing, the progress loop is
     * restarted with any earlier run removed first.
     */
    private void updateProgress() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            int nCurrentPos;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                nCurrentPos = audioService.getPosition();
                String sTime = "0:00";
                if (nCurrentPos != -1) {
                    sTime = TimeFormatter.format(nCurrentPos);
                }
                setCurrentTime(sTime);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The manager saves the playlist object set just before startService. The result is
        // announced as PLAYLIST_SAVED, which the receiver ignores.
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754163_d8c19032ec_playlist.json");
        Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754163_d8c19032ec");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the action, 1 ringtone, 2
        // notification, 3 alarm, 4 share and 6 info; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, (int) R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle((int) R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with phone service, the same check
            // setRingtone makes for type 1.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, (int) R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, (int) R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, (int) R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, (int) R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1608754163_d8c19032ec_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int nColorPrimary, int nTextColor) {
        // A primary color of -1 means no swatch color, so the control bar keeps its background;
        // the text color is applied in every case.
        if (nColorPrimary != -1) {
            this.toolbarColor = nColorPrimary;
            LinearLayout overlay = (LinearLayout) findViewById(R.id.music_controls);
            if (overlay != null) {
                overlay.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(nTextColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here. With the grant and a pending request,
        // setSoundWithPermission goes on to the storage permission; without the grant the request
        // is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRingtoneType == -1)) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView((int) R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Next and previous go to the service when it plays this playlist. Otherwise they only move
     * the local current index and redraw, so the next play starts from there.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    // The play button always points the service at this playlist and starts at the
                    // playlist's current index, or 0 without a playlist.
                    if (audioService != null) {
                        int startTrackIndex;
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        if (playlist != null) {
                            startTrackIndex = playlist.getCurrentIndex();
                        } else {
                            startTrackIndex = 0;
                        }
                        serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", startTrackIndex);
                        serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754163_d8c19032ec");
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.indicator_repeat:
                    // Moves on from the playlist's current repeat mode.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // The button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a
                    // playlist it starts from OFF.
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
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 belongs to items not added by
        // onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings grant on API 23 and later, then the
            // storage permission; a missing grant opens the settings flow with the same request
            // code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                break;
            case 4:
                // The share text comes from buildNowPlayingText, with the app name in listening_to
                // as the fallback for an empty text.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String sNowPlaying = text;
                            if (text.length() == 0) {
                                sNowPlaying = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, themeKey)});
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", sNowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        break;
                    }
                }
                break;
            case 6:
                // Showing progress dialog 3 triggers onPrepareDialog, which starts the lookup for
                // pendingInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Groups 11 to 19 are handled here but are not added by onCreateItemContextMenu.
            case 11:
                // Download-then-play. A PendingIntent plays this position through AudioService,
                // carrying the playlist id, the manager prefix and a second PendingIntent that
                // reloads the saved playlist. It goes to the bound cache service, or through a
                // DOWNLOAD intent when the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String sTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.getActionPrefix());
                        if (!(sTitle == null || sTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", sTitle);
                        }
                        Intent playlistIntent = Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1608754163_d8c19032ec_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754163_d8c19032ec");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only: the bound cache service downloads directly, otherwise a DOWNLOAD
                // intent with AUTOPLAY false starts the cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row exactly as a tap does.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754163_d8c19032ec");
                break;
            case 16:
                // Pause and stop apply only when the row is the service's current track in this
                // same playlist; otherwise nothing is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the item's saved progress to 0. For the current track playback is stopped
                // first. Other tracks are reset only when the cache service is bound, and the list
                // is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly through the bound cache service or with a
                // DELETE intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                        audioCacheService.deleteCacheFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group counts as handled, even when its checks let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1608754163_d8c19032ec_activity_title);
        // The controls layout is inflated into the stub; setInflatedId(-1), View.NO_ID, lets the
        // inflated view keep the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View radioControls = musicControls.inflate();
            if (radioControls == null) {
                musicControls.setVisibility(8);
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
        if (themeKey == -1) {
            themeKey = AppInfo.getAppNameResId(this);
        }
        boolean bRestorePlaylist = false;
        boolean bMustRecreatePlaylist = false;
        // A saved state means recreation: the track info fields, the title and the menu flags are
        // restored, and the playlist is not rebuilt from scratch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress at save time forces the playlist to be loaded with a maximum
            // age of 0 below.
            if (pendingInfoItem != null) {
                bMustRecreatePlaylist = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            bRestorePlaylist = true;
        }
        Intent entryIntent = getIntent();
        if (entryIntent != null) {
            // Auto-play is read only on a fresh start, so recreation after a rotation does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? entryIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            entryIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is already loading, the result will arrive as a broadcast, so no second
        // load starts. On a fresh start the expandable flags are worked out from the resources,
        // and the spinner resumes if an expansion is running.
        if (Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.isLoading(this)) {
            if (!bRestorePlaylist) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Shoutcastradio_1608754163_d8c19032ec_track_types, R.array.Shoutcastradio_1608754163_d8c19032ec_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        } else {
            // With no load running, an expandable playlist is loaded through the manager and the
            // broadcast fills the list. A non-expandable one is built directly from the four
            // resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608754163_d8c19032ec_track_types, R.array.Shoutcastradio_1608754163_d8c19032ec_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is used while the track info dialog or a lookup is
                // being restored.
                long nMaxAgeMilliSecs = showingTrackInfo || bMustRecreatePlaylist ? 0 : 86400000;
                loadPlaylistFile(nMaxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Shoutcastradio_1608754163_d8c19032ec/radio_playlist_49";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1608754163_d8c19032ec_track_files,
                        R.array.Shoutcastradio_1608754163_d8c19032ec_track_titles,
                        R.array.Shoutcastradio_1608754163_d8c19032ec_track_descriptions,
                        R.array.Shoutcastradio_1608754163_d8c19032ec_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change the music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows the track info and dialog 3 the lookup progress. Any other id goes to the
        // superclass.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, which updateTrackInfo and
                // onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle((int) R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds and prepares it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(id);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar; when sharing is
        // off the item is removed.
        if (shareOptionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon((int) R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAction();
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

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            // The shuffle items return false, so the superclass also sees them after the mode is
            // stored.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The repeat items count as handled only when there is a playlist; without one the
            // superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608754163_d8c19032ec");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text and current uri. Without a loaded track,
                // the playlist's current item is used, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String sTrackTitle = audioService.getNowPlayingText();
                    if (sTrackTitle != null && sTrackTitle.length() > 0 && !sTrackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{sTrackTitle});
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String nowPlaying = text;
                if (text.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, themeKey)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are written on every pause, so restoreScrollPosition
        // finds them on the next refresh.
        saveScrollPosition();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 gets its views refreshed from the fields. Dialog 3 starts a lookup that depends
        // on the item: live streams use StreamInfoTask, assets use AssetInfoTask and anything else
        // uses RemoteTrackInfoTask.
        if (id == 2) {
            updateTrackInfo();
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // For a live stream whose uri equals lastBadHtml no request is made, and the
                    // dialog opens at once with empty stream info.
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingInfoItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoLoadListener(this, audioItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                this.pendingInfoItem = audioItem;
                TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String path = audioItem.uri;
                        // A non-empty playlist folder is prefixed to the asset path. Example:
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        String sPath = this.playlist != null ? this.playlist.folder : null;
                        if ((sPath != null) && (!"".equals(sPath))) {
                            path = sPath + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoErrorRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without an item, the progress dialog is closed and a long toast says the info is
            // unavailable.
            if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // The grant result array is empty when the request was interrupted; 0 is
                // PERMISSION_GRANTED. setRingtone receives the pending position and the type for
                // this request code.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including denial and codes passed to the
        // superclass.
        pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, an EXPANDED manager status triggers a new
        // expansion, and SAVED reloads the file with a one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated with retained data; onPause sets it back
        // to false.
        this.retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreate. The dialog's scroll offset is captured only
        // while the track info dialog is showing.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with the START action and player type 3; bindRequested keeps
        // a repeated onStart from binding twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, 1);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so a start and stop pair never registers one twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754163_d8c19032ec.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Brings the title, time and buttons up to date if the service is already bound; otherwise
        // onServiceConnected does it.
        updateProgress();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving unless a save is already
        // running.
        if (playlistExpandable && !Shoutcastradio_1608754163_d8c19032ec_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled so its result cannot redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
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
        // The progress loop ends here; onStart's updateProgress starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // The cached views are dropped, and setTrackTitle, setCurrentTime and the receiver look
        // them up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * A TrackLoader LoadListener which passes the result
     * to the activity and keeps the message of load errors.
     */
    static final class TrackInfoLoadListener implements TrackLoader.LoadListener {
    	private final Shoutcastradio_1608754163_d8c19032ec activity;

    	TrackInfoLoadListener(Shoutcastradio_1608754163_d8c19032ec activity, AudioItem audioItem) {
    		this.activity = activity;
    		item = audioItem;
    	}
	
    	@Override
    	public final void onLoaded(TrackInfo result) {
    		// The loaded info goes to showTrackInfo together with the item given to the
    		// constructor.
    		activity.showTrackInfo(item, result);
    	}

    	@Override
    	public final void onError(String reason, int status) {
    		// Only statuses -3 and -1 store the reason in lastBadHtml; other errors leave it
    		// unchanged.
    		if (status == -3 || status == -1)
    			activity.lastBadHtml = reason;
    	}

    	private final AudioItem item;
    }

    /**
     * Receives media metadata for asset and remote tracks. It closes progress dialog 3, fills the
     * dialog fields from the metadata and the item, and opens dialog 2.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
    	private final Shoutcastradio_1608754163_d8c19032ec activity;

    	TrackInfoMetadataCallback(Shoutcastradio_1608754163_d8c19032ec activity, AudioItem audioItem) {
    		this.activity = activity;
    		item = audioItem;
    	}
	
    	@Override
    	public final void onMetadata(TrackMetadata metadata) {
    		activity.removeDialog(3);
    		activity.clearTrackInfo();
    		activity.trackInfoTitle = item.title;
    		if (metadata != null) {
    			activity.trackInfoYear = metadata.year;
    			activity.trackInfoArtist = metadata.artist;
    			activity.trackInfoAlbum = metadata.album;
    		}
    		else {
    			// Null metadata still shows the dialog, with empty year, artist and album instead of
    			// stale values.
    			activity.trackInfoYear = "";
    			activity.trackInfoArtist = "";
    			activity.trackInfoAlbum = "";
    		}
    		// The stream section is always empty for metadata results, so it stays hidden.
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.updateTrackInfo();
    		// showingTrackInfo is set only after updateTrackInfo has applied the new fields.
    		activity.showingTrackInfo = true;
    		// Resets the stored scroll offset to 0 so the newly shown dialog opens at the top.
    		activity.prepareTrackInfoDialog();
    		activity.showDialog(2);
    		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    	}
	
    	private final AudioItem item;
    }

    /**
     * Shows dialog 2 with only the item's title and description when track info could not be read,
     * so the dialog still opens.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	private final Shoutcastradio_1608754163_d8c19032ec activity;

    	TrackInfoErrorRunnable(Shoutcastradio_1608754163_d8c19032ec activity, AudioItem audioItem) {
    		this.activity = activity;
    		item = audioItem;
    	}
	
    	@Override
    	public final void run() {
    		// Closes the progress dialog and drops the lookup references before filling the
    		// fields.
    		activity.removeDialog(3);
    		activity.clearTrackInfo();
    		activity.prepareTrackInfoDialog();
    		activity.trackInfoTitle = item.title;
    		activity.trackInfoYear = "";
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoShoutcast = "";
    		activity.trackInfoDescription = item.description;
    		activity.updateTrackInfo();
    		activity.showingTrackInfo = true;
    		activity.showDialog(2);
    		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
	
    	private final AudioItem item;
    }

    /**
     * Posted when dialog 3 is prepared without a pending item. It closes the progress dialog and
     * shows a long toast instead of opening the info dialog.
     */
    static final class TrackInfoFailedRunnable implements Runnable {
    	private final Shoutcastradio_1608754163_d8c19032ec activity;

    	TrackInfoFailedRunnable(Shoutcastradio_1608754163_d8c19032ec activity) {
    		this.activity = activity;
    	}

    	@Override
    	public final void run() {
    		activity.removeDialog(3);
    		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
