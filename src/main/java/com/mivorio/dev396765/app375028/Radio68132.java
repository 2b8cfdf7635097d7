/*
 * Runs a screen that lists one radio playlist and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps each track's cache record in step with the disk and with
 * playback. onStart binds both services and registers three local broadcast receivers; onStop
 * saves the playlist when it is expandable, cancels the cache sync, unbinds and unregisters. The
 * playlist is either built straight from resource arrays in onCreate or arrives through
 * Radio68132_PlaylistManager broadcasts after a load or expand request, and is then handed to the
 * service when the service holds no list or the same one. Audio broadcasts update the title, seek
 * bar, elapsed time and play/pause buttons only while isPlaylistPlaying holds. Context menu groups
 * start track info lookups shown through managed dialogs 3 and 2, set a track as a system sound
 * after permission steps, share text, or ask the cache service to download, cancel or delete a
 * file.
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

public class Radio68132 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Assigned in onCreate; the receivers, playTrackAt, onClick and onContextItemSelected call
     * getAdapter on it without checking it for null, so it has to be set before any of them can
     * run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int swatchColor;
    /**
     * Replaced by applyToolbarColors, which onCreate calls; this starting value only lasts until
     * then.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * The list this screen shows, compared with the service's list through isSameAs. It is
     * replaced by playlist manager broadcasts, by the directly built list in onCreate, and by the
     * service's own instance in onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set whenever the
     * playlist is expandable and carried across recreation under "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * When set, the first of refreshTrackList or onServiceConnected to run with a service plays
     * track 0 and clears it; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not issue a second bind while the first
     * is still pending; only onStop clears it.
     */
    private boolean bindRequested = false;
    /**
     * Remembers a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
     * can start it later; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled instead controls the toolbar share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blinker tick; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so most callers
     * check it for null before use.
     */
    private AudioService audioService;
    /**
     * Whether the track resources describe a list the playlist manager must expand; it decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Used to post dialog work to the thread that created the activity, so callbacks from
     * background work can show dialogs there.
     */
    private final Handler handler = new Handler();

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshItem;
    /**
     * Request code of a sound assignment still waiting for a permission answer; -1 means none is
     * waiting.
     */
    private int pendingRequestCode = -1;  
    /**
     * Holds the track index given to setAsRingtoneWithPermission or
     * requestWriteSettingsPermission, which the permission callbacks later pass to
     * setTrackAsSound; -1 means none.
     */
    private int pendingRingtoneType = -1;  
    private boolean cacheBound;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
     * -1 means no track. It is consumed once by refreshTrackList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    
    //needed for TrackInfo dialog
    boolean showingTrackInfo;
    /**
     * The track info fields below are filled by showTrackInfo, read by updateTrackInfoViews and
     * written to and restored from the instance state bundle.
     */
    String trackTitleInfo;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the track info dialog, reset to 0 for each new dialog and restored after
     * recreation.
     */
    int scrollY;
    /**
     * Item whose track info is being fetched; onPrepareDialog for dialog 3 reads it, and it is
     * saved as a parcelable so a recreated activity counts the dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A live stream uri equal to this value skips the stream metadata query in onPrepareDialog; it
     * is volatile, so a write on any thread is visible to readers on others.
     */
    volatile String lastBadHtml;
    private TrackInfoLoader playlistLoader;
    
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share paths
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1; 
    private static boolean firstRun = true;
    /**
     * Static, so all instances share one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;  
    /**
     * Last text given to setTrackTitle, even when the title view was missing; it is compared with
     * the no_track string before clearing the title and is saved as "StatusText".
     */
    private String statusText;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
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
     * Reacts to playlist manager results: a loaded or expanded list replaces the local one, a
     * failed load starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {          
            String action = intent.getAction();
            // playlistMatches is worked out before playlist is replaced, so it tells whether the
            // service held no list or the old local list, not the new one.
            if ("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatches = true;
                // Trace: no service gives false; a service with no playlist gives true; a service
                // list that isSameAs the local one gives true; a different list gives false. A
                // false result also keeps the later setPlaylist call away from a null service.
                if ((audioService == null) || 
                        ((audioService.getPlaylist() != null) && 
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistMatches = false;
                }
                // A loaded list always starts with repeat OFF, while shuffle comes from
                // getPlaylistMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68132_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may carry the service's current index into the new list
                    // before the list view and the service are given the new instance.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Writes the freshly loaded list back through the playlist manager, which is
                    // handed this list before the save starts.
                    savePlaylistToFile();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After a reload the elapsed time blinks again if the service is paused on
                    // this list, since the new list replaces what the paused display was tied to.
                    if ((audioService != null) && 
                            isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the track list is rebuilt from resources;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as a load, but without saving or refreshing the now-playing
                // display, because the expand request already asks the manager to save after
                // expanding.
                boolean playlistMatches = true;
                if ((audioService == null) || 
                        ((audioService.getPlaylist() != null) && 
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    playlistMatches = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68132_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();                
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the extra is not the name of a
                    // PlaylistStatus constant; only ERROR_EXPANDING leads to a visible change,
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies playback broadcasts from the audio service to the controls, but only while the
     * service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver { 
        
        @Override
        public void onReceive(Context context, Intent intent) {            
            String action = intent.getAction();
            // ignore broadcasts unless this activity's playlist is the one being played
            if (!isPlaylistPlaying()) {
                return;
            }
            // The broadcast must carry a STATE extra that names a PlaybackState constant, or
            // valueOf throws.
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // While a track is being prepared the pause button shows, blinking stops and the
                // progress resets to 0:00 so the old track's position does not linger.
                case Preparing:       
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setElapsedText("0:00");
                    break;
                // On stop the title is blanked unless it already shows the no_track text; e.g.
                // "Song A" becomes "", while the no_track text stays.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && 
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Blinking the elapsed time is the only paused indication besides the play button
                // coming back.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // redraw list to update "playing" indicator on track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A fresh cache sync after each state change lets CacheSyncTask mark the current
                // track as playing, streaming, paused or stopped in the cache records.
                startCacheSync();
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // adjust the seek bar and elapsed time
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // show current track title, but clear it if playback is stopped
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // Trace: a null or empty text becomes the no_track string; a non-empty text while
                // the service is stopped and the title is not no_track becomes "", so a stopped
                // player does not show a stale title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String info = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (info != null) {
                    setTrackTitle(info);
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
     * Walks every track of the playlist on a background thread and reconciles its cache record
     * with the files on disk and with what the audio service is doing, returning whether any
     * record was written. The isCancelled check in each loop lets startCacheSync cut short an
     * older pass when it starts a new one.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by startCacheSync before execute; every step reads the activity's playlist and
         * services through it.
         */
        Radio68132 activity;
        
        @Override
        protected final Boolean doInBackground(Void... args)
        {
            // Nothing is checked until both a playlist and a bound cache service exist; then one
            // of two passes runs, depending on whether the audio service is bound.
            boolean cacheChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean storageMounted = isExternalStorageMounted();
                // Queued downloads start below only when NetworkState.isDownloadAllowed returns
                // true.
                boolean connectedToMobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // get current track info (if any)
                    boolean currentListIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist()); 
                    // When another list is playing, an empty item stands in; each later use of
                    // listTrackIsCurrentTrack is also gated on currentListIsPlaying.
                    AudioItem currentItem = currentListIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty(); 
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean listTrackIsCurrentTrack = item.isSameAs(currentItem);
                            // Check the current state of the track in the cache database
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // An entry marked as cached stays cached only while storage
                                    // is mounted and its file exists; otherwise the flag is
                                    // cleared.
                                    if (!(storageMounted && activity.isCacheFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                // if track is marked as downloaded, verify it really is on disk  
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download found on disk becomes a cached entry;
                                    // when the file is gone or storage is unmounted the record
                                    // drops back to NONE. Either way the record was written, so
                                    // cacheChanged is set.
                                    if (storageMounted && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        // keep file and mark as cached
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {                                        
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // state is read from cacheItem after the flag and status writes
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (connectedToMobile && (state == CacheItem.CacheState.QUEUED)) {
                                    // Live streams and non-downloadable items are never downloaded
                                    // here, even when queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {  
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                // tracks marked as playing or streaming that are not the current track are stopped
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                         (state == CacheItem.CacheState.STREAMING)) { 
                                    if (!currentListIsPlaying || !listTrackIsCurrentTrack) { 
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track of the playing list gets STREAMING, PLAYING or
                            // PAUSED from the service, written even if it had no cache record;
                            // when the service is neither playing nor paused the record is left
                            // untouched and cacheChanged stays as it was.
                            if (currentListIsPlaying && listTrackIsCurrentTrack) {
                                // mark current track with correct playing/streaming/paused state
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? 
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                cacheChanged = true;
                            }
                        }
                    }                
                }
                // audioService is null
                else {
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageMounted && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        // An entry that is still cached and present on disk needs
                                        // no write, so the loop moves on without setting
                                        // cacheChanged.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    // Entries neither cached nor DOWNLOADED are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {                                        
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the writes above.
                                cacheChanged = true;
                            }
                        } 
                    }                
                }
            }
            // Also false when there is no playlist or no cache service, so onPostExecute skips the
            // redraw.
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged)
        {
            // Runs on the main thread; the list is redrawn only for a completed pass that wrote at
            // least one record.
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
        
    }    
    /**
     * Receives the audio service binding, settles which playlist instance the activity and the
     * service share, and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null, which the null checks below and in updateNowPlaying
            // allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if ((audioService != null) &&
                isPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Without a playlist or a service there is nothing to share yet; refreshTrackList
            // handles autoplay once both exist.
            if ((playlist == null) || (audioService == null)) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            // replace local playlist with the service's when it is the same list
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means index and playback state changes made
                    // by the service show directly in this list.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // otherwise hand the local playlist to the service
            else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            // Here autoplay runs whatever the service state, unlike in refreshTrackList; an
            // explicit track, e.g. AutoPlayTrack 4, beats the pending play of track 0, and both
            // are cleared so it happens once.
            if (autoPlayTrack >= 0) {
                playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                playTrackAt(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true, so onStart will not bind again until onStop has reset both
            // flags.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding, names the cache files and starts the first cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override 
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio68132_cache.dat");
            // The sync runs only now because CacheSyncTask does nothing while audioCacheService is
            // null.
            startCacheSync();
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // toggles the elapsed time view to make it blink while paused
    private BlinkController blinker = new BlinkController(new Runnable ()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ?
                  View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
        
    });

    /**
     * Refreshes the seek bar and elapsed time from the service and posts itself again after 1000
     * ms while the service is playing, so the loop ends by itself once playback stops.
     * updateNowPlaying starts it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service reports no position, so the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }            
            }
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setElapsedText(TimeFormatter.format(position));
                }
                else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }            
            }
        }
    };

    /**
     * Builds a shareable line from an item: the title with artist, album and year in parentheses
     * when present, plus the uri when item.hasUrl holds, all placed into the listening_to string.
     * Example: title "Song", artist "A", empty album, year "1999" and a shareable uri give "Song
     * (A, 1999) " followed by the uri. An item without a title uses its uri alone, and a null item
     * puts "" into the string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String comment = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasComment;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;                
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                if ((comment != null) && (comment.length() > 0)) {
                    hasComment = true;
                }
                else {
                    hasComment = false;
                }
                // track name is always available
                nowPlayingText = title;
                // check for information to display
                if (hasArtist || hasAlbum || hasComment) {
                    // add opening parenthesis
                    nowPlayingText += " (";
                    // add any extra information
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;  
                        }
                        if (hasComment) {
                            nowPlayingText += ", " + comment;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasComment) {
                            nowPlayingText += ", " + comment;
                        }
                    }
                    else if (hasComment) {
                        nowPlayingText += comment;
                    }
                    // add closing parenthesis
                    nowPlayingText += ")";
                }
                // add the uri, if it can be shared
                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }    
            }
        }
        // The result is the formatted listening_to string, built even when nowPlayingText stayed
        // empty.
        String listeningToText = getString(R.string.listening_to, nowPlayingText);
        return listeningToText;
    }
    
    /**
     * Assigns a track as ringtone (request code 1), notification (2) or alarm (3) once the storage
     * write permission is held; otherwise it shows a rationale dialog or asks for the permission
     * and leaves the work to onRequestPermissionsResult. The pending values are stored first
     * because those callbacks read them to finish the job.
     */
    private void setAsRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        // verify that we have WRITE_EXTERNAL_STORAGE permission 
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // maybe explain
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale's OK button asks again with pendingRequestCode; Cancel, or
                // dismissing the dialog, clears both pending values so a later answer does
                // nothing.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // And let the user try again
                            ActivityCompat.requestPermissions(Radio68132.this, 
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                          pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() { 
                            // User decided to forget about it
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                });
                return;
            }
            else { 
                // the result is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        requestCode);             
                return;
            }
        }
        // have permission, dispatch
        switch (requestCode) {
        case 1:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // clear pending values
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file; its answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 86400000 ms (one day), or
     * 0 when track info was showing, and onRestart passes one day.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.action.LOAD", null, this, 
                Radio68132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68132_playlist.json"); 
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with fetched metadata, possibly from another thread; the work is posted to handler so
     * the progress dialog 3 is removed and dialog 2 shown on the handler's thread. Example: item
     * title "Station" with song title "Live" gives "Station", two line separators, then "Live";
     * info.status other than 0 picks the online text, followed by the listener counts and bitrate
     * on separate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String statusString;
                    // A missing result and TrackInfo.empty() both show only the title, with no
                    // status block.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackTitleInfo = item.title;
                        statusString = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        String title = (info.getSongTitle().length() > 0) ? 
                                item.title + newLine + newLine + info.getSongTitle() :  
                                item.title;
                        trackTitleInfo = title;
                        String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, 
                            info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        statusString = status + newLine + 
                                       currentListeners + newLine + 
                                       peakListeners + newLine + 
                                       maxListeners + newLine + 
                                       bitRate; 
                    }
                    // Artist, album and year are cleared so updateTrackInfoViews hides those rows
                    // for this dialog.
                    trackShoutcast = statusString;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the item's uri differs from lastBadHtml;
                    // a null uri counts as not new.
                    boolean htmlLoadedSuccessfully = isNewBadHtml(item.uri); 
                    Analytics.logEvent("Radio", "Show Track Info", htmlLoadedSuccessfully ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the track info dialog's views from the track fields.
     */
    void updateTrackInfoViews() {
        // Nothing is filled until dialog 2 has inflated trackInfoView and showingTrackInfo is set;
        // each of the five sections below hides its heading, divider line and text when its value
        // is null or empty and shows them otherwise.
        if (showingTrackInfo && (trackInfoView != null)) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title is replaced by the track_has_no_title string rather than hidden.
                String title = ((trackTitleInfo == null) || (trackTitleInfo.length() == 0)) ? 
                    getString(R.string.track_has_no_title) : 
                    trackTitleInfo;
                textView.setText(title);        
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            String artist = trackArtist;
            if ((artist == null) || (artist.length() == 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(artist);
                    textView.setVisibility(View.VISIBLE);                
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            String album = trackAlbum;
            if ((album == null) || (album.length() == 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(album);
                    textView.setVisibility(View.VISIBLE);                
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            String year = trackYear;
            if ((year == null) || (year.length() == 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(year);
                    textView.setVisibility(View.VISIBLE);                
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast = trackShoutcast;
            if ((shoutcast == null) || (shoutcast.length() == 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(shoutcast);
                    textView.setVisibility(View.VISIBLE);                
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            String description = trackDescription;
            if ((description == null) || (description.length() == 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(description);
                    textView.setVisibility(View.VISIBLE);                
                    // restore the saved scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() { 
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, scrollY);
                            }
                        });        
                    }
                }
            }                                    
        }
    }

    /**
     * Only drops the references; a task still running is not cancelled here.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A new dialog starts at the top; only a value restored from the bundle after recreation
     * scrolls it elsewhere.
     */
    void prepareTrackInfoDialog() {
        scrollY = 0;
    }
    
    /**
     * Sets the shuffle mode on the local list and on the service's list, which can be separate
     * objects, saves it under "PLAYLIST_MODE" so getPlaylistMode prefers it from then on, and
     * shows the toast when given a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMsg) {
        // 1. set state in audio service and playlist
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = (audioService != null) ? 
                audioService.getPlaylist() : 
                null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        // 2. save state
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit(); 
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        // 3. display user notification
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }        
    }
    
    /**
     * Sets the repeat mode in the service and the local list and saves it under "REPEAT_MODE";
     * playlists built or loaded in this class start with OFF instead of the saved value.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        // 1. set state in audio service and playlist
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // 2. save state
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit(); 
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }        
        }
        // 3. display user notification
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }        
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE and
     * BUTTON_NEGATIVE ids; the cancel listener covers dismissal by back or touch outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        builder.setMessage(message)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener);
        builder.create().show();
    }             

    /**
     * Shows either the play or the pause button, looking the buttons up the first time they are
     * needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // the pause button only shows when this playlist is playing   
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton =   (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton =   (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }    
    }
    
    /**
     * True only for a non-null url that differs from the last url whose stream metadata failed; a
     * null url reads as not new, so no stream query is made for it.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * An empty or null file name, or no bound cache service, counts as not on disk, so callers
     * then drop the cached flag or reset the record.
     */
    private boolean isCacheFileOnDisk(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used when the app may not write system settings: records the pending assignment, then the
     * dialog's OK button opens this package's write settings screen with request code 50, and
     * onActivityResult resumes the assignment if access was granted. Cancel and dismissal clear
     * the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() { 
                    // User decided to forget about it
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
        });
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track and playback
     * state. Both callers assign playlist = newPlaylist first, so the matches check compares the
     * service list with the new list as well. When the service's list differs and is not the same
     * playlist as newPlaylist, the method returns without handing anything over, leaving the
     * service on its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The state is copied even when the lists match, so the new list shows the
                // service's current playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * One Toast reused by showToast, so each new mode message replaces the text of the same toast.
     */
    private Toast toast = null;

    private void showToast(String toastMsg) {
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }        
    }
    
    /**
     * Sets accentColor from color, or from the toolbar theme's text color when color is -1, then
     * derives toolbarColor from the theme's secondary color and tints the playback icons and texts
     * with accentColor. When the theme attribute cannot be resolved, a -1 request leaves
     * accentColor as it was.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);            
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                accentColor = color;
            }
        }
        else {
            accentColor = color; 
        }
        toolbarColor = accentColor;
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);            
        if (styleId != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
        }

        // use accentColor to "paint" icons 
        {        
            ImageView temp = (ImageView)findViewById(R.id.play);
            if (temp != null) {
                temp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            temp = (ImageView)findViewById(R.id.pause);
            if (temp != null) {
                temp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            TextView temp2 = (TextView)findViewById(R.id.track_title);
            if (temp2 != null) {
                temp2.setTextColor(accentColor);
            }
            temp2 = (TextView)findViewById(R.id.time_current);
            if (temp2 != null) {
                temp2.setTextColor(accentColor);
            }
            temp = (ImageView)findViewById(R.id.stop);
            if (temp != null) {
                temp.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    
    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream and, for ringtones only, that the device has telephony; each failure shows a
     * long toast and stops. If all pass, SetRingtoneService receives the item, the playlist folder
     * and the sound type and does the rest.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // validate that we can write the file
        if (isExternalStorageMounted()) {
            // get current playlist (should already exist)
            if (playlist != null) {
                // get the AudioItem
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // verify that we are not trying to set a streaming audio file 
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // a ringtone needs a phone
                    if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // package up the item and start service to do the rest
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }                
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }                
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }                
    }
    
    /**
     * Looks the view up only once; if the layout has no such view the text is dropped.
     */
    private void setElapsedText(String text) {
        if (currentTimeView == null) {
            currentTimeView =   (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * statusText is stored before the view lookup so the text survives into the saved state even
     * when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =   (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Plays the track at an index: the local list's index is set first, then, when the adapter has
     * an item there and a service is bound, the service gets the list and a play request with the
     * index. Clearing trackTitleView makes the next updateNowPlaying write the service's title
     * again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? 
                adapter.getItem(trackIndex) :
                null;            
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
            startService(startServiceIntent); 
            trackTitleView = null;
            // After a disconnect the service is bound again with the same intent, and the
            // connection callback then refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }                            
    }            

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }
    
    /**
     * Lower-cases the type name and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event"; 
    }
    
    /**
     * Seeds the playlist manager with a playlist carrying this screen's id, source, shuffle mode,
     * repeat OFF and owner class, then asks the manager to fill it from the four track resource
     * arrays and save it afterwards. The spinner started here is stopped by the PLAYLIST_EXPANDED
     * or the ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
                Radio68132_PlaylistManager.class);
        // build the playlist to be expanded 
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio68132/radio_playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio68132_PlaylistManager.setLoadedPlaylist(builder.build());
        // set options
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68132_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68132_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68132_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68132_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68132_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist and, when a service is bound, runs any pending autoplay. The
     * adapter is created once and later only handed the new list, and the saved list position is
     * applied each time.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio68132));
        } 
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped or paused on another list; e.g.
                // when the service is already playing, the requested track is dropped, since
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay nothing more happens, and autoPlayPending is left as
                // it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index means no row, so no playback is started and no event logged.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68132");
    }

    /**
     * A named preferences file, shared with any component that opens the same name, holding the
     * shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved shuffle preference is used first; without one, the playlist's or the service's
     * mode is used, and SEQUENTIAL otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws for a stored string that is not a ShuffleMode name; setPlaylistMode
        // writes only name() values.
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Reads the row saved by saveListPosition from this activity's own preferences, defaulting to
     * the first row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its playback state and current index; nothing is saved before onCreate has created
     * the layout manager.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit(); 
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());                    
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());                    
                    }
                    prefsEditor.commit();
                }
            }            
        }        
    }

    /**
     * Both the blinker and the elapsed view must exist; the view is then forced visible so it does
     * not stay hidden after a blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up again, since onStop drops it, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    /**
     * An AsyncTask instance can run only once, so each sync gets a new task; the previous one is
     * cancelled with interruption, which makes its loop stop at the next isCancelled check and
     * skip its redraw.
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
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * false when either side is missing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && 
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M no special permission is needed to write system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }  
    
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE disables the
     * ringtone choices.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ? 
                   true : 
                   telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the action view is expanded at once and the deferred flag
     * cleared; otherwise the flag asks onCreateOptionsMenu to start it.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);        
            refreshSpinning = false;
        }
        else { 
            // start it once the menu item exists
            refreshSpinning = true;
        }
    }
    
    /**
     * Clears the deferred flag even when the menu item does not exist yet, so a later menu
     * creation does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes the title, elapsed time and buttons from the service, but only while it holds this
     * playlist.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is written only when the view has not been looked up yet, as after
                // onStop or playTrackAt; later title changes come from NOW_PLAYING_TEXT_CHANGED
                // broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setElapsedText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing a queued run first keeps a single update loop going when this is
                    // called repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }            
            }
            else {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        } 
    }

    /**
     * The manager is given the current list before the save starts, so the list it writes is this
     * one.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.action.SAVE", null, this, 
                Radio68132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68132_playlist.json");
        Radio68132_PlaylistManager.setLoadedPlaylist(playlist);        
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68132_activity_title);
    }

    /**
     * Group ids name the action and the item id carries the track index, which
     * onContextItemSelected reads back. The track info entry is only added for an existing item,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // add other menu items
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write settings screen; the pending assignment resumes
     * only if access was granted and both pending values are still set, otherwise they are
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the write settings request
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                    (pendingRingtoneType != -1)) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingRingtoneType); 
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service as start intents; prev and next go to the service only while it plays this
     * list, and otherwise move the local list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // control buttons 
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service is asked to play the list's current index, or index 0 when there is
                // no list.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0; 
                startServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                startServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(startServiceIntent); 
                // send event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68132");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseServiceIntent); 
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent); 
            }
        }
        // prev/next buttons
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent previousServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousServiceIntent); 
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }                        
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextServiceIntent); 
            }
            else if (playlist != null) {
                 playlist.next(Playlist.AdvanceReason.MANUAL);
                 RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if (adapter != null) {
                     adapter.notifyDataSetChanged();
                 }
             }
             else {
                 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }                        
        }
        else if (id == R.id.indicator_shuffle) {
            // getPlaylistMode prefers the saved preference, so the toggle flips what was last
            // saved rather than what the service list holds.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else { 
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The current mode is read from the playlist, and taken as OFF when there is none.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each step.
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action; an id of -1 and unknown
     * groups go to the base class. Groups 16 and 17 pause or stop only when the index is the
     * current track of the list the service plays, and group 18 resets the track's cache progress
     * to 0, stopping playback first when it is that current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // get the item index
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        case 14:
        case 15:
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio68132");
            break;
        case 16:
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseServiceIntent);
            }
            break;
        case 17:
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent); 
            }
            break;
        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
        // The item is stored before showing dialog 3, because onPrepareDialog reads pendingItem to
        // choose and start the metadata fetch.
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // save item and get metadata
                    pendingItem = item;
                    showDialog(3);
                }
            }
            break;
        // Write settings access is checked first, then the storage write permission inside
        // setAsRingtoneWithPermission; the request codes 1, 2 and 3 follow the path through both
        // permission callbacks.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(1, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }       
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(2, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }       
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(3, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }       
            break;
        case 4:
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String nowPlayingText = buildNowPlayingText(item);
                        // buildNowPlayingText returns the formatted listening_to string, so the
                        // app name message is a fallback for a zero-length result.
                        if (nowPlayingText.length() == 0) {
                            // No track selected, show a generic message
                            String appName = AppInfo.getAppName(this, themeColor);
                            nowPlayingText = getString(R.string.listening_to, appName);
                        }
                        // Create data object
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isDownloadable() && 
                    !item.type.isLiveStream()) {
                    // 1. create a pending intent that plays the track once it is cached
                    int requestCode = RequestCodes.next();
                    int flags = 0;
                    Playlist list = playlist;
                    String title = item.title;
                    Intent audioServiceIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    if (list != null) {
                        audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", list.id);
                    }
                    audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio68132_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio68132_PlaylistManager.createLoadIntent(this, "Radio68132_playlist.json");
                    audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    // 2. create pending intent object
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, flags);
                    if (autoPlayIntent != null) {
                        // With the cache service bound the download is requested directly with the
                        // autoplay intent; otherwise the same request is sent as a DOWNLOAD start
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(item.uri, false, true, autoPlayIntent);
                        }
                        else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
                                AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheServiceIntent); 
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio68132");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Download without autoplay, through the bound service or a DOWNLOAD intent
                    // when none is bound.
                    if (audioCacheService == null) {
                        Intent cacheServiceIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
                            AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
                        cacheServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
                    }
                    else {
                        audioCacheService.downloadFile(item.uri);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it the request is dropped.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Deletion goes through the bound service or, when none is bound, through a
                    // DELETE start intent.
                    if (audioCacheService == null) {
                        Intent cacheServiceIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,  getApplicationContext(), 
                            AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
                        startService(cacheServiceIntent); 
                    }
                    else {
                        audioCacheService.deleteCacheFile(item.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the item as consumed, even when its checks stopped it from
        // acting.
        return true;
    }

    /**
     * Sets up the controls and the list, restores the saved state, and starts the first playlist
     * build or load; services and receivers are only attached in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68132_activity_title);
        // inflate the playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View playbackView = stub.inflate();
            if (playbackView == null) {
                stub.setVisibility(View.GONE);
            }
        }    
        // connect to playback buttons
        if (playButton == null) {
            playButton =   (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =   (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton =   (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        boolean showingTrackInfoSaved;
        // The keys read here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSaved;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch still pending at save time counts as showing, which affects the
            // load age chosen below.
            if (pendingItem != null) {
                showingTrackInfoSaved = true;
            }
            trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfoSaved = false;
        }
        Intent intent = getIntent();
        // Autoplay is taken from the intent only on a fresh launch, so a recreated activity does
        // not play again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load or expansion already running, as after recreation, is not started again; its
        // broadcast will deliver the list.
        if (!Radio68132_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68132_track_types, R.array.Radio68132_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Example: a fresh launch with no track info showing asks for a list no older than
                // 86400000 ms, one day; with track info showing or pending the age is 0.
                requestPlaylistLoad(!showingTrackInfo && !showingTrackInfoSaved ? 86400000L : 0L);
            }
            else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio68132/radio_playlist_20";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio68132_track_files,
                        R.array.Radio68132_track_titles, R.array.Radio68132_track_descriptions,
                        R.array.Radio68132_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68132_track_types, R.array.Radio68132_track_files);
            }
            if (Radio68132_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors for the theme's toolbar text color until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view, and both its OK button and cancelling clear
     * showingTrackInfo. Dialog 3 is a progress dialog whose cancellation stops the fetch and
     * discards the pending item, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
        case 2:
        {
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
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
                });
            return builder.create();
        }
        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        }
        return super.onCreateDialog(id);
    }
   
    /**
     * The refresh item is kept only when needsRefresh is set, and a spinner requested before the
     * menu existed starts now; the share item is shown as an action or removed.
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }  
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));        
    }

    /**
     * A running metadata task is cancelled so its result cannot reach a destroyed activity; the
     * service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item builds text from the service's current track when it has one (ignoring the
     * no_track title and appending a shareable uri), else from the list's current item, and falls
     * back to the app name. Refresh saves the list position first so refreshTrackList can restore
     * it after the expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // flag whether we consumed one of the items we want to handle 
        boolean handled = false;
        int menuId = item.getItemId();
        if (menuId == R.id.share) {
            handled = true;
            // build the string
            String nowPlayingText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);    
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item2.uri;
                }
            } 
            else if (playlist != null) {
                // get the selected position if one exists
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(playlistItem);
                }
            }
            if (nowPlayingText.length() == 0) {
                // No track selected, show a generic message
                String appName = AppInfo.getAppName(this, themeColor);
                nowPlayingText = getString(R.string.listening_to, appName);
            }
            // Create data object
            Intent dataIntent = new Intent(Intent.ACTION_SEND);
            dataIntent.setType("text/plain");
            dataIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(dataIntent);
        }
        else if (menuId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio68132");
            // Refresh is logged twice, once with the screen name and once without a label.
            Analytics.logEvent("Radio", "Refresh", null);
            return true;
        }
        else if (menuId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (menuId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (menuId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (menuId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (menuId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (menuId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (menuId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent); 
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on each pause so refreshTrackList and later launches can restore
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track fields, or for dialog 3 starts one metadata fetch: live
     * streams use StreamInfoTask unless the uri last failed, assets use AssetInfoTask on the asset
     * file, and other items use RemoteTrackInfoTask. A null pending item posts an error runnable
     * instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // track info
        if (id == 2) {
            updateTrackInfoViews();
        }
        // progress dialog while track info is fetched
        else if (id == 3) {                
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio68132_TrackInfoError(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            else {
                pendingItem = item;
                if (item.type.isLiveStream()) {
                    // only query stream metadata if the url did not fail last time
                    if (isNewBadHtml(item.uri)) { 
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio68132_StreamInfoListener(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    } 
                }
                else if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Radio68132_MetadataCallback(this, item));
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give the asset path
                        // "audio/a.mp3"; without a folder the uri is used as is.
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio68132_TrackInfoFallback(this, item));
                        }
                    }                        
                }
                else {
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio68132_MetadataCallback(this, item));
                    infoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1, 2 and 3 match the requests made by setAsRingtoneWithPermission, and a grant
     * finishes the assignment with the stored track index; an empty result array means the request
     * was cancelled. The pending values are cleared afterwards for every code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
        {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            } 
            break;
        }
        case 2:
        {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            } 
            break;
        }
        case 3:
        {
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            } 
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // clear the pendings
        pendingRequestCode = -1;  
        pendingRingtoneType = -1;  
    }
    
    /**
     * For an expandable list, an EXPANDED manager status starts a fresh expansion and SAVED
     * reloads the file with a one-day age limit; other statuses change nothing.
     */
    @Override 
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio68132_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist(); 
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is saved only while the track info dialog is open with its view;
     * otherwise the last stored scrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save track info view scrolled position (if any)
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        // save trackInfo field values
        outState.putString("TrackInfoTitle", trackTitleInfo);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // save refresh action state
        boolean spinning = refreshSpinning;
        outState.putBoolean("StartProgressWhenActionReady", spinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Attaches everything the screen needs while visible: the audio service is bound once with a
     * START intent, the cache service is bound unless already bound, and each receiver is
     * registered only when null, which onStop restores. The closing updateNowPlaying acts only if
     * a service is already bound; otherwise onServiceConnected refreshes the display.
     */
    @Override    
    public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, 
                this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register receiver for playstate broadcasts
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }    
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }    
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // refresh now-playing display info
        updateNowPlaying();
   }

    /**
     * Detaches everything attached in onStart, after saving an expandable playlist unless the
     * manager is already saving or expanding. Cancelling the cache sync first keeps it from
     * running against an unbound cache service.
     */
    @Override
    public void onStop() {
        super.onStop();
        // save the playlist for later
        if (playlistExpandable && !Radio68132_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        // drop stale views when backgrounded
        trackTitleView = null;
        // The progress loop ends here; the service connection in onStart starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        seekBar = null;
        // clear the refresh spinner
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the toolbar color is passed on,
     * with -1 meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbar) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbar);
    } 

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives the base class the layout for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
