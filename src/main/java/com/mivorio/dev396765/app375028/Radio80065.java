/*
 * Shows a radio playlist screen that lists tracks, drives a bound AudioService for playback and
 * keeps each row's cache state in line with an AudioCacheService. The playlist is either built
 * straight from resource arrays or obtained from Radio80065_PlaylistManager, which answers load,
 * expand and save requests with local broadcasts that PlaylistManagerReceiver applies. onStart
 * binds both services and registers three local receivers, and onStop saves the playlist, cancels
 * the CacheSyncTask, unbinds and unregisters them. Playback broadcasts update the title, elapsed
 * time, seek bar and play/pause buttons, then restart CacheSyncTask. Context menu actions use
 * pendingKind/pendingPosition to carry a set-as-ringtone request across permission prompts, and
 * pendingItem/trackInfoTask to carry a track-info fetch into dialog 3 and its result into dialog
 * 2.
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

import com.mivorio.dev396765.app375028.CacheItem.CacheState;
import com.mivorio.dev396765.app375028.Playlist.AdvanceReason;
import com.mivorio.dev396765.app375028.Playlist.PlaylistSource;
import com.mivorio.dev396765.app375028.Playlist.RepeatMode;
import com.mivorio.dev396765.app375028.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio80065 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; share actions pass it to
     * AppInfo.getAppName to build the fallback "listening to" text when no track text is
     * available.
     */
    int appCode = -1;
    /**
     * Set from a non-default swatch in onToolbarSwatchReady and painted as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Which set-as request is waiting on a permission: 1 ringtone, 2 notification, 3 alarm,
     * matching the switch in requestSetAs; -1 means none. The same value doubles as the runtime
     * permission request code, so onRequestPermissionsResult can map the answer back to a ringtone
     * type.
     */
    private int pendingKind = -1;
    /**
     * Playlist index that the waiting set-as request applies to; -1 when nothing waits. It is
     * cleared together with pendingKind on every cancel, refusal or completion path.
     */
    private int pendingPosition = -1;
    /**
     * The last text given to setTrackTitle; kept in the saved instance state and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Filled in playerConnection.onServiceConnected and cleared in onDestroy, so every use here
     * checks it for null first.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True between cacheConnection connecting and onStop unbinding it; onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;

    /**
     * At most one sync task is tracked: startCacheSync cancels the previous one before starting
     * the next, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated only when dialog 2 is first created; refreshTrackInfo fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, restored after recreation by refreshTrackInfo and
     * reset to the top by prepareTrackInfoDialog for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * These track info strings are filled by showTrackInfo, shown by refreshTrackInfo and written
     * to and read back from the saved instance state, so an open info dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3) because onPrepareDialog reads
     * it to choose and start the fetch task.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from any thread is visible to the UI thread; isNewBadHtml
     * compares item URLs against it to decide whether a live stream's info is fetched again.
     */
    volatile String lastBad7Html;
    /**
     * Whether the resource playlist needs expanding through the playlist manager; it decides
     * whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and onServiceConnected start track 0 if nothing else is playing;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Held only while the refresh action exists in the options menu; startRefresh and stopRefresh
     * expand or collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh request made before the options menu existed, so onCreateOptionsMenu can
     * start the progress view once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * loaded or expanded through the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; the dialog's OK and cancel listeners clear it and
     * refreshTrackInfo does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it is replaced by manager broadcasts and, when the service
     * holds a matching one, by the service's own instance so both share the same object.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    /**
     * A single Toast is reused, so a rapid series of mode changes updates one message instead of
     * queuing several.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These views are looked up lazily and cached; onStop drops trackTitleView and seekBar so the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound is true once connected; serviceBinding marks a bind in progress so onStart does
     * not bind twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent;
     * refreshAdapter or onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Receives the player service's local broadcasts and mirrors them into the title, time text,
     * seek bar, play/pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds a playlist that isSameAs accepts as
            // this one; this also drops them while the service is unbound.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets time to 0:00; the blinker is stopped and the time view forced
                    // visible because a paused blink may have left it invisible.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The seek bar is looked up again here because onStop drops the cached
                    // reference.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text; for example "Song A" becomes "", while no_track is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes time and title through updatePlaybackUi, which also
                    // schedules progressRunnable, then ends any pause blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(TextView.VISIBLE);
                        }
                        break;
                    // Paused keeps the play button visible and starts the blinker, which toggles
                    // the time view's visibility until another state stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn so per-row indicators follow
                // playback, and the cache sync reruns because the current item's cache state
                // depends on whether it is streaming, playing or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra defaults to 0; the time text is updated even when no
                // seek bar is cached.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped is blanked unless the title already shows no_track; for
                // example a stopped player showing "Song A" receiving "Song B" shows "".
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track))))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action))
            {
                // An error replaces the title only when the broadcast carries a message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's load, expand and error results to this screen and to the
     * player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; a service with no playlist also counts as already playing this
                // one.
                boolean wasAlreadyPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Repeat is always OFF here, and shuffle comes from getShuffleMode while the old
                // playlist is still in place; both are copied onto the loaded playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio80065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the loaded playlist to the service and keeps the service's current
                    // track position when its playlist is equivalent.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();
                    // Writes the freshly loaded playlist back through the manager's SAVE action.
                    savePlaylistState();

                    if (wasAlreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // If the service is paused on this playlist, the time display blinks as it
                    // would after a Paused broadcast.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was stored, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the load case, but without saving, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean wasAlreadyPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio80065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (wasAlreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends here even when no expanded playlist was published.
                stopRefresh();
            }
            else if ("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do for this
            }
            else if ("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus; only ERROR_EXPANDING changes anything, by ending the refresh
                // progress.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles cache entries for the playlist's URLs with the files on storage and with the
     * service's playback state, off the UI thread, and returns whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Set whenever an entry's flag or status is changed, so the UI thread redraws only
            // when something moved.
            boolean refreshRequired = false;

            // With no playlist or no bound cache service, nothing is checked and the result is
            // false.
            if (playlist != null && audioCacheService != null)
            {
                // Storage state and download permission are sampled once per run, not once per
                // item.
                boolean storageMounted = isExternalStorageMounted();
                boolean isWiFiConnected = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean wasAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = wasAlreadyPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops early once the task is cancelled; null items are skipped.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String audioUrl = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        CacheState state;
                        // Only URLs the cache already tracks have their flags and states checked
                        // here.
                        if (audioCacheService.hasItem(audioUrl))
                        {
                            CacheItem entry = audioCacheService.getCacheItem(audioUrl);
                            // An item flagged as available offline loses the flag if its file is
                            // gone. The file is checked only while storage is mounted, so an
                            // unmounted card also clears the flag.
                            if (entry.cached)
                            {
                                boolean exists = false;
                                if (storageMounted && audioCacheService != null)
                                {
                                    if (entry.fileName != null && entry.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(entry.fileName)).
                                            exists())
                                    {
                                        exists = true;
                                    }
                                }
                                if (!exists)
                                {
                                    // Was marked as offline available but file doesn't exist
                                    audioCacheService.setItemFlag(audioUrl, false);
                                    refreshRequired = true;
                                }
                            }
                            else
                            {
                                // An unflagged entry that reports DOWNLOADED is flagged if its
                                // file exists and otherwise reset to NONE; both cases ask for a
                                // redraw.
                                state = entry.state;
                                if (state == CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (storageMounted && audioCacheService != null)
                                    {
                                        if (entry.fileName != null &&
                                                entry.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(entry.fileName)).
                                                exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (exists)
                                    {
                                        audioCacheService.setItemFlag(audioUrl, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(audioUrl, CacheState.NONE);
                                    }
                                    refreshRequired = true;
                                }
                            }
                            // entry.state is read again after the updates above.
                            state = entry.state;
                            // Queued items start downloading only while downloads are allowed,
                            // and never for live streams or items that cannot be cached.
                            if (isWiFiConnected && state == CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                            {
                                if (!wasAlreadyPlaying || !isCurrent)
                                {
                                    audioCacheService.setItemStatus(audioUrl, CacheState.STOPPED);
                                    refreshRequired = true;
                                }
                            }
                        }
                        // Runs whether or not the cache tracks the URL: the current item's status
                        // follows the service, STREAMING or PLAYING while playing, PAUSED while
                        // paused; any other service state leaves the status unchanged.
                        if (wasAlreadyPlaying && isCurrent)
                        {
                            state = null;
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    state = CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheState.PLAYING;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                state = CacheState.PAUSED;
                            }
                            if (state != null)
                            {
                                audioCacheService.setItemStatus(audioUrl, state);
                                refreshRequired = true;
                            }
                        }
                    }
                }
                else
                {
                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String audioUrl = item.uri;
                        if (audioCacheService.hasItem(audioUrl))
                        {
                            CacheItem entry = audioCacheService.getCacheItem(audioUrl);
                            if (entry.cached)
                            {
                                boolean exists = false;
                                if (storageMounted && audioCacheService != null)
                                {
                                    if (entry.fileName != null && entry.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(entry.fileName)).
                                            exists())
                                    {
                                        exists = true;
                                    }
                                }
                                if (!exists)
                                {
                                    // Was marked as offline available but file doesn't exist
                                    audioCacheService.setItemFlag(audioUrl, false);
                                    refreshRequired = true;
                                }
                            }
                            else
                            {
                                CacheState state = entry.state;
                                if (state == CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (storageMounted && audioCacheService != null)
                                    {
                                        if (entry.fileName != null &&
                                                entry.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(entry.fileName)).
                                                exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (exists)
                                    {
                                        audioCacheService.setItemFlag(audioUrl, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setItemStatus(audioUrl, CacheState.NONE);
                                    }
                                    refreshRequired = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return refreshRequired;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled run never redraws; otherwise the whole list is refreshed when any entry
            // changed.
            if (!isCancelled() && (Boolean) result)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds share text: the title, then album, artist and year in parentheses joined by ", ",
     * then the item's uri if it has one, all passed through the listening_to format. For example
     * title "Jazz", no album, artist "Ann", year "1999" gives "Jazz (Ann, 1999)" plus the uri.
     */
    private String buildTitleText(AudioItem item)
    {
        String trackTitle = "";
        String trackAlbum = null;
        String trackArtist = null;
        String trackYear = null;

        if (item != null)
        {
            trackTitle = item.title;
            // Extra details and the uri are appended only when the title is non-empty.
            if (trackTitle != null && trackTitle.length() > 0)
            {
                trackAlbum = item.album;
                trackArtist = item.artist;
                trackYear = item.year;
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);
                if (haveAlbum || haveArtist || haveYear)
                {
                    trackTitle += " (";
                    if (haveAlbum)
                    {
                        trackTitle += trackAlbum;
                        if (haveArtist)
                        {
                            trackTitle += ", " + trackArtist;
                        }
                        if (haveYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (haveArtist)
                    {
                        trackTitle += trackArtist;
                        if (haveYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (haveYear)
                    {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }
                if (item.hasUrl())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else
            {
                // With no title the uri alone is used, and an empty or null uri gives "".
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0)
                {
                    trackTitle = "";
                }
            }
        }
        // Even a null item still goes through the listening_to format, with "" as its argument.
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound after making sure the storage write
     * permission is held. kind 1, 2 and 3 map to the three RingtoneManager types; kind and
     * position are stored first because the permission answer arrives later in
     * onRequestPermissionsResult.
     */
    private void requestSetAs(int kind, int position)
    {
        pendingKind = kind;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the request waits behind an
            // explanation dialog; otherwise the system prompt is shown straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showOptionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingKind as the request code at click time, so
                                        // onRequestPermissionsResult maps it back to the ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Radio80065.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingKind);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other choice drop the
                                        // pending request so it cannot be acted on later.
                                        pendingKind = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog without a button also drops the pending
                                // request.
                                pendingKind = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                // kind is the request code here for the same reason as above.
                ActivityCompat.requestPermissions(Radio80065.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            }
        }
        else
        {
            // Permission is already held, so the set-as runs now; an unknown kind does nothing,
            // and the pending values are cleared in every case.
            switch (kind)
            {
                case 1:
                    setAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingKind = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the maximum age it may
     * have; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.action.LOAD", null,
                this, Radio80065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80065_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a fetched result: clears the task reference, then on the handler's thread removes the
     * progress dialog 3, fills the track info fields and shows dialog 2. The work is posted
     * because the handler belongs to the thread that built the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        clearTrackInfo();
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String line;
                    String crlf;
                    // TrackInfo.empty() is compared by reference, so only that exact instance
                    // counts as empty and yields a title-only dialog.
                    if (info != null && info != TrackInfo.empty())
                    {
                        crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // A known song is placed under the item title after a blank line; for
                            // example item "Station" and song "Tune" give "Station", an empty
                            // line, then "Tune".
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; the listener, peak, maximum
                        // and bitrate lines follow, each separated by the platform line separator.
                        line = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        line += crlf;
                        line += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        line += crlf;
                        line += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        line += crlf;
                        line += getString(R.string.metadata_max_listeners, info.maxListeners);
                        line += crlf;
                        line += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        line = "";
                    }
                    trackInfoShoutcast = line;
                    // Artist, album and year are blanked on this path, so refreshTrackInfo hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the item's URL differs from
                    // lastBad7Html.
                    Analytics.logEvent("Radio",
                            "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Drops the fetch state so later callbacks no longer refer to a finished or abandoned request.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Each newly shown result starts scrolled to the top; after rotation the saved offset is
     * restored instead from the instance state.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The previous task is cancelled first, and because its onPostExecute checks isCancelled it
     * cannot redraw with stale results.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Copies the track info fields into dialog 2's view; each section's heading, divider line and
     * text are shown only when its value is non-empty. It does nothing until the dialog has been
     * inflated and is marked as showing.
     */
    void refreshTrackInfo()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            int headingVisibility;
            int textVisibility;

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // An empty title shows the track_has_no_title text instead of a blank line.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                headingVisibility = TextView.VISIBLE;
                textVisibility = TextView.VISIBLE;
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(headingVisibility);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(headingVisibility);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(textVisibility);
                }
            }
            else
            {
                headingVisibility = TextView.GONE;
                textVisibility = TextView.GONE;
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(headingVisibility);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(headingVisibility);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(textVisibility);
                }
            }

            // Album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                headingVisibility = TextView.VISIBLE;
                textVisibility = TextView.VISIBLE;
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(headingVisibility);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(headingVisibility);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(textVisibility);
                }
            }
            else
            {
                headingVisibility = TextView.GONE;
                textVisibility = TextView.GONE;
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(headingVisibility);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(headingVisibility);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(textVisibility);
                }
            }

            // Year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                headingVisibility = TextView.VISIBLE;
                textVisibility = TextView.VISIBLE;
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(headingVisibility);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(headingVisibility);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(textVisibility);
                }
            }
            else
            {
                headingVisibility = TextView.GONE;
                textVisibility = TextView.GONE;
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(headingVisibility);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(headingVisibility);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(textVisibility);
                }
            }

            // Shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                headingVisibility = TextView.VISIBLE;
                textVisibility = TextView.VISIBLE;
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(headingVisibility);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(headingVisibility);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(textVisibility);
                }
            }
            else
            {
                headingVisibility = TextView.GONE;
                textVisibility = TextView.GONE;
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(headingVisibility);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(headingVisibility);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(textVisibility);
                }
            }

            // Description
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                headingVisibility = TextView.VISIBLE;
                textVisibility = TextView.VISIBLE;
                if (descHeading != null)
                {
                    descHeading.setVisibility(headingVisibility);
                }
                if (descLine != null)
                {
                    descLine.setVisibility(headingVisibility);
                }
                if (descText != null)
                {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(textVisibility);
                    // Scrolling is posted so it runs after the newly set text has been laid out,
                    // which lets the saved offset reach the same place.
                    final ScrollView scroller = (ScrollView) trackInfoView.
                            findViewById(R.id.scrollview);
                    if (scroller != null)
                    {
                        scroller.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                headingVisibility = TextView.GONE;
                textVisibility = TextView.GONE;
                if (descHeading != null)
                {
                    descHeading.setVisibility(headingVisibility);
                }
                if (descLine != null)
                {
                    descLine.setVisibility(headingVisibility);
                }
                if (descText != null)
                {
                    descText.setVisibility(textVisibility);
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE, which getShuffleMode reads first, and announces it when a message is given.
     */
    private void setShuffle(ShuffleMode shuffleMode, String announcement)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist activePlaylist = null;
        if (audioService != null)
        {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0)
        {
            showToast(announcement);
        }
    }

    /**
     * Applies a repeat mode through the service's setter and to this playlist, stores it under
     * REPEAT_MODE and announces it when a message is given.
     */
    private void setRepeat(RepeatMode repeatMode, String announcement)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0)
        {
            showToast(announcement);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showOptionDialog(String msg,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist;
     * for example playing=true on another playlist still shows play.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBad7Html, including every URL while
     * lastBad7Html is null.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBad7Html);
    }


    /**
     * Asks the user to open the system write-settings screen for this package; onActivityResult,
     * keyed by request code 50, rechecks the permission and resumes the stored set-as request.
     */
    private void requestWriteSettings(int kind, int position)
    {
        pendingKind = kind;
        pendingPosition = position;
        showOptionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingKind = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingKind = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; the Toast is created on first use and reused afterwards.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. parameterTint -1 means
     * derive the colour from the toolbar theme's text colour; if the theme attribute does not
     * resolve, primaryColor keeps its earlier value. The secondary colour starts as the primary
     * and is derived from the theme when it resolves.
     */
    private void applyTheme(int parameterTint)
    {
        ImageView imageView;
        int themeId;
        Context themeBaseId;
        if (parameterTint != -1)
        {
            primaryColor = parameterTint;
        }
        else
        {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                themeBaseId = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getTextColor(themeBaseId);
            }
        }
        secondaryColor = primaryColor;
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            themeBaseId = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeBaseId, primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates before handing the item to SetRingtoneService, in order: storage mounted, playlist
     * present, valid index, not a live stream, and, for ringtones only, a phone-capable device.
     * Each failure shows a long toast naming the reason.
     */
    private void setAs(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is sent along with the item and the ringtone type.
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }


    /**
     * Plays one track: marks it current, gives the service this playlist and sends the play action
     * with the index. If the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so without an adapter nothing is played even though the
        // current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the now-playing
            // text from the service again, since it only sets the title when the view is not
            // cached.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }


    /**
     * Created without a Looper argument, so it posts to the thread that constructed the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Flips on each blinker tick so successive runs alternate between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });


    /**
     * Gives "radio_event", the lower-cased literal plus a suffix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: it publishes a starting
     * playlist carrying the id, automatic source, current shuffle mode, repeat OFF and owner
     * class, then asks for expansion and a save afterwards. Refresh progress runs until the
     * EXPANDED or expansion-error broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio80065_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Radio80065/radio_playlist_32";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio80065_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80065_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80065_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80065_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80065_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80065_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Attaches the adapter on first use or swaps its playlist, restores the saved scroll, and then
     * starts any pending autoplay. A track is started only if the service is stopped, or paused on
     * a different playlist, so active playback of this list is not restarted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio80065));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null)
        {
            boolean wasAlreadyPlaying;
            // An explicit track from the launching intent wins and is consumed even when it does
            // not play; for example autoPlayTrack 2 with the service paused on this list clears it
            // without playing.
            if (autoPlayTrack >= 0)
            {
                wasAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasAlreadyPlaying))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayPending)
            {
                // No autoplay is requested, so nothing else is done.
                return;
            }
            else
            {
                wasAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasAlreadyPlaying))
                {
                    playTrack(0);
                }
            }
            // Without a bound service this point is not reached, so autoPlayTrack is left for
            // onServiceConnected to play.
            autoPlayPending = false;
        }
    }

    /**
     * Private preference file that holds the saved shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Always OFF, so loaded and expanded playlists start without repeat.
     */
    private static RepeatMode getRepeatMode()
    {
        return RepeatMode.OFF;
    }

    /**
     * The mode saved by setShuffle; without one, the playlist's, then the service's, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws if the stored string is not a ShuffleMode name.
        ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the list position saved by saveScroll, or 0 when none was saved.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index, in this activity's own preferences.
     */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1)
            {
                visibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while unbound or without a playlist; otherwise decided by isSameAs against the
     * service's playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M no special permission is needed to write system settings, so the result is
     * true there.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as not capable; if no TelephonyManager is available
     * the device is treated as capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }

        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a menu item yet, the request is remembered and carried out by onCreateOptionsMenu.
     */
    private void startRefresh()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any deferred start, so a menu created later will not show progress.
     */
    private void stopRefresh()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this playlist.
     * The title is fetched only while no title view is cached, and while playing progressRunnable
     * is rescheduled every 1000 ms after any earlier callback is removed, so only one update chain
     * runs.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int pos = audioService.getPosition();
                // A position of -1 shows 0:00.
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * On connection, takes the service from the binder, refreshes the UI and reconciles playlists:
     * an empty service gets this playlist, and a service holding an equivalent playlist has its
     * instance adopted here and in the adapter so both share one object. A non-empty unrelated
     * playlist is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef can yield null, which the checks below handle.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioPlaylist))
                {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Autoplay waits here when refreshAdapter ran before the service was bound; here
                // the chosen track is played without checking the player state.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the shared cache file, asks it to load this screen's cache file and
     * starts a sync; on disconnect only the flag is cleared and the loader reference dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio80065_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Hands the new playlist to the audio service, keeping the current track position when
    // the service already holds an equivalent playlist
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds no playlist, the new one is handed over without index or state
        // changes.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here. If matches is true, the index is not recomputed; otherwise
                // an unrelated service playlist makes the method return without handing anything
                // over.
                if (!audioPlaylist.matches(playlist))
                {
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is searched for in the new playlist, first
                    // by indexOf and then by URI, and -1 leaves the index unchanged.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so saved state and the list
                // match the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * save it to the shared file name.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.action.SAVE", null,
                this, Radio80065_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80065_playlist.json");
        Radio80065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates seek bar and time from the service position and reposts itself after 1000 ms for as
     * long as the service is playing, using whichever view is available; a -1 position shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String timeStr = TimeFormatter.format(pos);
                        setTimeText(timeStr);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        String timeStr = TimeFormatter.format(pos);
                        setTimeText(timeStr);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as the -1 RecyclerView reports for a row without a position,
        // are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80065");
    }

    /**
     * Each entry's group id is the action and its item id is the row position, which
     * onContextItemSelected reads back. Info is added only for a non-null item, and the ringtone
     * entry only on phone-capable devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneCapable())
            {
                menu.add(1,
                        position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
            {
                menu.add(2,
                        position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
                menu.add(3,
                        position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(4,
                        position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio80065_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now held, the stored set-as request is resumed through requestSetAs, which may
     * still ask for storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingKind != -1 && pendingPosition != -1)
                    {
                        requestSetAs(pendingKind, pendingPosition);
                    }
                }
                else
                {
                    pendingKind = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Play always gives the service this playlist and starts its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80065");
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service plays this list, previous and next go to the service;
                // otherwise only the list's own selection moves and the rows are redrawn.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Anything other than SEQUENTIAL switches back to SEQUENTIAL; SEQUENTIAL switches
                // to SHUFFLE.
                ShuffleMode shuffle = getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL)
                {
                    setShuffle(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffle(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, starting from OFF when there
                // is no playlist.
                RepeatMode repeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeat)
                {
                    case OFF:
                        setRepeat(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeat(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeat(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The item id carries the row position and the group id the action; -1 positions and unknown
     * groups go to super, while handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Stored before showDialog(3), because onPrepareDialog reads
                            // pendingItem to start the info fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Set-as first needs write-settings permission; without it the request waits
                    // behind requestWriteSettings and resumes through onActivityResult.
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestSetAs(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            requestSetAs(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            requestSetAs(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (allowShare)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String trackTitle = buildTitleText(audioItem);
                                // Falls back to the app name in the listening_to text when the
                                // built title is empty.
                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appCode));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // The play intent carries the index, player type, playlist id, manager
                            // action prefix and, when present, the title, plus a PendingIntent
                            // that reloads the playlist file, so the cache service can start
                            // playback once the download ends.
                            int code = RequestCodes.next();
                            Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio80065_PlaylistManager.getActionPrefix());
                            String title = audioItem.title;
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio80065_PlaylistManager.createLoadIntent(this,
                                    "Radio80065_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, code, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // With the cache service bound the request goes through it;
                                // otherwise the same download with autoplay is sent as an intent
                                // to AudioCacheService.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(audioItem.uri, false, true,
                                            autoPlayIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio80065");
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Plain download without autoplay, either through the bound service or
                            // by intent when unbound.
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the row.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80065");
                    break;
                case 16:
                    // Only act if the position corresponds to the current player track
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop acts only on the row that is the service's current track in this
                    // playlist.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Resets the row's cache progress to 0, first stopping playback if the row is
                    // the current track; rows are redrawn only when something was reset, so
                    // nothing changes without a cache service.
                    if (audioService != null && playlist != null)
                    {
                        boolean updateActiveOnly;
                        boolean isCurrent =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                String itemId = playlist.getUri(position);
                                audioCacheService.setItemProgress(itemId, 0);
                            }
                            updateActiveOnly = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String itemId = playlist.getUri(position);
                            audioCacheService.setItemProgress(itemId, 0);
                            updateActiveOnly = true;
                        }
                        else
                        {
                            updateActiveOnly = false;
                        }
                        if (updateActiveOnly)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Deletes the row's cached file through the service, or by a DELETE
                            // intent when unbound.
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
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

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores track info and title
     * state, and decides how to get the playlist. When the manager is idle, a playlist that needs
     * no expansion is built from resources at once and one that does is loaded; when the manager
     * is busy only the flags are set, and progress is shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio80065_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // The stub is hidden when inflation gives no view.
            if (null == inflated)
            {
                // Don't display empty view
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // The layout is expected to contain the recycler, since it is dereferenced without a
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appCode == -1)
        {
            appCode = AppInfo.getAppNameResId(this);
        }

        boolean haveSavedState = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Only a track info fetch that was in progress counts as saved state for the load age
            // below.
            haveSavedState = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a recreated activity does not start the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Radio80065_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio80065_track_types, R.array.Radio80065_track_files);
            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Radio80065/radio_playlist_32";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Radio80065_track_files,
                        R.array.Radio80065_track_titles, R.array.Radio80065_track_descriptions,
                        R.array.Radio80065_track_types);
                trackExpander.source = PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
            else
            {
                needRefreshAction = true;
                // If we were just rotated, then load immediately, otherwise check age limit
                boolean justRotated = showingTrackInfo || haveSavedState;
                // 86,400,000 ms is 24 hours, so a normal start accepts a stored playlist up to a
                // day old, while 0 is passed after rotation.
                long maxAge = justRotated ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
        }
        else
        {
            // While the manager is busy a fresh start only sets the flags; its broadcasts will
            // deliver the playlist.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio80065_track_types, R.array.Radio80065_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio80065_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }

        // Let music buttons adjust media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display of the window manager.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch task and removes
     * the dialog so it is rebuilt next time. Dialog 2 inflates trackInfoView and clears
     * showingTrackInfo on OK or cancel; its contents are filled by onPrepareDialog each time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the asynctask
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an action with its icon when sharing is enabled, and removed
        // otherwise.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist comes through the manager, and a refresh
        // requested before the menu existed starts its progress now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80065");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items need a playlist; without one they are left for super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeat(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeat(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeat(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffle(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffle(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's current track, its now-playing text plus
                // uri, unless that text equals no_track. Without a service track it comes from the
                // playlist's current item, and when still empty it falls back to the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying = buildTitleText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appCode));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the list position, playback state name and current index each time the screen is
        // paused.
        super.onPause();

        saveScroll();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is refreshed from the track info fields. Dialog 3 starts the fetch for pendingItem:
     * live streams use StreamInfoTask unless their URL equals lastBad7Html, in which case empty
     * info is shown directly; assets use AssetInfoTask on a descriptor opened from assets; other
     * items use RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                refreshTrackInfo();
                break;
            case 3:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio80065_StreamInfoListener(this, audioItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else
                    {
                        pendingItem = audioItem;
                        Radio80065_MetadataCallback listener = new Radio80065_MetadataCallback(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetPath = audioItem.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty, for example folder "radio" and uri "a.mp3" give
                                // "radio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ex)
                            {
                                // A missing or unreadable asset clears the fetch state and posts
                                // the fallback runnable instead of leaving the progress dialog
                                // waiting.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio80065_TrackInfoFallback(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Without an item to fetch, the error runnable is posted and the failure is
                    // logged.
                    if (handler != null)
                    {
                        handler.post(new Radio80065_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingKind values from requestSetAs; a grant runs setAs for
     * pendingPosition with the matching type, a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including other request codes passed
        // to super.
        pendingKind = -1;
        pendingPosition = -1;
    }

    /**
     * Only manager-backed playlists are refreshed on restart, based on the stored manager status:
     * EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio80065_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is taken from the live dialog view only
     * while track info is showing; otherwise the restored offset defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
     * Binds the player service with the START action and player type 3 and the cache service, then
     * registers the three local receivers once per start, since each reference is nulled in
     * onStop. Broadcasts arriving before the service connects are dropped by
     * AudioServiceReceiver's playlist check.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service and set up broadcast receivers so we can receive
        // status messages from the services
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80065.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves only manager-backed playlists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio80065_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only established bindings; the flags are reset so onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and the progress callback removed so no updates run while
        // stopped; refresh progress is collapsed as well.
        trackTitleView = null;
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkColor)
    {
        // A swatch of -1 leaves the controls' background unchanged; darkColor is passed to
        // applyTheme, where -1 means take colours from the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(darkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout, which must contain the music_controls stub and the recycler
     * used by onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
