/*
 * Shows a playlist of radio and audio items built from resource arrays, and drives playback and
 * caching through two bound services, AudioService and AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so the service references are usable only between those two calls. The
 * playlist is either built directly from the resource arrays, or, when it is expandable, loaded,
 * expanded and saved by the playlist manager service, whose broadcasts swap in the new playlist
 * and hand it to the audio service. Menu actions start service intents for playback, downloads,
 * track info dialogs and setting a track as a system sound after a chain of permission checks.
 * CacheSyncTask runs in the background to bring each cache entry's state in line with the files on
 * disk and with the track that is playing.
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's row click and row
 * context-menu listener. All three routes end in playTrack or in an intent sent to one of the
 * services.
 */
public class Radio80064 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Shared by every instance because it is static. isParentReachable asks it whether the parent
     * is reachable, using the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Inflated when dialog id 2 is created in onCreateDialog. updateTrackInfoView fills it, and
     * onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info dialog's scroll view. It is saved across recreation,
     * reapplied by a posted scrollTo in updateTrackInfoView, and reset to 0 by
     * stopTrackInfoRefresh before each new dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * These text fields are what the track info dialog shows. showTrackInfo, TrackMetadataCallback
     * and TrackInfoErrorTask write them, updateTrackInfoView reads them, and all of them go into
     * the saved-instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set by the "Track info" context action and read
     * by onPrepareDialog(3) to choose a fetcher. It is saved as a parcelable, so a recreated
     * activity still treats a fetch as pending. clearTrackInfo and a cancelled progress dialog set
     * it back to null.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The background task that is currently fetching track info. Cancelling the progress dialog or
     * destroying the activity cancels it, and clearTrackInfo drops the reference once a result
     * arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A stream URL that isNewBadHtml compares against. When a live stream's URI equals this value,
     * onPrepareDialog skips the network query and shows empty info. It is volatile, so a write
     * made on another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * Only then does onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. onCreate sets it to
     * false, and the service connection and refreshAdapter clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list of playlist rows. Its adapter is created lazily by refreshAdapter, so many callers
     * null-check getAdapter().
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. Every use is
     * null-checked because actions can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Both flags together stop onStart from binding twice while a connection is still pending.
     * onStop clears both of them after unbinding.
     */
    private boolean serviceBound;
    private ServiceConnection audioServiceConnection;
    /**
     * Created and registered in onStart and unregistered in onStop. A null value therefore means
     * the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects. Context actions call it directly when it is present,
     * and otherwise send an equivalent intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection;
    /**
     * Holds at most one running sync, because startCacheSync cancels the previous task before it
     * starts a new one. onStop cancels it too.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set before each bindService call so that onStart does not issue a second bind while one is
     * outstanding.
     */
    private boolean bindPending;
    /**
     * The refresh action item, or null when the menu has not been built yet or refresh was
     * removed. When it is null, startRefreshing only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh request made before refreshMenuItem existed. onCreateOptionsMenu acts on
     * it once the item exists. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is up. Both of the dialog's dismiss paths reset it,
     * and updateTrackInfoView does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle. It is saved and restored so the title line survives
     * recreation, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Cached lookup of the title view. playTrack and onStop set it to null so that
     * updateNowPlayingUi, which only sets the title when this is null, fetches the title again.
     */
    private TextView trackTitleView;
    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver and cleared in onStop. The
     * progress code therefore has a separate path for when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The playlist this screen shows. After a connect or a load it may become the same object the
     * audio service holds, so changes to its index or modes are visible on both sides.
     */
    private Playlist playlist;
    private int toolbarColor;
    private TrackInfoLoader trackInfoRequest;
    /**
     * Flipped on every blinker tick so that the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkVisible;
    /**
     * Stays -1 until onCreate replaces it with the app name resource id. AppInfo.getAppName uses
     * that id for the fallback share text.
     */
    int defaultArtRes = -1;
    /**
     * These two fields carry a set-as-sound request through the permission dialogs, and -1 in
     * either means no request is pending. The type values 1, 2 and 3 are the context-menu group
     * ids and are reused as permission request codes.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType;
    /**
     * These flags gate which context-menu entries are added and which selected actions are carried
     * out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * When false, the share item is removed from the options menu, and when true it is always
     * shown as an action.
     */
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    private int iconColor;
    private int secondaryColor;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Background callbacks use it to get back to the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Filled in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * The service connection or refreshAdapter uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Reused by showToast, so each new message replaces the text of the toast already on screen
     * instead of queueing another one.
     */
    private Toast toast;

    /**
     * Runs the runnable that toggles the time view's visibility. It is started on Paused and
     * stopped on Preparing, Playing and Stopped.
     */
    private BlinkController blinker;
    /**
     * Refreshes the position display and reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable updateProgressRunnable;

    /**
     * Sets the initial field values and builds the two service connections and the two runnables
     * before onCreate runs. onStart can therefore bind at once, and handlers can reference the
     * runnables without null checks.
     */
    public Radio80064()
    {
        super();

        toast = null;

        timeBlinkVisible = false;
        iconColor = -536870913;
        secondaryColor = -536870913;
        playerType = PlayerType.STREAM;
        shareEnabled = true;
        shareActionEnabled = true;

        serviceBound = false;
        bindPending = false;
        // On connect, the UI is refreshed and the blinker restarts if the service is paused on
        // this playlist. The playlists are then reconciled: an empty service gets this screen's
        // playlist, a service holding an equivalent playlist has its instance adopted here, and a
        // service holding a different playlist is left alone. Any pending auto-play request is
        // then carried out.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder carries a reference to the service, and get() yields the service
                // instance. The same pattern is used for the cache service.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                // This runs before the playlist reconciliation below, so the labels reflect
                // whatever the service is already doing.
                updateNowPlayingUi();
                if ((audioService != null) && isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }
                }

                // The guard is skipped when playlist is null, for example while the playlist
                // manager is still loading. In that case PlaylistManagerReceiver hands the
                // playlist over later.
                if ((playlist != null) && (audioService != null)) {
                    Playlist playlist = audioService.getPlaylist();
                    // When the service has no tracks, it takes this screen's playlist with
                    // auto-start off, so nothing plays until asked.
                    if ((playlist == null) || (playlist.size() == 0)) {
                        audioService.setPlaylist(Radio80064.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else if (Radio80064.this.playlist.isSameAs(playlist)) {
                        Radio80064.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // An explicit track from the launching intent wins over the generic pending
                    // request for track 0. Both requests are cleared afterwards so that a later
                    // reconnect does not play the track again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Only the flag is cleared. The audioService reference stays set until onDestroy.
            @Override
            public void onServiceDisconnected(ComponentName arg0)
            {
                serviceBound = false;
            }
        };
        cacheBound = false;
        // On connect, the cache service is told which cache file to use, asked to load this
        // screen's own cache file, and then reconciled with the playlist by startCacheSync.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // The shared cache file is set first, and the request to load this screen's file
                // comes after it.
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.requestLoad("Radio80064_cache.dat");
                // Starting the sync here means file states are checked as soon as cache data can
                // be reached.
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                trackInfoRequest = null;
            }
        };
        // Each tick applies the current flag and then inverts it, so successive ticks alternate
        // the time view between visible and invisible.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run()
            {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((timeBlinkVisible ? View.VISIBLE : View.INVISIBLE));
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
        // getPosition returns -1 when there is no position, and then "0:00" is shown. Both
        // branches do the same work except that the repost is scheduled on whichever view exists.
        // seekBar is preferred, and currentTimeView is the fallback.
        updateProgressRunnable = new Runnable() {
            @Override
            public void run()
            {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A real position is formatted by TimeFormatter for the label, and the
                        // seek bar receives the same raw value.
                        if (position != - 1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing means a paused or stopped service ends the
                        // loop without an explicit removeCallbacks.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(updateProgressRunnable, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != - 1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(updateProgressRunnable, 1000);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio80064_activity_title);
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
     * Negative positions, such as RecyclerView's no-position value of -1, are ignored so that
     * playTrack never receives them.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80064");
    }

    /**
     * Each entry uses its group id to encode the action and its item id to encode the row
     * position. onContextItemSelected decodes them with getGroupId and getItemId. When the
     * playlist is missing or the index is invalid, no entries are added at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone type. The other sound
            // types do not depend on telephony.
            if (ringtoneEnabled && hasCellularNetwork()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen that
     * requestWriteSettingsPermission opened. The permission is checked again here instead of
     * relying on resultCode, and the pending request either continues with the storage permission
     * step or is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                // Both pending fields must still be set, because a dialog cancel may already have
                // reset them to -1.
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        // Every request code is also passed on to the superclass, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id for the play, pause, stop, previous, next, shuffle and repeat
     * controls. A null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the service this playlist and starts at the playlist's current index.
            // When the playlist is null, the index extra is 0. Player type 3 is sent both as a
            // field and as an extra.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio80064.this, audioService.getClass());
                // The index comes from the playlist's cursor, which previous, next and playTrack
                // keep up to date.
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(intent);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80064");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio80064.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio80064.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, previous and next go through the service
            // so playback follows. Otherwise only the local cursor moves, and the list is redrawn
            // to show the new current row.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio80064.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio80064.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes. setShuffleMode also persists the choice and shows
            // the given toast text.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The mode cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF. The starting value is read
            // from the playlist, or OFF when there is none.
            Playlist.RepeatMode repeatMode = (playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (repeatMode) {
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
    }

    /**
     * The group id selects the action and the item id is the row position set in
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass. Every
     * handled group returns true, even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items without an id are not rows of this list, so the superclass handles them.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 share a flow. If the app may already write system settings, the flow
            // goes straight to the storage-permission step. Otherwise it first asks for the
            // write-settings permission, and the request resumes in onActivityResult.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // Notification Sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // Alarm Sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share builds plain text from the row's now-playing text. When the row cannot be
            // resolved, a toast explains why and no intent is started.
            case 4: // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String playingText = getNowPlayingText(audioItem);
                            // An empty text falls back to the listening_to string formatted with
                            // the app's name.
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultArtRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // This only records the item and shows progress dialog 3. The actual fetch starts in
            // onPrepareDialog(3), so the same path also resumes after recreation.
            case 6: // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Only for downloadable items that are not live streams. This builds a play intent
            // aimed at AudioService, carrying the track index, playlist id, manager prefix,
            // optional title and a nested PendingIntent that reloads the saved playlist file, and
            // wraps it in a PendingIntent. The cache service receives that PendingIntent to fire
            // once the download completes.
            case 11: // Download & Play
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load PendingIntents are not treated as one and the same.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String autoPlayTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio80064_PlaylistManager.getActionPrefix());
                        if ((autoPlayTitle != null) && !autoPlayTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", autoPlayTitle);
                        }

                        // The load PendingIntent lets the service restore this screen's playlist
                        // from its saved file when the download finishes.
                        Intent loadIntent = Radio80064_PlaylistManager.createLoadIntent(
                                this, "Radio80064_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // Flags 0 mean that an existing PendingIntent matching this request code
                        // and intent is returned as it is.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        // A null PendingIntent means the play request could not be prepared, and
                        // the user sees an error toast instead of a download.
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Without one, the same
                            // request goes as a DOWNLOAD intent to AudioCacheService, with
                            // autoplay set to true and the PendingIntent attached as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String activityName = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio80064");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Add to Cache downloads without autoplay, with the same guards against
            // non-downloadable items and live streams, through either the bound service or a
            // DOWNLOAD intent.
            case 12: // Add to Cache
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service. There is no intent fallback, so without the
            // service nothing is cancelled.
            case 13: // Cancel
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and Resume share one path, because playTrack lets the service decide whether to
            // start from the beginning or continue.
            case 14: // Play
            case 15: // Resume
                playTrack(itemId);
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80064");
                break;
            // Pause, Stop and Reset act on playback only when the service holds this playlist and
            // the chosen row is its current track, so acting on another row cannot interrupt the
            // track that is playing.
            case 16: // Pause
                if ((audioService != null) && (playlist != null)) {
                    boolean ok;
                    ok = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId));
                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                Radio80064.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if ((audioService != null) && (playlist != null)) {
                    boolean ok;
                    ok = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId));
                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                Radio80064.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // On the current track, Reset stops playback and zeroes the stored progress. On any
            // other row it only zeroes the progress, which requires the cache service. The list is
            // redrawn only when something changed.
            case 18: // Reset
                if ((audioService != null) && (playlist != null)) {
                    boolean ok;
                    boolean refreshAdapter = false;
                    ok = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId));
                    if (ok) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            // Delete uses the bound cache service when it is present, and otherwise sends a DELETE
            // intent carrying the item's URI.
            case 19: // Delete Cached File
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Builds the now-playing text, for example title "Song", artist "Band" and year "1999" give
     * "Song (Band, 1999)". A URL is appended after a space when the item has one. Without a title,
     * the raw URI is used instead. The result is always wrapped in the listening_to string, even
     * when the inner text is empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String playingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part appears only when at least one of artist, album and year
                // is present. It lists the non-empty ones in that order, separated by ", ".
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
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The URL is appended only when the item reports having one, and a space separates
                // it from the title.
                playingText += title;
                if (item.hasUrl()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                playingText += item.uri;
            }
        }
        // A null item reaches this line with an empty inner text and still gets the formatted
        // wrapper.
        return getString(R.string.listening_to, playingText);
    }

    /**
     * Lower-cases the category and appends "_event", which yields "radio_event".
     */
    private static String getEventName()
    {
        String activityCategory = "Radio";
        return activityCategory.toLowerCase() + "_event";
    }

    /**
     * Inflates the controls and list, restores saved state, reads a one-shot auto-play index from
     * the launching intent, and then obtains the playlist. The playlist comes from the playlist
     * manager when it is expandable, is built directly from the resource arrays otherwise, or,
     * when the manager is already busy, arrives through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first, because the receivers registered in onStart go through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio80064_activity_title);

        // The stub is swapped for the radio controls layout. setInflatedId(-1), which is
        // View.NO_ID, keeps the inflated root's own id instead of giving it a new one.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // Because the root keeps its layout id, later lookups such as
            // findViewById(R.id.music_controls) in onToolbarSwatchReady depend on that id.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // The list's size never changes with its content, and a vertical linear layout manager is
        // installed so that the scroll save and restore can use
        // findFirstCompletelyVisibleItemPosition and scrollToPosition.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The guard leaves any value other than -1 untouched.
        if (defaultArtRes == -1) {
            defaultArtRes = AppInfo.getAppNameResId(this);
        }

        // True when the saved state shows the track info dialog up or a fetch still pending. It
        // affects the max age used when loading the playlist below.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The bundle key "LastBad7Html" must match the key used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The extras are read only on a fresh launch, so a recreated activity does not replay the
        // auto-play request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always cleared here, so only an explicit AutoPlayTrack index triggers playback after
        // creation.
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded, with a max age of 0 when
        // track info was pending and 86,400,000 ms, one day, otherwise. A non-expandable playlist
        // is built synchronously from the resource arrays.
        if (!Radio80064_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio80064_track_types, R.array.Radio80064_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useStoredPlaylist = showingTrackInfo || trackInfoPending;
                // The load result comes back through PlaylistManagerReceiver. A
                // PLAYLIST_NOT_LOADED result triggers expandPlaylist.
                loadPlaylist(useStoredPlaylist ? 0L : 86400000L);
            } else {
                // The id "Radio80064/radio_playlist_31" also appears in expandPlaylist, so the
                // resource-built and the expanded playlist carry the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio80064/radio_playlist_31";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio80064_track_files,
                        R.array.Radio80064_track_titles,
                        R.array.Radio80064_track_descriptions,
                        R.array.Radio80064_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy, the flags are recomputed only on a fresh start, because a
            // restored bundle already holds them. The spinner is requested when the manager is
            // expanding, and the result arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio80064_track_types, R.array.Radio80064_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshing only sets a flag when the menu has not been built yet.
            if (Radio80064_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final Context context = this;
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same banner load runs again in onDelayedAdLoad.
        AdManager.loadBanner(context, layout);

        // Records the current rotation once at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to use the toolbar theme's text color until a swatch color
        // arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
     * fetched. Other ids go to the superclass. These are managed dialogs, so content is refreshed
     * in onPrepareDialog, and removeDialog(3) forces a fresh progress dialog next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            // The OK button and a cancel both clear showingTrackInfo, so a dismissed dialog is not
            // reopened after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog stops the fetch task and removes the dialog so it is
            // rebuilt next time. This happens only when a loader exists.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Removing the dialog inside the listener means a later showDialog(3) creates a
                // fresh instance and reruns onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
     * Inflates the options menu. The share item is either forced to show as an action or removed.
     * The refresh item is kept only when needRefreshAction is set, and a refresh requested before
     * the menu existed is started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // A second null check inside the first repeats the same action and sets the icon.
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
        // refreshMenuItem is captured here. Until then startRefreshing only records its request in
        // startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This calls a three-argument superclass overload with the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final Context context = this;
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(context, layout);
    }

    /**
     * Cancels any track info fetch so its callbacks cannot reach a destroyed activity, then drops
     * the item and the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * skipSuper marks items handled here. The shuffle items, and the repeat items when no playlist
     * exists, still pass to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean skipSuper = false;

        switch (item.getItemId()) {
            // This screen has no current-track navigation, so the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                skipSuper = true;
                break;
            // Refresh saves the scroll position first, because the expanded playlist replaces the
            // adapter's data and refreshAdapter restores that position.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                String activityCategory = "Radio";
                String eventName = activityCategory.toLowerCase() + "_event";
                String activityName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80064");
                Analytics.logEvent(activityCategory, "Refresh", null);
                skipSuper = true;
                break;
            // The repeat items apply only when a playlist exists, and no toast is shown because
            // the text argument is null.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    skipSuper = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    skipSuper = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    skipSuper = true;
                }
                break;
            // The shuffle items set skipSuper to false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                skipSuper = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                skipSuper = false;
                break;
            // Share prefers the service's now-playing text, ignoring the no_track placeholder,
            // plus the current item's URL. Without a service track it uses the local current item.
            // When both give nothing, the text falls back to the listening_to string with the app
            // name.
            case R.id.share:
                String shareText = "";
                // hasTrack rules out an idle service, so the shared text describes what is
                // actually loaded.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl())
                    {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // This fallback applies only when both sources produced an empty string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultArtRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                skipSuper = true;
                break;
            // Stop from the menu sends the stop action whenever the service is bound, whatever
            // playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio80064.this, audioService.getClass());
                    startService(stopIntent);
                }
                skipSuper = true;
                break;
        }
        return (skipSuper || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position on every pause, so a later refreshAdapter or recreation can scroll
     * back.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For id 2, the view is refilled from the saved fields. For id 3, the fetch is chosen: a live
     * stream queries the stream unless its URI equals lastBadHtml, an asset opens its file
     * descriptor, and anything else goes to the remote task. All results come back through
     * callbacks that close dialog 3 and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Running this on every prepare keeps a reused dialog in step with the current field
            // values.
            case 2:
                updateTrackInfoView();

                break;
            // Preparing id 3 is what starts the fetch, so re-showing the dialog after recreation
            // restarts it for the saved item.
            case 3:
                if (gettingTrackInfoItem != null)
                {
                    AudioItem current = gettingTrackInfoItem;
                    // Live streams have no file metadata. Instead their stream info is queried,
                    // with MediaLoadListener receiving the result.
                    if (current.type.isLiveStream()) {
                        // When the URI equals lastBadHtml, the query is skipped and empty info is
                        // shown. showTrackInfo then gives only the title and description.
                        if (!isNewBadHtml(current.uri)) {
                            showTrackInfo(current, TrackInfo.empty());
                        } else {
                            gettingTrackInfoItem = current;
                            MediaLoadListener listener = new MediaLoadListener(this, current);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(current.uri);
                        }
                    } else {
                        gettingTrackInfoItem = current;
                        TrackMetadataCallback listener = new TrackMetadataCallback(this, current);
                        // Asset tracks are read through an AssetFileDescriptor. A non-empty
                        // playlist folder is prefixed, so folder "music" and URI "a.mp3" open
                        // "music/a.mp3".
                        if (current.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoLoader = task;
                            try {
                                String url = current.uri;
                                String folder = null;

                                folder = (playlist != null ? playlist.folder : null);
                                if ((folder != null) && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(getAssets().openFd(url));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // When opening fails, the pending state is cleared and the error
                                // task is posted, so the user still gets a dialog with the basic
                                // title and description.
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorTask(this, current));
                                }
                            }
                        } else {
                            // Any other track's metadata is fetched from its URI by
                            // RemoteTrackInfoTask.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(current.uri);
                        }
                    }
                } else {
                    // With no item to fetch, a toast is posted and the failure is logged. The
                    // progress dialog is removed by UnableToGetInfoTask.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoTask(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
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
     * The request codes 1, 2 and 3 are the pending sound types passed as request codes by
     * setAsSoundWithPermission. Each maps to the matching RingtoneManager type when the first
     * permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later grant cannot replay an
        // old request.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the screen comes back into view with an expandable playlist, the manager's status
     * decides the next step. EXPANDED triggers another expansion, and SAVED reloads the saved file
     * with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Non-expandable playlists are built from resources in onCreate, so they need nothing
        // here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio80064_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being kept across a configuration change. onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info fields, flags and status text under keys that onCreate reads back. The
     * scroll offset is stored only when the dialog is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending, and onCreate treats its presence as a
        // pending track info request.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The current scroll offset is read from the live view here, because trackInfoScrollY is
        // only updated at save time.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewTmp = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewTmp != null) {
                trackInfoScrollY = scrollViewTmp.getScrollY();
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
     * Reads the player type, binds the audio service if it is neither bound nor pending, binds the
     * cache service, registers the three local receivers, and refreshes the now-playing display.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect when
        // the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null,
                    Radio80064.this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already bound. There is no pending flag
        // here.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver is created only when none is registered, and onStop unregisters it and sets
        // it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If the service was already bound, this refreshes the labels at once without waiting for
        // a connection callback.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist first, while the manager is idle. It then cancels the cache
     * sync, unbinds both services, unregisters the receivers, drops cached views, stops the
     * progress loop and collapses the refresh indicator.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // No save is started while the manager is already saving or expanding, so two requests do
        // not overlap.
        if (playlistExpandable && !Radio80064_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync reads service fields from a worker thread, so it is cancelled before the
        // services are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is cleared together with serviceBound so that the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the setters look them up again after a restart. Removing
        // the callbacks ends the per-second update loop.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(updateProgressRunnable);
        }
        seekBar = null;

        // Collapses the refresh action view and clears any deferred request.
        stopRefreshing();
    }

    /**
     * A status bar color of -1 means none was given. Otherwise it tints the controls bar, and the
     * toolbar background color is passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarBackgroundColor)
    {
        // The color is kept in toolbarColor so later code can reuse it.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarBackgroundColor);
    }

    /**
     * Empty on purpose, so leaving the screen through Home triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Callers pass only the
     * three types handled in the switch.
     */
    private String getSoundTypeName(int type)
    {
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
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A color of -1 takes the toolbar theme's text color as the icon color. Any other value is
     * used as given. The secondary color is then derived from the themed context, and the play,
     * pause and stop icons and the two text views are tinted.
     */
    private void applyToolbarColor(int color)
    {
        // When the theme attribute does not resolve, iconColor keeps its previous value, which is
        // the constructor's value on the first call.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                color = ThemeUtils.getTextColor(themedContext);
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        // secondaryColor defaults to iconColor and is replaced only when the theme attribute
        // resolves.
        secondaryColor = iconColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, iconColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved preference wins. Otherwise the mode comes from the local playlist, then from the
     * service, and SEQUENTIAL is the last default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;

        // The stored string is the enum name written by setShuffleMode, and valueOf turns it back
        // into a mode.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        shuffleMode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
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
     * Asks the playlist manager to load the saved JSON file, passing how old a saved file may be
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.action.LOAD", null, Radio80064.this, Radio80064_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80064_playlist.json");
        // onCreate passes 0 or 86,400,000 ms (24 × 60 × 60 × 1000, one day), and onRestart passes
        // one day.
        loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(loadIntent);
    }

    /**
     * The playlist is placed in the manager's static slot through setCurrentPlaylist before the
     * SAVE intent starts the service, and the file name matches the one used by loadPlaylist.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.action.SAVE", null, Radio80064.this, Radio80064_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80064_playlist.json");
        // The order matters: the slot is filled before startService.
        Radio80064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist carrying this screen's id, modes and owner class, and
     * sends the resource array ids so the manager can expand them. It asks for a save after
     * expanding and starts the refresh indicator. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio80064_PlaylistManager.class);
        // Repeat is OFF and shuffle comes from getShuffleMode, matching how
        // PlaylistManagerReceiver sets up a loaded playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio80064/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio80064_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80064_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80064_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80064_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80064_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80064_playlist.json");
        // Because the playlist is saved after expanding, a later onRestart with status SAVED can
        // simply reload the file.
        expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // stopRefreshing is called when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the new playlist, then scrolls
     * back to the saved row. A pending auto-play starts only when the service is stopped, or
     * paused on a different playlist, so a track already playing is not interrupted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) { return; }
        // The adapter receives this activity three times, as context, row click listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80064));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // This runs after the data is set, so the saved index refers to the new rows.
        restoreScrollPosition();

        // Both the playlist and the service are needed. Otherwise the request waits for the
        // service connection, which checks it as well.
        if ((playlist != null) && (audioService != null)) {
            // For example, with autoPlayTrack 3 and the service paused on this same playlist,
            // nothing plays, but the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
    }

    /**
     * Moves the playlist cursor first so the adapter highlights the row. The item is then looked
     * up through the adapter, the service receives this playlist, and the service is told to play
     * that index. Nothing happens when the adapter has no item at that index or the service is not
     * bound yet.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null) {
            // The cursor moves even if the item lookup below fails.
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio80064.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Clearing the cached view makes updateNowPlayingUi set the title again for the
                // new track.
                trackTitleView = null; // Cause title to be refetched
                // If the connection has dropped, the play intent is reused for a new bind, and the
                // connect callback refreshes the UI.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * The text is remembered in statusText before display, so it can be saved and compared even
     * while the view cannot be found.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the result is -1.
     * It also stores the playlist's playback state name and current index in this activity's
     * private preferences, and commit writes them synchronously.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) { index = 0; }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, defaulting to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Starts SetRingtoneService for a row only after a chain of checks. External storage must be
     * mounted, a playlist and a valid row must exist, the item must not be a live stream, and a
     * ringtone needs a phone-capable device. Each failure shows its own toast.
     */
    private void startSetSoundService(int menuItemId, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Named internetNeeded but true when the device reports no phone type.
                        boolean internetNeeded = !hasCellularNetwork();
                        // Notification and alarm sounds skip the telephony check, while a ringtone
                        // on a device without telephony gets a toast instead.
                        if (!internetNeeded || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a network. Otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasCellularNetwork()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is kept
     * in startProgressWhenReady for onCreateOptionsMenu to carry out.
     */
    private void startRefreshing()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request even when there is no menu item to collapse.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null and empty texts are ignored. Otherwise the single reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // The toast is created lazily with empty text and then updated through setText.
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * False for a null URL and for a URL equal to lastBadHtml, and true otherwise.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * From API level 23 (M), writing system settings needs the runtime check. Earlier versions
     * grant it at install, so the method returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Records the pending sound request and asks for confirmation. OK opens the system screen that
     * manages write-settings for this package with request code 50, which onActivityResult
     * handles. Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int menuItemId)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = menuItemId;

        String message;

        message = getString(R.string.write_settings_permission_request);

        // The same listener serves both buttons and tells them apart by the clicked button
        // constant.
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int clickType)
            {
                switch (clickType) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package name in the URI must match this app's package, or the
                        // settings screen will not open for it.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One click listener handles both the OK and Cancel buttons, and the cancel listener covers
     * back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // create() is followed by show(), so the dialog appears at once and nothing holds a
        // reference to it.
        AlertDialog dialog = dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Second step of setting a track as a sound. Without storage permission it either shows a
     * rationale dialog or requests directly, using the sound type as the request code, and
     * returns. onRequestPermissionsResult then continues. With permission already granted, the
     * service starts immediately and the pending request is cleared.
     */
    private void setAsSoundWithPermission(int type, int menuItemId)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = menuItemId;

        // When permission is missing, the pending fields must stay set, because
        // onRequestPermissionsResult reads pendingPermissionTrack later.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // With a rationale, the system request is made only after the user confirms. Without
            // one, it is made directly. In both cases the method returns early.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                    showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int clickType)
                    {
                        switch (clickType) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio80064.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Radio80064.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                return;
            }
        }
        // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
        // value does nothing.
        switch (pendingPermissionType) {
            case 1:
                startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because this path has finished.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Can be called from a fetch callback off the UI thread, so all dialog work is posted to the
     * handler. The pending fetch state is cleared at once. The posted work removes the progress
     * dialog, fills the fields and shows dialog 2.
     */
    void showTrackInfo(AudioItem item, TrackInfo info)
    {
        clearTrackInfo();
        if (handler != null) {
            final TrackInfo trackInfo = info;
            final AudioItem audioItem = item;
            // When the handler is null, nothing is shown and only the pending state has been
            // cleared.
            handler.post(new Runnable(){
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastText;
                    // The empty info object is compared by identity, so only the shared
                    // TrackInfo.empty() instance skips the stream section.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                        String crlf = System.getProperty("line.separator");
                        // For example, item title "Station" and song "Tune" give "Station", two
                        // line separators, then "Tune". With an empty song title only "Station" is
                        // used.
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                            ? audioItem.title + crlf + crlf + trackInfo.getSongTitle()
                            : audioItem.title;
                        // Builds the stream summary. The first line is online or offline from
                        // status, followed by lines for current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        shoutcastText = getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                            crlf +
                            getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners, trackInfo.uniqueListeners) +
                            crlf +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                            crlf +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                            crlf +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    stopTrackInfoRefresh();
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Copies each stored field into the dialog view. Sections for artist, album, year, stream
     * details and description are hidden with GONE, along with their heading and divider, when
     * their text is null or empty. An empty title shows the track_has_no_title string.
     */
    void updateTrackInfoView()
    {
        // Does nothing while the dialog is not flagged as showing. onPrepareDialog(2) calls it
        // again once the flag is set.
        if (!showingTrackInfo || (trackInfoView == null)) {
            return;
        }

        // Each lookup is null-checked, so the layout may omit any section.
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                titleView.setText(getString(R.string.track_has_no_title));
            } else {
                titleView.setText(trackInfoTitle);
            }
        }

        // The artist, album, year, stream and description sections follow the same pattern: a
        // heading, a line and a text view, shown together or hidden together.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(trackInfoArtist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
                albumView.setText(trackInfoAlbum);
                albumView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
                albumView.setVisibility(View.GONE);
            }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
                yearView.setText(trackInfoYear);
                yearView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
                yearView.setVisibility(View.GONE);
            }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
                shoutcastView.setText(trackInfoShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
                shoutcastView.setVisibility(View.GONE);
            }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
                descriptionView.setText(trackInfoDescription);
                descriptionView.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the text has been laid out. Otherwise the
                // content may not yet be tall enough for trackInfoScrollY to take effect.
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
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the loader and the pending item are dropped. The display fields are kept for the
     * dialog.
     */
    void clearTrackInfo()
    {
        trackInfoLoader = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Resets the saved scroll offset, so each newly fetched dialog opens at the top.
     */
    void stopTrackInfoRefresh()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Cancels any running sync and starts a new one. The activity reference is set before execute,
     * because doInBackground reads this screen's fields through it.
     */
    private void startCacheSync()
    {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Acts only when the service holds this playlist. It shows the title if the cached view was
     * cleared, shows the position or "0:00", restarts the one-second progress loop while playing,
     * and updates the play and pause buttons.
     */
    private void updateNowPlayingUi()
    {
        // A service playing some other playlist leaves this screen's labels unchanged.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view reference is null, which is why playTrack
                // and onStop clear it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1 ? TimeFormatter.format(position) : "0:00"));
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The pending runnable is removed before posting, so repeated calls keep a
                        // single loop instead of stacking several.
                        currentTimeView.removeCallbacks(updateProgressRunnable);
                        currentTimeView.postDelayed(updateProgressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is
     * equivalent to this one by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return  (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Play and pause are shown one at a time. Pause is visible only when playing is true and the
     * service holds this playlist. Play is visible in every other case. The views are looked up
     * lazily.
     */
    private void updatePlaybackButtons(boolean playing)
    {
        boolean currentlyPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily and kept, so onStop can remove the progress runnable from it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist so they stay in step, then
     * persists it under "PLAYLIST_MODE", which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)    {playlist.shuffleMode = shuffleMode;}
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) { servicePlaylist.shuffleMode = shuffleMode; }

        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Passes the mode to the service, sets it on the local playlist and persists its name under
     * "REPEAT_MODE". A toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Its onReceive has an empty body, so it ignores any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED swap in the manager's
     * playlist and push it to the service. NOT_LOADED triggers an expansion, SAVED is ignored, and
     * an ERROR with status ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String receivedAction = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(receivedAction)) {
                // wasPlaying is true when the service has no playlist or holds one equivalent to
                // the local one. It is computed before the local playlist is replaced.
                boolean wasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat OFF and the saved shuffle mode,
                // whatever modes the file contained.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio80064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the new playlist before
                    // the adapter sees it.
                    replaceLoadedPlaylistInService(playlist);
                    refreshAdapter();
                    // The loaded playlist is saved again right away.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) { blinker.start(); }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(receivedAction)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays,
                // and the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(receivedAction)) {
                // Same takeover as for LOADED, except that nothing is saved here, because the
                // expansion was already asked to save, and the refresh indicator is stopped
                // whatever the result.
                boolean wasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio80064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replaceLoadedPlaylistInService(playlist);
                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the indicator never stays expanded
                // after an expansion ends.
                stopRefreshing();
            } else if ("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(receivedAction)) {
                // do nothing
            } else if ("com.mivorio.dev396765.app375028.Radio80064.PlaylistManager.broadcast.ERROR"
                    .equals(receivedAction)) {
                // Only the ERROR_EXPANDING status has an effect.
                String statusExtra = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the newly loaded playlist to the service while keeping its place. When the
         * service's old playlist does not match and is not the same playlist, the service is left
         * untouched. Otherwise the current index is carried over and the playback state is copied
         * from the service before the playlist is set. A service with no playlist simply receives
         * the loaded one.
         */
        private void replaceLoadedPlaylistInService(Playlist loadedPlaylist)
        {
            if ((audioService != null) && (loadedPlaylist != null)) {
                // Called after the receiver has assigned playlist, so playlist and loadedPlaylist
                // are the same object here.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    // Playlist.prepare() is called before the playlists are compared.
                    Playlist.prepare();
                    // When matches holds, the index search is skipped and only the state is copied
                    // below.
                    if (!oldPlaylist.matches(playlist)) {
                        if (!oldPlaylist.isSameAs(loadedPlaylist)) {
                            return;
                        }
                        // The old index is trusted only when its item is the service's current
                        // item. Otherwise the index is looked up again in the loaded playlist,
                        // first by item and then by URI. With no current item the result is -1.
                        int oldTrackIndex = oldPlaylist.getCurrentIndex();
                        if ((oldTrackIndex == -1) ||
                                !AudioItem.areSame(
                                oldPlaylist.getItem(oldTrackIndex),
                                audioService.getCurrentItem())) {
                            // For example, when the old index is 4 but the service now plays the
                            // item at index 2 of the loaded playlist, indexOf returns 2.
                            AudioItem oldCurrentItem = audioService.getCurrentItem();
                            if (oldCurrentItem != null) {
                                oldTrackIndex = loadedPlaylist.indexOf(oldCurrentItem);
                                if (oldTrackIndex == -1) {
                                    oldTrackIndex = loadedPlaylist.indexOfUri(oldCurrentItem.uri);
                                }
                            } else {
                                oldTrackIndex = -1;
                            }
                        }
                        // An index of -1 or one out of range leaves the loaded playlist's cursor
                        // unchanged.
                        if (loadedPlaylist.isValidIndex(oldTrackIndex)) {
                            loadedPlaylist.setCurrentIndex(oldTrackIndex);
                        }
                    }
                    // The state is copied even when the index was not, so paused or playing stays
                    // visible in the list.
                    loadedPlaylist.playbackState = audioService.getState();
                }
                // Player type 3 is set each time the playlist is handed over.
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 3;
            }
        }


    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the UI. Every broadcast is ignored unless the
     * service holds this playlist, so a screen showing another playlist keeps its own labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The check runs before the action is examined, so it also filters position and error
            // broadcasts.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                // The state extra is the name of an AudioService.PlaybackState constant, turned
                // back into the constant with valueOf.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title and the pause button, stops the blinker with
                    // the time visible, and resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing restarts the position loop through updateNowPlayingUi and keeps the
                    // time steadily visible.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlaybackButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinker, so the frozen time
                    // flashes.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped is the only place that looks up the seek bar. It then zeroes
                    // progress and time, shows the play button and steadies the time view.
                    case Stopped:
                        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // do nothing
                        break;
                }
                // Every state change redraws the rows and starts a cache sync, so row states such
                // as PLAYING and PAUSED follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
                // startCacheSync cancels any sync still running, so rapid state changes leave only
                // the newest one.
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty text while the service is
                // stopped blanks the title, unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    // This keeps the title empty after a stop even if a late text update arrives.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the disk and with the service off the UI thread. Entries
     * flagged cached whose file is gone are unflagged, DOWNLOADED entries are flagged or reset,
     * queued items start downloading when allowed, and playing markers are moved to the item that
     * is actually current. The Boolean result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(), because doInBackground dereferences it without a null
         * check.
         */
        Radio80064 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws only if the task was not cancelled, something changed and the list still exists.
         * This runs on the UI thread.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            boolean needRefresh = ((Boolean) o).booleanValue();

            if (!isCancelled() && needRefresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        /**
         * Walks every playlist row and checks for cancellation before each one, so startCacheSync
         * and onStop can stop it early. It returns false when the playlist or the cache service is
         * missing.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            int count;
            AudioItem item;
            String url;
            CacheItem cacheItem;
            CacheItem.CacheState cacheItemState;
            boolean isCurrentItem;
            boolean sameItem;
            boolean fileExists;
            boolean needRefresh;
            boolean storageMounted;
            boolean isCellular;

            // Any state change below sets this to true, and the redraw in onPostExecute depends on
            // it.
            needRefresh = false;
            // With a bound audio service, the rows are also matched against the service's current
            // item. Without one, only the file checks of the second loop run.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                storageMounted = isExternalStorageMounted();
                isCellular = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // isCurrentItem means the service holds this playlist. The comparison item
                    // comes from the service only in that case, and AudioItem.empty() is used
                    // otherwise.
                    isCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentItem
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    // The count is read once, so rows added during the loop are not visited.
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;
                            sameItem = item.isSameAs(currentItem);
                            // Only URIs the cache service already knows are checked against the
                            // disk.
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached file counts as present only while storage is
                                    // mounted and the file exists; otherwise the item is unflagged.
                                    fileExists = (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry that is not flagged gets flagged if its
                                    // file is present and reset to NONE if it is not, and either
                                    // way the list must be redrawn.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName));
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                // The state is read from cacheItem after the updates above.
                                cacheItemState = cacheItem.state;
                                // Queued entries start downloading only when
                                // NetworkState.isDownloadAllowed() is true and the item is
                                // downloadable and not a live stream.
                                if (isCellular && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                        (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING marker on any row other than the
                                    // service's current item becomes STOPPED, so only one row
                                    // shows as playing.
                                    if (!isCurrentItem || !sameItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it as it is.
                            if (isCurrentItem && sameItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // continue skips the status update and the refresh flag for
                                    // this row.
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the service only file presence is checked. A cached entry whose file
                    // exists is skipped, and any other change or reset marks the list for a
                    // redraw.
                    count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Each continue skips the needRefresh assignment, so only rows
                                // that actually changed trigger a redraw.
                                if (cacheItem.cached) {
                                    fileExists = (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    continue;
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }
    }

    /**
     * Receives file metadata for an asset or remote track. It removes the progress dialog, clears
     * the pending fetch, stores title, artist, album, year and description with blanks when the
     * metadata is null, and shows dialog 2.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        final Radio80064 radio;
        final AudioItem item;

        TrackMetadataCallback(Radio80064 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Writes the activity's fields directly, so it depends on being called where UI calls are
         * allowed.
         */
        @Override
        public final void onMetadata(TrackMetadata meta) {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.trackInfoTitle = this.item.title;
            // A null metadata object blanks the three fields instead of keeping the previous
            // track's values.
            if (meta != null) {
                this.radio.trackInfoArtist = meta.artist;
                this.radio.trackInfoAlbum = meta.album;
                this.radio.trackInfoYear = meta.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            // showingTrackInfo is set after this call. The view is filled again when
            // onPrepareDialog(2) runs for the showDialog call below.
            this.radio.updateTrackInfoView();
            this.radio.showingTrackInfo = true;
            this.radio.stopTrackInfoRefresh();
            this.radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted when an asset's file descriptor cannot be opened. It shows dialog 2 with only the
     * item's title and description, after removing the progress dialog and clearing the pending
     * fetch.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Radio80064 radio;
        final AudioItem item;

        TrackInfoErrorTask(Radio80064 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * The scroll offset is reset before the fields are filled, so the error dialog opens at
         * the top.
         */
        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.stopTrackInfoRefresh();
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.updateTrackInfoView();
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when track info was asked for without an item. It removes the progress dialog and
     * shows a toast instead of the info dialog.
     */
    static final class UnableToGetInfoTask implements Runnable {
        final Radio80064 radio;

        UnableToGetInfoTask(Radio80064 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            // The duration value 1 equals Toast.LENGTH_LONG.
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
