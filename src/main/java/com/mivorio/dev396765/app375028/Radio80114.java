/*
 * Shows the radio playlist in a RecyclerView and drives playback by sending intents to
 * AudioService, while keeping bound references to both AudioService and AudioCacheService. The
 * playlist comes from Radio80114_PlaylistManager, which loads it from a saved file or expands it
 * from resource arrays; results come back as local broadcasts to PlaylistManagerReceiver and hand
 * over the list through the manager's static loaded-playlist slot. If the tracks are not
 * expandable, the list is built directly from the resource arrays. Playback updates come through
 * AudioServiceReceiver and through progressUpdater, which reposts itself every second while the
 * service plays. CacheSyncTask then reconciles cache flags and states in the background. onStart
 * binds both services and registers the receivers. onStop saves the playlist, cancels the sync,
 * unbinds and unregisters, so every service reference must be checked for null.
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener of the PlaylistAdapter that refreshList creates, so those callbacks all
 * arrive here.
 */
public class Radio80114 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstRun = true;

    /**
     * Starts at -1, and onCreate replaces it with AppInfo.getAppNameResId when it is still -1; the
     * share paths pass it to AppInfo.getAppName for the fallback message.
     */
    int accentColor = -1;

    /**
     * Context-menu group of a pending sound request: 1 ringtone, 2 notification sound, 3 alarm
     * sound; -1 means no request is pending. Every permission path resets it together with
     * pendingTrackPosition once it finishes or is declined.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1; read back after the
     * write-settings screen or the storage permission prompt returns.
     */
    private int pendingTrackPosition = -1;

    private int swatchColor;
    /**
     * Overwritten in onStart from PodcastPreferences, so the initial STREAM value only lasts until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick successive mode changes replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * ARGB tint for the control bar's icons and text, with alpha 0xdf over white;
     * applyToolbarColor replaces it with a theme or swatch colour.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Secondary tint derived from toolbarColor in applyToolbarColor; it starts equal to
     * toolbarColor.
     */
    private int toolbarAccentColor = toolbarColor;

    /**
     * service bound to the activity
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack checks it to
     * decide between binding and refreshing progress.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not issue a second bind while one is still
     * pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Non-null exactly while registered with broadcastManager; onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in cacheConnection; CacheSyncTask and the download and delete menu actions fall back to
     * starting AudioCacheService with an intent when the service is not bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * LocalBroadcastManager obtained in onCreate; all three receivers register and unregister
     * through it, so they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Feature switches checked twice: when the long-click menu is built and again when an item is
     * chosen, so a disabled entry does nothing even if it appears.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options menu keeps its share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Handler for scheduling updates to the UI
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * playlist for this activity
     */
    private Playlist playlist;

    /**
     * index of the track to start playing when the activity starts
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once both the service and the playlist are available; onCreate
     * resets it to false, and refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfig;

    /**
     * Looked up in onCreate; several methods call getAdapter on it without a null check, so it has
     * to be set before any receiver or click can run.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save and restore the first fully visible row through activity preferences.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * playlist status menu item & status
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the tracks can be expanded by the playlist manager; it decides between the load or
     * expand path and direct building from resources, and gates re-expansion in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Looked up lazily in resetProgress and dropped in onStop; the progress code handles a null
     * seek bar by only updating the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can restore it and the receivers can check for the no-track text.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Toggled on every blink tick; the next tick applies it to the time view, so the view
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Handles AudioService broadcasts: state changes, position, now-playing text and errors. It
     * redraws the list and starts a cache sync after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another activity's playback never updates these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        // A new track is being prepared: show its title, show the pause button,
                        // and reset the seek bar and clock to zero before position updates arrive.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // On stop the title is cleared, except when it already shows the no-track
                    // text, which stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updateProgress restarts the one-second progressUpdater loop, which
                        // otherwise stops reposting itself once the service is no longer playing.
                        updateProgress();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused player makes the time text blink until the next state change
                        // calls stopBlinking.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Row icons reflect playback state, so the whole list is redrawn; the cache sync
                // that follows then mirrors the new state into AudioCacheService.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0, so a broadcast without it resets the
                    // clock to 0:00.
                    int newpos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newpos);
                    setTimeText(TimeFormatter.format(newpos));
                } else {
                    int newpos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newpos));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. When the service is stopped and the
                // title shows something else, the new text is blanked instead, so a stopped player
                // shows no stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title; a missing message
                // leaves the title as it was.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR result broadcasts of SetRingtoneService; it is
     * registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist; NOT_LOADED triggers an expansion from resources; ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist; it is also true when the service has no playlist
                // yet.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap because getPlaylistMode falls back to the current
                // playlist's shuffle mode; getRepeatMode returns OFF.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the list through its static loaded-playlist slot rather than
                // through intent extras, so this read must come from the broadcast that produced
                // it.
                Playlist newFromFile = Radio80114_PlaylistManager.getLoadedPlaylist();
                if (newFromFile != null) {
                    playlist = newFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // At this point playlist already refers to the new list, so
                    // updateServicePlaylist compares the service's list against it and carries the
                    // current track over.
                    updateServicePlaylist(playlist);

                    refreshList();
                    // Writes the list back with the shuffle and repeat modes just applied.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        // When the service was playing the old version of this playlist, or had
                        // none, it now gets the new list with the player type 3 used for every
                        // play request in this class.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();

                    // Re-apply the blinking clock when this playlist is paused, since the list
                    // swap does not produce a state broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the tracks are expanded from resources;
                // PLAYLIST_EXPANDED or ERROR follows.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same handling as PLAYLIST_LOADED except that nothing is saved here and progress
                // is not refreshed.
                Playlist newFromExpand = Radio80114_PlaylistManager.getLoadedPlaylist();
                if (newFromExpand != null) {
                    playlist = newFromExpand;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is stopped even when the manager produced no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; PlaylistStatus.valueOf throws for a name it
                // does not know.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * service connection to AudioService
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the bound AudioService, then reconciles playlists: an empty service list receives
        // this activity's playlist, while a service list with the same identity replaces this
        // activity's playlist, so both share one current index and state. Finally it runs any
        // deferred autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's serviceRef and may be null, which is why the
            // following steps check audioService again.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateProgress();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Both the activity playlist and the service are required; without a playlist, the
            // deferred autoplay waits for refreshList.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // update the audio service's list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        // use the list from the service
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is switched to the service's list instance so rows show the
                        // service's current index and playback state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit AutoPlayTrack index from the launching intent wins over
                // autoPlayPending; both are cleared so the autoplay runs once.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy,
            // and bindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * service connection to AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service, selects the shared cache file, asks it to load this activity's
        // cache file, then starts a sync so list rows show the cache state.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio80114_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheServiceBound lets onStart bind again; audioCacheService itself keeps
            // its reference.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. Because blinkVisible starts
     * false, the first tick hides the clock, and stopBlinking makes it visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable for updating playback progress SeekBar
     */
    private Runnable progressUpdater = new Runnable() {
        // Shows the service's position on the seek bar and clock, then reposts itself after 1000
        // ms only while the service is playing, so the loop ends when playback stops. A position
        // of -1 is shown as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // With no seek bar, as after onStop clears it, the else branch updates only
                    // the time text and reposts through currentTimeView.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: title, then album, artist and year in parentheses with
     * only the present parts, then the item's uri when it has a URL. Example: title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)". With no title the uri alone is used, and
     * the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the first present part follows the opening parenthesis directly; each later
                // part is preceded by ", ", so no leading comma appears.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl()) {
                    String streamUrl = item.uri;
                    String streamAppend = "";
                    if (title.length() > 0)
                        streamAppend = " ";
                    streamAppend = streamAppend + streamUrl;
                    title += streamAppend;
                }
                message = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Shows the info dialog for an item with stream metadata. It runs through handler, which was
     * created with the activity's main looper, so listener callbacks from background work reach
     * the dialogs on the UI thread. It first clears the lookup references.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        cancelTrackMetadataLoader();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // creates a fresh one with a new cancel listener.
                    removeDialog(CREATE_PENDING_DIALOG);

                    String title;
                    String shoutcast;
                    // A null metadata value or the TrackInfo.empty() value yields a dialog with
                    // only the item's title and description and an empty shoutcast section.
                    if (metadata != null && metadata != TrackInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        // The song title, when present, goes under the station title after a blank
                        // line, separated by the platform line separator.
                        if (metadata.getSongTitle().length() > 0)
                            title = item.title + eol + eol + metadata.getSongTitle();
                        else
                            title = item.title;

                        // A non-zero status selects the online text; listener counts, peak,
                        // maximum and bitrate are each placed on their own line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    // These fields are what setTrackInfo shows when onPrepareDialog runs for
                    // SHOW_TRACK_INFO_DIALOG; artist, album and year are cleared because streams
                    // do not supply them.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateVolumeControlStream();
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    // The label records whether the item's uri differed from the last uri whose
                    // lookup failed.
                    Analytics.logEvent(
                            "Radio",
                            "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void cancelTrackMetadataLoader() {
        // Only drops the references; unlike the progress dialog's cancel listener, it does not
        // call cancel on the task.
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Called before the info dialog is shown, so setTrackInfo scrolls the description back to the
     * top.
     */
    void updateVolumeControlStream() {
        // A newly opened info dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Background pass that brings AudioCacheService in line with the playlist and the player. It
     * fixes cached flags against files on storage, retries queued downloads, stops stale playing
     * states and mirrors the service's state on the current track. It returns whether anything
     * changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio80114 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean itemsChanged = false;
            // Both the playlist and the cache service are needed; otherwise it returns false and
            // the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and download permission are sampled once per run, so a change during the
                // loop takes effect on the next sync.
                boolean storageMounted = isStorageMounted();
                boolean storageWriteAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row here is treated as the current track.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    // isCancelled is checked on every item, so cancel(true) from startCacheSync or
                    // onStop ends the loop between items.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        // Items the cache does not know are skipped for the flag and state checks,
                        // but the state mirroring below still runs for the current track.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A flagged item stays flagged only while storage is mounted and its
                            // cached file still exists. Otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                if (!(storageMounted && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }

                            CacheItem.CacheState updatedState = cacheItem.state;

                            if (storageWriteAllowed && updatedState == CacheItem.CacheState.QUEUED) {
                                // retry a queued download now that storage can be written
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((updatedState == CacheItem.CacheState.PLAYING || updatedState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }

                        if (isCurrentPlaylist && isCurrentTrack) {
                            // mirror the audio service's state on the current track
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                itemsChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached flags are checked against files;
                    // no states are mirrored and no downloads are retried.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A flagged item whose file still exists is left as it is and does not
                            // count as a change.
                            if (cacheItem.cached) {
                                if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds at most one sync; startCacheSync replaces it and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Called after each state broadcast and after the cache service connects. It cancels any
     * earlier run, which stops at its next loop check, and then starts a new task.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // doInBackground reads every field through this reference, so it must be set before
        // execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * dialog to show track info (artist, album, year, etc.)
     */
    String trackInfoTitle;
    /**
     * These fields hold the text shown by the track info dialog; the callbacks fill them,
     * setTrackInfo reads them and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, saved from the live view in
     * onSaveInstanceState and restored by setTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Inflated each time onCreateDialog builds SHOW_TRACK_INFO_DIALOG; setTrackInfo and
     * onSaveInstanceState look up sections inside it.
     */
    private View trackInfoView;

    /**
     * for getting metadata in the background
     */
    AudioItem pendingItem;
    /**
     * The running lookup, or null. The progress dialog's cancel listener and onDestroy call cancel
     * on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackInfoListener.onError and read by isNewHtml; volatile makes a write from
     * another thread visible to the UI thread's next read.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null uri different from the value recorded by the last failed stream lookup.
     * Example: after a failure recorded for uri U, a second request for U returns false and shows
     * the dialog without a new lookup.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * whether the track info dialog is showing
     */
    boolean showingTrackInfo;

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Checks whether external storage is currently mounted; the cache sync and setAudioAsSound
     * both depend on it.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The nested callback classes call removeDialog(3) and showDialog(2) with literals, so these
     * two values must stay 3 and 2.
     */
    private static final int CREATE_PENDING_DIALOG = 3;
    private static final int SHOW_TRACK_INFO_DIALOG = 2;

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is on. If the
     * service's list does not match this activity's playlist and is not the same list as
     * newPlaylist, the method returns without changes. Otherwise the service's track is located in
     * newPlaylist and the service's playback state is copied before the list is handed over. When
     * the service has no list, it simply receives newPlaylist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    // keep the service's current track selected in the new playlist
                    int serviceTrack = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise the item is searched in the new list,
                    // first by item and then by uri. Example: the service is at index 2 but its
                    // item is at index 5 in the new list, so index 5 is selected.
                    if (serviceTrack == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceTrack = newPlaylist.indexOf(currentItem);
                            if (serviceTrack == -1)
                                serviceTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    // A track that cannot be found leaves -1, and newPlaylist then keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(serviceTrack))
                        newPlaylist.setCurrentIndex(serviceTrack);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Private preferences file holding the saved shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins. Without one, the current playlist's mode is used, then the
     * service's mode, then SEQUENTIAL. valueOf throws if the stored name matches no ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Returns RepeatMode.OFF, which the playlist receivers and expandPlaylist apply to each
        // new list.
        Playlist.RepeatMode result = Playlist.RepeatMode.OFF;
        return result;
    }

    /**
     * Sets the shuffle mode on this activity's playlist and on the service's list, then persists
     * it with commit, a synchronous write. A non-empty message is shown as a toast; null keeps it
     * silent, as the options menu does.
     */
    private void setPlaylistMode(Playlist.ShuffleMode type, String message) {
        if (playlist != null)
            playlist.shuffleMode = type;

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = type;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode through the service, then on this activity's playlist, and saves it
     * under REPEAT_MODE; the toast follows the same rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String message) {
        if (audioService != null)
            audioService.setRepeatMode(type);

        if (playlist != null)
            playlist.repeatMode = type;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Creates the shared Toast on first use and changes only its text afterwards; an empty or null
     * message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back-press dismissal, which calls neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * The text is stored in statusText before the view is looked up, so a title set while the view
     * is missing still survives in instance state. The view is cached until playTrack or onStop
     * clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks up the time view lazily and keeps it; the progress loop and the blinker use the same
     * cached view.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The view is made visible again because a blink tick may have left it hidden. Nothing happens
     * while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Also looks up the seek bar lazily, since onStop sets it to null.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * True only when the service and the playlist both exist and the playlist is the same one the
     * service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                ? playlist != null
                ? playlist.isSameAs(audioService.getPlaylist())
                : false
                : false;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before the menu
     * exists, only the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view when the menu exists and drops any remembered
     * request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service while it plays this playlist. The title is
     * reloaded only when trackTitleView is null, as after playTrack or onStop; the progress loop
     * is restarted only while playing.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying())
                    if (currentTimeView != null) {
                        // Removing any pending copy first keeps exactly one progressUpdater
                        // scheduled, so the clock does not advance twice per second.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static slot before the service starts, because
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.SAVE",
                null,
                this,
                Radio80114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80114_playlist.json");
        Radio80114_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file, passing an age limit in milliseconds: 86,400,000
     * (24 hours) from onCreate and onRestart, or 0 from onCreate when track info is involved. The
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.LOAD",
                null,
                this,
                Radio80114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80114_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores a playlist shell with this activity's id, shuffle mode, OFF repeat mode and owner
     * class in the manager's slot. It then starts an EXPAND request naming the four resource
     * arrays and asking for a save afterwards, and shows the refresh spinner until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio80114_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Radio80114/radio_playlist_40";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio80114_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80114_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80114_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80114_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80114_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80114_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist on later ones, then restores
     * the saved scroll row. When the service is bound, it also runs any deferred autoplay.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio80114;
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isPlayingSamePlaylist = playlist.isSameAs(servicePlaylist);
            // Autoplay only starts when the service is stopped, or paused on a different playlist,
            // so it never interrupts something already playing; the requested index is consumed
            // either way.
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending)
                return;
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isPlayingSamePlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSamePlaylist))
                playTrack(0);
        }
        autoPlayPending = false;
    }

    /**
     * Reads the row saved by saveListPosition from activity-private preferences, defaulting to the
     * first row.
     */
    private void restoreScrollPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playlist's playback state and current index are saved next to the row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio80114_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the control bar's background alone; the text colour is passed on, and
     * -1 there means the colour comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Picks the tint, from the toolbar theme's text colour when given -1 or else the given colour,
     * and derives the accent from it. It then tints the play, pause and stop icons and colours the
     * title and clock.
     */
    private void applyToolbarColor(int colorFromTheme) {
        if (colorFromTheme == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            toolbarColor = colorFromTheme;
        }

        toolbarAccentColor = toolbarColor;
        // When the toolbar theme attribute does not resolve, the accent stays equal to
        // toolbarColor.
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), toolbarColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView timeNow = (TextView) findViewById(R.id.time_current);
        if (timeNow != null) {
            timeNow.setTextColor(toolbarColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A play state is shown only when the service plays this playlist; exactly one of the play and
     * pause buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Routes the control-bar buttons: play, pause and stop go to the service; previous and next go
     * to the service when it plays this playlist, and otherwise only move the local selection.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist before the play intent, so the
                    // TRACK_INDEX extra refers to this list; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String event = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80114");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    // While another playlist is playing, previous only moves the highlighted row,
                    // and nothing starts playing.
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
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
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
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Selects the index, hands the playlist to the service and sends a play intent for it. The
     * item is read through the adapter, so an index the adapter cannot resolve leads to no
     * request.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateProgress reload the now-playing text for
            // the new track.
            trackTitleView = null;

            // bind if necessary
            if (!serviceBound) {
                // When not yet bound, the play intent is reused for the bind; onServiceConnected
                // then calls updateProgress.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called when the user selects a new track from the playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        String event = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80114");
    }

    /**
     * Called when the user long-clicks a track for a context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // The menu group encodes the action and the menu item id carries the track index;
        // onContextItemSelected decodes both. Invalid indices get no menu, and the ringtone entry
        // also needs a telephony-capable device.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // group 6: track info
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when a menu item is selected by the user of the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 and unknown groups go to
        // the base class. It returns true for every group handled here, even when the action had
        // nothing to do.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent activity;
        switch (item.getGroupId()) {
            // Storing pendingItem before showDialog matters: onPrepareDialog reads it to start the
            // lookup.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(CREATE_PENDING_DIALOG);
                    }
                }
                break;
            }
            case 1: // ringtone
                // First the write-settings grant is checked, then setAudioAsSoundAfterPermission
                // checks storage permission; the group number doubles as the pending request code.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setAudioAsSoundAfterPermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setAudioAsSoundAfterPermission(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setAudioAsSoundAfterPermission(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    activity = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeItem returns the wrapped listening_to text; the app-name
                            // fallback applies only when that text is empty.
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                            activity = new Intent(Intent.ACTION_SEND);
                            activity.setType("text/plain");

                            activity.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (activity != null)
                        startActivity(activity);
                }
                break;
            // The play request is wrapped in a PendingIntent and handed to the cache service, so
            // the track plays once the download completes. A second PendingIntent lets the service
            // reload this activity's saved playlist file, and each gets its own request code so
            // they are not merged.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist forFilter = playlist;
                        String defaultTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);

                        if (forFilter != null)
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", forFilter.id);

                        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio80114_PlaylistManager.getActionPrefix());

                        if (defaultTitle != null && !defaultTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", defaultTitle);

                        Intent loadIntent = Radio80114_PlaylistManager.createLoadIntent(this,
                                "Radio80114_playlist.json");
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);
                        // Without a PendingIntent, no download is started and an error toast is
                        // shown instead.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            String event = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio80114");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Uses the bound cache service when available; otherwise it starts the
                        // service with a DOWNLOAD intent that does not autoplay.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: // cancel download
                // Cancelling requires a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: { // play
                playTrack(index);
                String event = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80114");
                break;
            }
            case 16: { // pause
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds, so they cannot stop another playlist's playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: { // reset position
                // For the current track, playback stops and the stored progress is reset; for any
                // other row, only the stored progress is reset, and only while the cache service
                // is bound. The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service, deletion goes through a DELETE intent to
                        // the service.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on devices without
     * telephony, returns false.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null)
            return true;

        int phoneType = manager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23, writing system settings needs the user's special grant; earlier versions need
     * none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Records the pending request, then explains why the grant is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there; any other button or a cancel clears the pending request.
     */
    private void requestWriteSettings(final int permissionRequest, final int filePosition) {
        pendingPermissionCode = permissionRequest;
        pendingTrackPosition = filePosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Second gate after write settings: storage permission. When granted, the sound is set
     * immediately and the pending values are cleared. Otherwise the runtime request uses the group
     * number 1 to 3 as its request code so onRequestPermissionsResult can map it back, with an
     * explanatory dialog first when the platform asks for a rationale.
     */
    private void setAudioAsSoundAfterPermission(int permissionRequest, int filePosition) {
        pendingPermissionCode = permissionRequest;
        pendingTrackPosition = filePosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Radio80114.this,
                                                new String[]{permission},
                                                pendingPermissionCode);
                                        break;
                                    }

                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            switch (permissionRequest) {
                case 1:
                    setAudioAsSound(filePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(filePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(filePosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Checks mounted storage, a valid index, a non-live item and, for ringtones, telephony. It
     * then passes the item, the playlist folder and the sound type to SetRingtoneService, whose
     * result broadcasts reach SetRingtoneReceiver. Each failed check shows a toast naming the
     * sound type.
     */
    private void setAudioAsSound(int index, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index)
                    ? playlist.getItem(index)
                    : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen: when the grant is now present, the pending request
        // continues to the storage permission step; when it is missing, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackPosition != -1)
                    setAudioAsSoundAfterPermission(pendingPermissionCode, pendingTrackPosition);
            } else {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        // Codes 1 to 3 always clear the pending values afterwards, as do the other codes after the
        // base class handles them.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When share is enabled, the item is forced into the action bar with its own icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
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

        // Keeping refreshItem lets startRefreshProgress and stopRefreshProgress expand and
        // collapse its action view; a request made before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The shuffle entries leave handled false, so those items are also passed to the base
        // class.
        boolean handled = false;
        Intent intent;
        if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat modes can only be chosen once a playlist exists; otherwise the item falls
            // through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved first because the expansion replaces the adapter's list,
            // and refreshList then scrolls back to the saved row.
            saveListPosition();
            expandPlaylist();
            String event = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio80114");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String message = "";
            // Sharing prefers the service's now-playing text plus the stream uri of its current
            // item; the playlist's current item is the next choice, then the app name.
            if (audioService != null && audioService.hasTrack()) {
                String s = audioService.getNowPlayingText();
                if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, s);

                AudioItem forStream = audioService.getCurrentItem();
                if (forStream != null && forStream.hasUrl()) {
                    if (message.length() > 0)
                        message += " ";
                    message += forStream.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeItem(playlist.getCurrentItem());
            }

            if (message.length() == 0)
                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and a cancel reset showingTrackInfo, which stops
                        // setTrackInfo and onSaveInstanceState from touching the view.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setOnCancelListener(onCancel);
                dialog = builder.create();
                break;
            }
            case CREATE_PENDING_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so a later request builds a new one; without a task, the dialog is only
                // dismissed.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(CREATE_PENDING_DIALOG);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancel);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG: {
                setTrackInfo();
                break;
            }

            case CREATE_PENDING_DIALOG: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamInfoTask, except when the uri matches the last failed
                    // lookup; then the dialog is shown at once with the TrackInfo.empty() value.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener trackInfoListener = new TrackInfoListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackMetadataCallback trackMetadataCallback = new TrackMetadataCallback(this, item);
                        // Bundled assets are opened from the APK, under the playlist folder when
                        // one is set; other items are read remotely by RemoteTrackInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackMetadataCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String name = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and uri "a.mp3" give the asset name
                                // "radio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    name = folder + "/" + name;
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                AssetFileDescriptor[] params = {afd};
                                assetInfoTask.execute(params);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackMetadataCallback);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, as after onDestroy or a cancelled lookup, the progress
                    // dialog is removed and a toast is shown.
                    if (handler != null)
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void setTrackInfo() {
        // Has no effect unless the dialog is marked as showing and its view exists. Each optional
        // section is shown only when its text is non-empty, and its heading and divider are hidden
        // along with it.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String title;
                // An empty title falls back to the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                else
                    title = getString(R.string.track_has_no_title);
                titleTextView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so that it runs after the new text has been laid out;
                    // scrolling earlier could be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup still in progress is saved as its item, so onCreate marks it as retained and
        // can show it again.
        if (pendingItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_REFRESHABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio80114_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated control layout keeps the id declared on its own root.
            viewStub.setInflatedId(View.NO_ID);
            View expanded = viewStub.inflate();
            if (expanded == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of an instance sets it, because it stays -1 until then.
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        // Becomes true when a track info lookup was in progress at save time, which forces the age
        // limit of 0 below.
        boolean retained = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
                retained = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_REFRESHABLE);
        }

        // check for options
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // start the autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy, nothing new is requested: on a fresh start the expandability
        // flags are recomputed, and the spinner is shown if it is expanding.
        if (!Radio80114_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio80114_track_types,
                    R.array.Radio80114_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // reload with a new expansion if the playlist is too old
                long maxMillis = (showingTrackInfo || retained) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxMillis);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio80114/radio_playlist_40";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Radio80114_track_files,
                        R.array.Radio80114_track_titles,
                        R.array.Radio80114_track_descriptions,
                        R.array.Radio80114_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio80114_track_types,
                        R.array.Radio80114_track_files);
            }
            if (Radio80114_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Control device volume with volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into contentAdLayout; onDelayedAdLoad loads it again later.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColor take the colour from the toolbar theme; onToolbarSwatchReady
        // can replace it later.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is repeated until cacheServiceBound is set in onServiceConnected, since
        // no pending flag guards it.
        if (!cacheServiceBound)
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio80114_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long NEED_REEXPANSION_MILLISECS = 1000 * 60 * 60 * 24;
                loadPlaylist(NEED_REEXPANSION_MILLISECS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio80114_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is cleared with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // The progress loop ends here; onStart's updateProgress starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // onStart's updateProgress restarts with fresh lookups because these cached views are
        // cleared.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    /**
     * Bundle keys for the track info dialog, lookup and refresh state written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static String STATE_REFRESHABLE = "PlaylistIsExpandable";

    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Hands the loaded result of an item to the radio's track info display.
     */
    static final class TrackInfoListener implements TrackLoader.LoadListener {
    	/**
    	 * Holds the activity and the item explicitly; it is a static nested class, so it has no
    	 * hidden outer reference.
    	 */
    	final Radio80114 radio;
    	final AudioItem item;

    		TrackInfoListener(Radio80114 radio, AudioItem item) {
    			this.radio = radio;
    			this.item = item;
    		}

    		@Override
    		public final void onLoaded(TrackInfo result) {
    			// showTrackInfo posts to the activity's handler, so this may be called from any
    			// thread.
    			radio.showTrackInfo(item, result);
    		}

    		@Override
    		public final void onError(String html, int statusCode) {
    			// For status -1 or -3, the reported html value is stored in lastBadHtml, which
    			// isNewHtml compares with item uris to skip a repeat lookup.
    			if (statusCode == -3 || statusCode == -1) {
    				radio.lastBadHtml = html;
    			}
    		}
    	}

    /**
     * Shows the track info dialog filled with the metadata read for an item.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
    	/**
    	 * Receives the asset or remote metadata, clears the lookup state, fills the dialog fields
    	 * and shows the info dialog.
    	 */
    	final Radio80114 radio;
    	final AudioItem item;

    		TrackMetadataCallback(Radio80114 radio, AudioItem item) {
    			this.radio = radio;
    			this.item = item;
    		}

    		@Override
    		public final void onMetadata(TrackMetadata metadata) {
    			// The literals 3 and 2 are CREATE_PENDING_DIALOG and SHOW_TRACK_INFO_DIALOG.
    			radio.removeDialog(3);
    				radio.cancelTrackMetadataLoader();

    				// Now show the track info
    				radio.trackInfoTitle = item.title;
    				// A null metadata value leaves only the item's title and description visible.
    				if (metadata != null) {
    					radio.trackInfoArtist = metadata.artist;
    					radio.trackInfoAlbum = metadata.album;
    					radio.trackInfoYear = metadata.year;
    				} else {
    					radio.trackInfoArtist = "";
    					radio.trackInfoAlbum = "";
    					radio.trackInfoYear = "";
    				}
    				radio.trackInfoShoutcast = "";
    				radio.trackInfoDescription = item.description;
    				// showingTrackInfo may still be false at this point, so this call can leave
    				// the views untouched; onPrepareDialog fills them again when showDialog runs.
    				radio.setTrackInfo();
    				radio.showingTrackInfo = true;
    				radio.updateVolumeControlStream();
    				radio.showDialog(2);
    				Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    		}
    	}

    /**
     * Shows the track info dialog with only the item's own title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	/**
    	 * Posted when an asset cannot be opened: it removes the progress dialog and shows the info
    	 * dialog with the item's title and description only.
    	 */
    	final Radio80114 radio;
    	final AudioItem item;

    		TrackInfoErrorRunnable(Radio80114 radio, AudioItem item) {
    			this.radio = radio;
    			this.item = item;
    		}

            @Override
            public final void run() {
            	// removeDialog(3) and showDialog(2) use the literal ids of the progress and info
            	// dialogs.
            	radio.removeDialog(3);
    			radio.cancelTrackMetadataLoader();
    			radio.updateVolumeControlStream();

    			radio.trackInfoTitle = item.title;
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    			radio.trackInfoShoutcast = "";
    			radio.trackInfoDescription = item.description;
    			radio.setTrackInfo();
    			radio.showingTrackInfo = true;
    			radio.showDialog(2);
    			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    		}
    	}

    /**
     * Closes the progress dialog and tells the user that the track info could not be read.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
    	/**
    	 * Posted when no pending item exists: it removes the progress dialog and shows the
    	 * unable_to_get_track_info toast.
    	 */
    	final Radio80114 radio;

    		UnableToGetTrackInfoRunnable(Radio80114 radio) {
    			this.radio = radio;
    		}

            @Override
            public final void run() {
    			radio.removeDialog(3);
    			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    		}
    	}
}
