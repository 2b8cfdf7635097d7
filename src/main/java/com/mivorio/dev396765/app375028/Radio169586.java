/*
 * A radio playlist screen that shows tracks in a RecyclerView and controls an AudioService bound
 * in onStart and released in onStop. The playlist is either built directly from four resource
 * arrays or, when those arrays are expandable, loaded and expanded by Radio169586_PlaylistManager,
 * which reports back through local broadcasts. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and the progressUpdater loop, while commands go out as
 * startService intents carrying the service's play, pause, stop, previous and next actions.
 * CacheSyncTask runs after cache binding and after each state change, and brings cache flags and
 * states in line with storage, network and the playing item. Per-track context menu actions set
 * sounds through a write-settings and storage-permission chain, share text, load track info
 * through a progress dialog followed by a detail dialog, and start or cancel downloads.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the play, pause and stop buttons, and as the PlaylistAdapter's
 * row-click and context-menu listener. Each of these callbacks runs on the main thread.
 */
public class Radio169586 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Found once in onCreate without a null check, so the audio_main layout must contain
     * R.id.recycler. Several methods call getAdapter() on it directly.
     */
    protected RecyclerView recyclerView;

    /**
     * Supplies the first fully visible row that savePlaybackState stores under "listIndex", and
     * scrolls back to it in restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean firstLaunch = true;

    private Playlist playlist;

    /**
     * Static, so every instance of this activity shares one checker. It is only consulted by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds -1 until onCreate replaces it with AppInfo.getAppNameResId(this). The value is later
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int appColor = -1;

    /**
     * Non-null only while the options menu keeps its refresh item, that is, when needRefresh was
     * true in onCreateOptionsMenu. While it is null, showRefreshAction can only record the request
     * in progressRunning.
     */
    private MenuItem refreshMenuItem;

    // Ringtone/sound set permission handling

    private int pendingRequestCode = -1;

    /**
     * Track index waiting for a sound-setting permission, or -1 when none is pending. It is set
     * together with pendingRequestCode and cleared on denial, cancel or completion, so a late
     * callback cannot apply a stale index.
     */
    private int pendingTrackIndex = -1;

    // Playback and controls

    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null only between registration in onStart and unregistration in onStop. The null guards
     * in both methods keep each receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR
     * from the audio service while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions while the activity is
     * started.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Taken from the binder in onServiceConnected, and may be null if the binder's reference has
     * been cleared. onServiceDisconnected and onStop do not clear it; only onDestroy does. That is
     * why almost every use checks it for null.
     */
    private AudioService audioService;

    /**
     * Looked up lazily with findViewById. onStop sets it to null, so the first STATE_CHANGED after
     * a restart looks it up again.
     */
    private SeekBar progressBar;

    /**
     * Set to null in playTrack and onStop. updateNowPlaying writes the service's track title only
     * when this is null, so clearing it forces the next update to refresh the title.
     */
    private TextView titleView;

    /**
     * Looked up lazily by setTimeText. It also hosts the progressUpdater callbacks when
     * progressBar is null, and the blinker toggles its visibility.
     */
    private TextView currentTimeView;

    /**
     * The play and pause buttons are shown mutually exclusively by updatePlayButtons.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Replaced in onStart by the value stored in PodcastPreferences. Every intent and assignment
     * in this class uses the literal player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Both colors start at UI_COLOR_FOR_AUTO. applyToolbarColor replaces them, either with the
     * toolbar theme's text color or with an explicit color.
     */
    private int primaryColor = UI_COLOR_FOR_AUTO;

    private int secondaryColor = UI_COLOR_FOR_AUTO;

    /**
     * Becomes true when the audio connection reports in, and false on disconnect or on unbind in
     * onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set just before bindService, so that onStart and playTrack do not issue a second bind while
     * the first is still waiting to connect. It is reset only in onStop after unbinding.
     */
    private boolean bindPending = false;

    /**
     * Feature switches that decide which context menu entries are added and which selections are
     * acted on. All of them are initialised to true here.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible action. When false,
     * the item is removed from the menu.
     */
    private boolean showShareAction = true;

    // blink state of the current time view
    private boolean timeVisible = false;

    /**
     * Created when the activity is constructed, so its looper is the main thread's. Posting
     * track-info work through it makes that work run on the main thread.
     */
    private final Handler handler = new Handler();

    // Caching

    private AudioCacheService cacheService;

    /**
     * Tracks the cache service binding. onStart binds only when this is false, and onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;

    /**
     * Holds the most recent sync task. startCacheSync cancels the previous task before starting a
     * new one, so at most one result is expected to redraw the list.
     */
    private CacheSyncTask cacheSyncTask;

    // Track Info

    private TrackInfoLoader infoTask;

    /**
     * Inflated each time the SHOW_TRACK_INFO_DIALOG dialog is created. updateTrackInfoFields fills
     * it in, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info description. onSaveInstanceState saves it, onCreate
     * restores it, and prepareTrackInfoDisplay resets it to 0 before a new dialog is shown.
     */
    int trackInfoScrollY;

    /**
     * True from the moment showTrackInfo opens the detail dialog until OK or cancel. It survives
     * recreation, and while it is set, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * These trackInfo strings are the detail dialog's content. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and an empty or null value
     * hides the matching section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The running info lookup. onDestroy and the loading dialog's cancel listener cancel it, and
     * clearPendingTrackInfo drops it.
     */
    TrackInfoTask pendingTask;

    /**
     * The item whose info is being loaded. It is set before LOAD_TRACK_INFO_DIALOG is shown and
     * read in onPrepareDialog. If it is restored as non-null in onCreate, the playlist is loaded
     * with a max age of 0.
     */
    AudioItem pendingItem;

    /**
     * Compared in isNewHtml, and saved and restored under "LastBad7Html". Because the field is
     * volatile, a value written on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Taken from Playlist.isExpandable on the resource arrays. It decides whether the playlist
     * goes through the manager service, is saved in onStop, and is reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first point where both the playlist and the service exist plays track 0.
     * onCreate sets it to false.
     */
    private boolean autoPlayOnLoad;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Each tick sets the visibility from timeVisible and then flips the flag, so successive ticks
     * alternate between visible and invisible. Ticks do nothing before the time view has been
     * found.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1.
     * onServiceConnected or updateTrackList consumes it, whichever first sees both a playlist and
     * a service, and then resets it to -1 so it plays once.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, with the activity passed in, so CacheSyncTask can call it from its background
     * thread. It returns false when the cache service is unbound or the name is null or empty.
     * Otherwise it resolves the name with cacheService.getFilePath and checks that the file
     * exists.
     */
    static boolean isCacheFilePresent(Radio169586 activity, String fileName) {
        return activity.cacheService != null
                && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getFilePath(fileName)).exists();
    }


    /**
     * Delivers the AudioService once onStart or playTrack binds it, and reconciles the two
     * playlists before any auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. get() may return null, so every
            // later step checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // updateNowPlaying does not stop the blinker. A service that is already paused on this
            // playlist needs it stopped here, so the time text does not keep flashing.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            
            // If the service holds no playlist or an empty one, it takes ours. If it holds an
            // equivalent list, we adopt the service's instance, so its current index and state
            // show in the rows. Any other playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                    
                }

                // A requested track takes precedence over autoPlayOnLoad. Both are cleared after
                // playing, so a later reconnection does not start playback again.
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
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is given its current cache file and asked to load this screen's
            // cache file. A sync then starts immediately so the rows reflect what is on disk.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Radio169586_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The disconnect leaves cacheService set. isCacheFilePresent and CacheSyncTask
            // therefore keep using the last reference until it is replaced.
            cacheBound = false;
            infoTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Request codes 1, 2 and 3 are REQUEST_RINGTONE_ACCESS_CODE, REQUEST_NOTIFICATION_ACCESS_CODE
     * and REQUEST_ALARM_ACCESS_CODE, from setRingtoneWithPermission. A grant applies the matching
     * RingtoneManager type to pendingTrackIndex, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An interrupted permission request returns empty arrays, so the length check
                // comes before reading the first result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs on the main thread through LocalBroadcastManager, and updates the controls from the
     * service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All actions are ignored unless the bound service is playing this screen's playlist.
            // Broadcasts about another list therefore never change these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // throws for any other value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows and the time restarts at "0:00" with
                    // blinking. The bar is reset so it does not keep the previous track's
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTitleText(title);
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // onStop sets progressBar to null, so it is looked up again before being
                    // reset. A title other than the no_track text is cleared to an empty string.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar) findViewById(R.id.seekbar);

                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing stops the blinker without resetting visibility, so the time view
                    // stays in whichever visible or invisible phase it was in.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, because each row's appearance depends on
                // the playback state. It then resyncs the cache, so the current item's PLAYING,
                // STREAMING or PAUSED cache state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same SEEK_POSITION extra, which defaults to 0. Only the
                // first one also moves the bar.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped is blanked, unless the title already reads no_track. For example, a
                // stopped service sending "Song" over a title of "Old" leaves an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results for both the load and the expand requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // has no playlist or holds one equivalent to the old list, meaning the service
                // should follow the new one.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat OFF. Its shuffle mode comes from the
                // saved preference, through getPlaybackMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The manager hands over its result through a static current playlist rather than
                // through the broadcast. A null result leaves the screen unchanged.
                Playlist newPlaylist = Radio169586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    // Writing the loaded list back through the manager makes it the manager's
                    // current playlist again.
                    savePlaylistFile();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // As in onServiceConnected, a service already paused on this list must not
                    // leave the time text blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources again.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio169586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it collapses the spinner. valueOf throws if
                // the STATUS extra is not a PlaylistStatus name.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    // Hands the new playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to the playlist field first, so the matches and isSameAs
        // checks below compare the service's list against the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that matches needs no index work. One that is neither matching
                // nor the same list is left alone, and the method returns without handing over the
                // new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise the item is looked up in the new list, first by
                    // equality and then by URI. For example, an index of 3 over a different item,
                    // where the playing item is found at 5, gives index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's playback state, so the rows and
                // savePlaybackState see the real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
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
     * Background pass that brings cache flags and states in line with mounted storage, network
     * policy, file presence and the item the service is currently playing. It returns whether
     * anything changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute, and read from the background thread throughout
         * doInBackground.
         */
        Radio169586 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage and network policy are read once per pass. Every item in the pass is
                // judged against the same snapshot.
                boolean storageMounted = isStorageMounted();
                boolean networkCanDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing a different list, AudioItem.empty() stands in
                    // for the current item, so no row in this list counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Checking isCancelled on each iteration lets startCacheSync or onStop abandon
                    // a long list partway through.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                // A flagged item stays flagged only if storage is mounted
                                // and its file still exists on disk. A DOWNLOADED item without a
                                // flag is either flagged or reset to NONE.
                                if (cacheItem.cached) {
                                    boolean fileExists = isCacheFilePresent(activity, cacheItem.fileName);
                                    if (!(storageMounted && fileExists)) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCacheFilePresent(activity, cacheItem.fileName);
                                    if (storageMounted && fileExists) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item starts downloading only when the network allows it
                                // and the item is downloadable and not a live stream. Starting a
                                // download does not count as a change, so it alone does not redraw
                                // the list.
                                if (networkCanDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!(playingThisPlaylist && isCurrentItem)) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // This runs after the reset above, so the current item always ends up
                            // STREAMING, PLAYING or PAUSED when the service is in one of those
                            // states. A stopped service leaves its state as it was. The item does
                            // not need to be known to the cache for this step.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(itemUrl,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-presence flags are reconciled.
                    // Playback-related cache states are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    boolean fileExists = isCacheFilePresent(activity, cacheItem.fileName);
                                    if (!(storageMounted && fileExists)) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isCacheFilePresent(activity, cacheItem.fileName);
                                    if (storageMounted && fileExists) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground's autoboxed flag. The list is redrawn only
            // when something changed and the task was not cancelled.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * The adapter is created on the first call and only given the new playlist afterwards, so row
     * click and context callbacks stay wired to this activity.
     */
    private void updateTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio169586));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto-play waits until both the playlist and the service exist. If the service is not
        // bound yet, onServiceConnected performs it instead.
        if (playlist != null && audioService != null) {

            // Auto-play on list load starts only when the service is stopped, or is paused on a
            // different playlist. This keeps a list refresh from interrupting a track that is
            // already playing.
            if (autoPlayTrack >= 0
                    ) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !playingPlaylist)
                        ) {
                    playTrack(autoPlayTrack);
                }

                // A requested track is consumed even when the service was busy and nothing played,
                // so it is never retried later.
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    playTrack(0);
            } else {
                return;
            }
            // Reached from both auto-play branches, so one attempt on load clears the flag,
            // whether or not it played.
            autoPlayOnLoad = false;
        }
    }

    /**
     * Builds the share text. A title is followed by the non-empty parts among artist, album and
     * year in parentheses, then by the URI when the item has one. For example, title "Song",
     * artist "Band" and album "Live" give "Song (Band, Live)". An item without a title falls back
     * to its URI, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackDesc = trackDesc + title + " (";
                    if (hasArtist) {
                        trackDesc = trackDesc + artist;
                        if (hasAlbum) trackDesc = trackDesc + ", " + album;
                        if (hasYear) trackDesc = trackDesc + ", " + year;
                    } else if (hasAlbum) {
                        trackDesc = trackDesc + album;
                        if (hasYear) trackDesc = trackDesc + ", " + year;
                    } else if (hasYear) {
                        trackDesc = trackDesc + year;
                    }
                    trackDesc = trackDesc + ")";
                } else {
                    trackDesc = trackDesc + title;
                }
                if (item.hasUrl()) {
                    if (trackDesc.length() > 0) trackDesc = trackDesc + " ";
                    trackDesc = trackDesc + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDesc = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Clears the pending lookup, then does all dialog work on the main thread through handler.
     * That allows it to be called with results produced on another thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        clearPendingTrackInfo();
        Handler mainThreadHandler = handler;
        if (mainThreadHandler != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is removed rather than dismissed, so the next lookup
                    // creates a fresh one and onPrepareDialog runs again.
                    removeDialog(LOAD_TRACK_INFO_DIALOG);

                    // Listener statistics are shown only for a real, non-empty TrackInfo.
                    // Otherwise the title is the item title alone and the statistics section is
                    // hidden.
                    if (info != null && info != TrackInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        // A non-empty song title is appended under the item title after a blank
                        // line, using the platform line separator.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ?item.title + ls + ls + info.getSongTitle()
                                : item.title;
                        // A non-zero status selects the online string. The current, unique, peak,
                        // maximum listener and bitrate lines follow, each on its own line.
                        String listenerInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + ls;

                        listenerInfo = listenerInfo
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners)
                                + ls;
                        listenerInfo = listenerInfo
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + ls;

                        listenerInfo = listenerInfo
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + ls;

                        listenerInfo = listenerInfo
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = listenerInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on every call, so those sections are
                    // always hidden in the detail dialog from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDisplay();
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    // The label depends on isNewHtml for the item's URI.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoFields() {
        // Does nothing until the detail dialog has been created and is marked as showing.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Every section follows the same rule: heading, divider line and text are shown
            // together when the string is non-empty, and all three are set to GONE otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    // The scroll is posted so it runs after layout. At that point the restored
                    // trackInfoScrollY can be reached.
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
     * Ends the in-flight track info lookup.
     */
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Makes a newly shown dialog start at the top rather than at the previous dialog's scroll.
     */
    void prepareTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns false for a null URL, or for one equal to lastBadHtml. While lastBadHtml is null,
     * every non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The local index moves first, even when no service is available to play. The track is taken
     * from the adapter, so an index outside the adapter starts nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                Intent intent;
                
                // The service receives the playlist and player type before the PLAY intent, so
                // TRACK_INDEX is read against this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPlayAction(), null, Radio169586.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
                
                startService(intent);
                // Clearing titleView makes the updateNowPlaying call below rewrite the title from
                // the service.
                titleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    // The flag 0x1 is Context.BIND_AUTO_CREATE. bindPending stops onStart from
                    // binding a second time while this bind is waiting.
                    bindService(intent, audioConnection, 0x1);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Refreshes title, time and buttons only when the service plays this list. The title is
     * rewritten only when titleView is null, that is, after playTrack or onStop has cleared it.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                // A position of -1 means there is no position, and it is shown as "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the callback first keeps at most one progressUpdater tick
                        // queued on the time view.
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

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while the service is playing this screen's list. In every other case
        // play shows.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTitleText(String text) {
        // statusText is updated even when the title view is missing. It is saved in instance state
        // and compared with no_track by the broadcast handlers.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Applies the mode to both this list and the service's list, and persists it by enum name
     * under PLAYLIST_MODE_KEY. getPlaybackMode reads that value back for later loads and the
     * shuffle toggle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service and this list change immediately, and the mode is persisted under
     * REPEAT_MODE_KEY. Playlist loads in this class still set RepeatMode.OFF rather than reading
     * this key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid shuffle or repeat taps replace the shown text instead of
     * queueing separate toasts.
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

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PLAYER_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference takes precedence. valueOf throws if the stored name is not a
     * ShuffleMode constant. Without a saved value, the order is this playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String saved = getAudioPrefs().getString(PLAYLIST_MODE_KEY, null);
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity class. A missing "listIndex" scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The playlist's state name
            // and current index are stored only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * maxAge is in milliseconds. onCreate passes 0 when track info must be restored, and
     * PLAYLIST_REFRESH_INTERVAL otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.action.LOAD", null, this, Radio169586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist shell with this screen's id and modes and publishes it as the manager's
     * current playlist. It then starts EXPAND with the four resource array ids and a request to
     * save afterwards, and expands the refresh spinner.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169586_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio169586/radio_playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio169586_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169586_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169586_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169586_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169586_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * True only when a service is bound, a playlist exists, and the two are the same list. Most
     * control paths use this to decide between sending a service command and moving the local
     * index.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other type.
     */
    private String soundTypeName(int soundType) {
        int name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(name);
    }

    /**
     * The checks run in order: storage mounted, valid item, not a live stream, and, for ringtones
     * only, a phone radio. Each failure shows a long toast and returns. On success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_no_playlist),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The same listener handles both buttons and switches on the button value. The cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then asks the user to grant system-settings write access. OK
     * opens that system screen for this package, and its result comes back in onActivityResult
     * under REQUEST_WRITE_SETTINGS_CODE.
     */
    private void requestWriteSettingsThenSetRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Second stage of setting a sound: it requires WRITE_EXTERNAL_STORAGE. When a rationale is
     * due, a dialog explains it before requesting. The request code is 1, 2 or 3, and
     * onRequestPermissionsResult maps it back to a sound type.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio169586.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // We'll get called back in onRequestPermissionsResult
        } else {
            // With the permission already granted, the request code is mapped straight to a type
            // and the pending pair is cleared. Any other code sets nothing.
            int soundType;
            switch (requestCode) {
                case REQUEST_RINGTONE_ACCESS_CODE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, soundType);
                    break;
                case REQUEST_NOTIFICATION_ACCESS_CODE:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, soundType);
                    break;
                case REQUEST_ALARM_ACCESS_CODE:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, soundType);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the settings screen, a granted write access re-enters setRingtoneWithPermission,
        // which continues with the storage check. Without the grant, the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play resumes the list's current index, or 0 when there is no playlist. The playlist
            // is handed to the service first so the index refers to it.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio169586");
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
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only the local index moves, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // The toggle reads the persisted mode, not the playlist field, so the preference
                // decides which way it flips.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances from the playlist's current repeat mode to the next one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // ALL_TRACKS returns to OFF, so three taps come back to the starting mode.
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
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1 for a row no longer bound,
        // is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio169586");
    }

    /**
     * Each entry uses its action as the group id and the track position as the item id.
     * onContextItemSelected decodes the selection that way. Track info is offered only for a
     * non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled
                    && hasPhoneService()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index, so -1 marks an entry that did not come from a track
        // row.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound first needs system write-settings access and then storage
                    // permission. Both stages carry the request code and track index forward
                    // through the pending fields.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE_ACCESS_CODE, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(REQUEST_RINGTONE_ACCESS_CODE, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_ACCESS_CODE, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(REQUEST_NOTIFICATION_ACCESS_CODE, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM_ACCESS_CODE, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(REQUEST_ALARM_ACCESS_CODE, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE_TRACK:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int resId = 0;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String message = describeTrack(item);
                            // describeTrack wraps its result in the listening_to string. The
                            // app-name fallback applies only if that result comes back empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                    }
                    if (resId != 0) {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Only the item is stored here. onPrepareDialog for LOAD_TRACK_INFO_DIALOG
                        // picks the right lookup and starts it.
                        pendingItem = item;
                        showDialog(LOAD_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case CONTEXT_MENU_RETRY_TRACK:
            case CONTEXT_MENU_PLAY_TRACK:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio169586");
                break;

            case CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop are sent only when the service is playing this list and the
                    // chosen row is its current track. Other rows ignore these entries.
                    if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case CONTEXT_MENU_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Resetting the current track stops playback directly and zeroes its saved
                        // progress in the cache. Other rows only have their progress zeroed, and
                        // that happens only when the cache service is bound.
                        audioService.stopPlayback();
                        boolean updated = true;
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_TRACK:
                // Uses the bound cache service when available. Otherwise it starts
                // AudioCacheService with a DOWNLOAD intent without autoplay. Live streams and
                // non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD_TRACK:
                // Cancelling needs the bound cache service. There is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_THEN_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents that differ
                        // only in extras would otherwise be treated as the same one and share the
                        // first intent's data.
                        int downloadRequestCode = RequestCodes.next();
                        Intent intent = preparePlayIntent(playlist, item, trackIndex);
                        // The cache service fires this PendingIntent to start playback once the
                        // download allows it. When it cannot be created, the user sees an error
                        // toast instead.
                        PendingIntent pending = PendingIntent.getService(this, downloadRequestCode, intent, 0);

                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio169586");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports true. Unknown groups return super's result from the default
        // case instead.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and playback state whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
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
        // Marks that the activity is being recreated for a configuration change. The flag stays
        // set until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item being looked up is saved as a Parcelable. A restored non-null value makes
        // onCreate treat track info as still in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is not refreshed.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // progressRunning is saved under "StartProgressWhenActionReady", so a refresh started
        // before recreation expands the spinner again once the menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169586_activity_title);

        // Swaps the controls stub for R.layout.radio_controls. A null inflation result hides the
        // stub.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(-1);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, because they live in the controls
        // layout.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAppNameResId(this);
        }

        // restore instance state
        boolean showingInfo = false;
        // Restores track-info state. A restored title is written straight into the title view.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
                setTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play comes from the launching intent only on a fresh start. After recreation it
            // is ignored, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // When no load is running, an expandable playlist is requested from the manager. Otherwise
        // the playlist is built directly from the four resource arrays and shown at once.
        if (!Radio169586_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio169586_track_types, R.array.Radio169586_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : PLAYLIST_REFRESH_INTERVAL);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio169586/radio_playlist_14";
                builder = builder.fromResources(this,
                        R.array.Radio169586_track_files,
                        R.array.Radio169586_track_titles,
                        R.array.Radio169586_track_descriptions,
                        R.array.Radio169586_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        } else {
            // A load is already running, so the screen waits for its broadcast. The refresh
            // spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio169586_track_types, R.array.Radio169586_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio169586_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    private static String eventName() {
        // Returns "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * -1 means the color is resolved from the toolbar theme. Otherwise the given color is used.
     * secondaryColor is derived from it, but only primaryColor is applied here: it tints the play,
     * pause and stop icons and colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView asImageView;

        asImageView = ((ImageView)findViewById(R.id.play));
        if (asImageView != null)
            asImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        asImageView = ((ImageView)findViewById(R.id.pause));
        if (asImageView != null)
            asImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView controlsText;

        controlsText = (TextView) findViewById(R.id.track_title);
        if (controlsText != null)
            controlsText.setTextColor(primaryColor);

        controlsText = (TextView) findViewById(R.id.time_current);
        if (controlsText != null)
            controlsText.setTextColor(primaryColor);

        asImageView = ((ImageView)findViewById(R.id.stop));
        if (asImageView != null)
            asImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds the AudioService PLAY intent that a finished download fires through a PendingIntent.
     * It carries the index, player type 3, the playlist id, the manager's action prefix, the title
     * if present, and a PendingIntent to reload the playlist file. That lets the service rebuild
     * the list without this activity.
     */
    private Intent preparePlayIntent(Playlist playlist, AudioItem item, int index) {
        String description = item.title;
        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
        if (playlist != null)
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", playlist.id);

        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                Radio169586_PlaylistManager.getActionPrefix());
        if (description != null && !description.isEmpty())
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", description);
        Intent loadPlaylistIntent = Radio169586_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                        RequestCodes.next(), loadPlaylistIntent, 0));
        return playIntent;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Parent activity class names are read from the R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the key "material", whether the parent activity can
        // be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio169586_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }


    /**
     * Binds the audio service unless it is bound or a bind is pending. It binds the cache service,
     * registers each receiver once, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, Radio169586.this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 0x1);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // onStop leaves audioService set, so this can refresh controls from the earlier service
        // before the new connection reports in.
        updateNowPlaying();
    }

    /**
     * cancel(true) interrupts the previous task, and its isCancelled checks stop the loop. The new
     * task is then started with the activity attached.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169586.PlaylistManager.action.SAVE", null, this, Radio169586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves its static current playlist, so ours is published just before the SAVE
        // intent.
        Radio169586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio169586_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // These view references are dropped, so the next update looks them up and updateNowPlaying
        // rewrites the title.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }


    @Override
    public void onDestroy() {
        // Cancels any track-info lookup still running. The service reference is dropped before
        // super.onDestroy.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs run this on every showDialog, so each LOAD_TRACK_INFO_DIALOG starts a fresh
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case LOAD_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the network lookup and
                        // shows empty info at once. Other live streams fetch stream information.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo.empty());
                        } else {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio169586_StreamInfoListener(this, item));
                            this.pendingTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        pendingItem = item;
                        final Radio169586_MetadataCallback listener = new Radio169586_MetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                final String confirmPath = item.uri;
                                // An asset path is prefixed with the playlist folder when the
                                // folder is non-empty. For example, folder "audio" and URI "a.mp3"
                                // give "audio/a.mp3". A null or empty folder uses "a.mp3".
                                final String folder = playlist != null ? playlist.folder : null;
                                final String fullPath = folder != null && !"".equals(folder) ?
                                        folder + "/" + confirmPath : confirmPath;

                                task.execute(getAssets().openFd(fullPath));
                            } catch (final IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                Handler mainThreadHandler = handler;
                                if (mainThreadHandler != null) {
                                    mainThreadHandler.post(new Radio169586_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Opening the loading dialog without an item posts the error handler and logs
                    // the case.
                    Handler mainThreadHandler = handler;
                    if (mainThreadHandler != null) {
                        mainThreadHandler.post(new Radio169586_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            case SHOW_TRACK_INFO_DIALOG:
                // The detail dialog is refilled on every show, so reused dialog views pick up the
                // current trackInfo strings.
                updateTrackInfoFields();
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case LOAD_TRACK_INFO_DIALOG:
                // Canceling the loading dialog stops the lookup and removes the dialog, but only
                // when a lookup is pending.
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(LOAD_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated anew for each creation of the detail dialog. Both OK and cancel clear
                // showingTrackInfo, so later saves no longer restore the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The inner null check repeats the outer one. The share item is pinned as an
        // always-visible action with its icon.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need refreshing. A refresh started
        // before the menu existed has set progressRunning, so its spinner is expanded now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * progressRunning ends up true only when the menu item did not exist yet. onCreateOptionsMenu
     * then expands the spinner later. When the item exists, it is expanded at once and nothing is
     * deferred.
     */
    private void showRefreshAction() {
        boolean delayStartTask = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delayStartTask = false;
        }
        progressRunning = delayStartTask;
    }

    /**
     * Collapses the spinner if the item exists and cancels any deferred expansion.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast noTrackToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                noTrackToast.show();
                handled = true;
                break;

            case R.id.share:
                String message = "";
                // Share text prefers the service's title, unless it is empty or reads no_track,
                // followed by the current item's URI. Without a service track it describes the
                // playlist's current item, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) message = message + " ";
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent cancelPlayIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(cancelPlayIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before refreshing, so updateTrackList can restore it
                // once the expanded list arrives.
                savePlaybackState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio169586");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries are marked handled only when a playlist exists. The shuffle
                // entries are not marked handled, so super also receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Both fields are saved in instance state. needRefresh decides whether the menu keeps its
     * refresh item.
     */
    private boolean progressRunning;
    private boolean needRefresh;

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable list follows the manager's last status: EXPANDED
        // expands again, and SAVED reloads the file with the one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169586_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_REFRESH_INTERVAL);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops on its own
     * otherwise. It posts on the progress bar when present and on the time view otherwise. onStop
     * removes it only from the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeText = TimeFormatter.format(position);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Managed dialog ids: the detail dialog and the loading dialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int LOAD_TRACK_INFO_DIALOG = 3;

    /**
     * Context menu group ids. Codes 1 to 3 also serve as the permission request codes for the
     * matching sound types.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_THEN_DOWNLOAD_TRACK = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int CONTEXT_MENU_RETRY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK = 19;

    /**
     * These values match the cases in onRequestPermissionsResult, which sits ahead of super for
     * codes 1 to 3.
     */
    private static final int REQUEST_RINGTONE_ACCESS_CODE = CONTEXT_MENU_SET_RINGTONE;
    private static final int REQUEST_NOTIFICATION_ACCESS_CODE = CONTEXT_MENU_SET_NOTIFICATION_SOUND;
    private static final int REQUEST_ALARM_ACCESS_CODE = CONTEXT_MENU_SET_ALARM_SOUND;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day and fits in an int before widening to
     * long. It is passed as the playlist's max age for normal loads.
     */
    private static final long PLAYLIST_REFRESH_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes.
     */
    private static final String AUDIO_PLAYER_PREFS_NAME = "com.mivorio.dev396765.app375028.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys written by savePlaybackState into this activity's private preferences.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * The JSON file that the manager loads, expands into and saves for this screen.
     */
    private static final String PLAYLIST_FILE = "Radio169586_playlist.json";

    /**
     * Starting value for primaryColor and secondaryColor until applyToolbarColor replaces them.
     */
    private static final int UI_COLOR_FOR_AUTO = 0xDFFFFFFF;
    /**
     * Last toolbar swatch applied to the controls background in onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Mirrors the text last written through setTitleText. It is saved under "StatusText" and
     * restored into the title in onCreate.
     */
    private String statusText;

}
