/*
 * Runs a radio screen that lists a playlist of stations or tracks, plays them through a bound
 * AudioService and tracks downloaded copies through a bound AudioCacheService. Fixed lists are
 * built in onCreate from resource arrays, while expandable lists are requested from the
 * Radio80063_PlaylistManager service and arrive later through PlaylistManagerReceiver, which
 * installs them, reconciles them with the service's list and sets up the RecyclerView adapter.
 * Buttons, menus and list clicks become intents sent to the services, and the services report back
 * through local broadcasts that AudioServiceReceiver turns into title, time and button updates.
 * onStart binds both services and registers the receivers and onStop undoes all of it, so the
 * service references are only dependable between those two calls. Track info lookups and
 * ring-sound choices are multi-step flows kept in fields such as pendingItem and the
 * pendingPermission pair, passed through dialogs, background tasks and permission callbacks.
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

public class Radio80063 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * caller here, always passing the key "material".
     */
    private static MivorioActivity.ParentChecker sUtil = new MivorioActivity.ParentChecker();

    private static boolean sFirstLaunch = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only from onToolbarSwatchReady when a real swatch arrives, and used there as the
     * background of the inflated music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and both share
     * paths pass it back to AppInfo.getAppName to build the fallback "listening to" text when
     * nothing better is known.
     */
    int startupPosition = -1;
    /**
     * With pendingPermissionSound, holds a ring-sound request while permission dialogs or the
     * system settings screen are open. The type is 1, 2 or 3 (ringtone, notification, alarm,
     * matching the context menu group ids and the permission request codes) and the sound is the
     * playlist position; -1 in either means nothing is pending, and every path that finishes or
     * abandons a request resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionSound = -1;
    
    private PlayerType playerPreferenceMode = PlayerType.STREAM;

    private Playlist playlist;
    private MenuItem refreshMenuItem;

    /**
     * True when the resource arrays say the list must be expanded by the playlist manager service.
     * It decides whether onStop saves the list, whether onRestart reloads or re-expands it, and it
     * is carried through saved instance state so a recreated activity does not recompute it
     * mid-load.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Remembers that the refresh spinner was requested while no refresh menu item existed yet, so
     * onCreateOptionsMenu can start it once the menu is built; saved under the key
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists, since fixed lists have nothing to refresh.
     */
    private boolean needRefreshAction;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Root of the inflated track info dialog (dialog id 2); updateTrackInfoViews writes into it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text currently shown in the track info dialog. They are filled
     * by showTrackInfo and the two metadata callbacks, written to and read from saved instance
     * state, and turned into views by updateTrackInfoViews, so the dialog can be rebuilt after
     * recreation without repeating the lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress; non-null means dialog 3 should start or is
     * running a lookup for it. It is stored as a parcelable across recreation, and clearTrackInfo
     * or the dialog's cancel handler resets it to null.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Value recorded by TrackInfoLoadListener.onError for certain error codes; isNewBadHtml
     * compares a live stream's URI against it, and a match makes onPrepareDialog skip the network
     * lookup and show empty info. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and updateTrackInfoViews does nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * Created lazily and reused by showToast, so quickly repeated shuffle or repeat toggles
     * replace the visible message instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Replaced in applyToolbarColor, which onCreate always calls; toolbarAccentColor is derived
     * from it in the same method.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as a bind
     * is issued, so onStart does not bind a second time while the first bind is still pending;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected will act on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareInMenu = true;

    /**
     * Null until the cache connection reports in; the download and delete handlers fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private TrackInfoLoader trackInfoTaskHolder;

    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity, the
     * main thread. It is used to defer dialog work out of onPrepareDialog and to move lookup
     * results onto the UI thread.
     */
    private final android.os.Handler mainHandler = new Handler();

    /**
     * On connect, stores the service, refreshes the controls, restarts the paused-time blink when
     * the service is paused on this list, and then reconciles playlists. If the service has no
     * list, it receives ours; if it holds the same list, this activity adopts the service's
     * instance so both sides share one current index and state; otherwise the service keeps
     * playing its other list untouched. Any pending auto-play is started last, once both sides
     * agree on the list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read through the binder's serviceRef; the null checks on
            // audioService below cover the case where that yields null.
            Radio80063.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio80063.this.serviceBound = true;

            Radio80063.this.updatePlaybackUi();
            if (Radio80063.this.audioService != null && Radio80063.this.isPlaybackForThisList()) {
                if (Radio80063.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio80063.this.blinkHelper != null) {
                        Radio80063.this.blinkHelper.start();
                    }
                }
            }

            if (Radio80063.this.playlist != null && Radio80063.this.audioService != null) {
                Playlist servicePlaylist = Radio80063.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio80063.this.audioService.setPlaylist(Radio80063.this.playlist);
                    // The player type value 3 is the same one sent as the PLAYER_TYPE extra from
                    // onStart, and it is written every time the service is given this activity's
                    // list.
                    Radio80063.this.audioService.playerType = 3;
                    Radio80063.this.audioService.setAutoStart(false);
                } else if (Radio80063.this.playlist.isSameAs(servicePlaylist)) {
                    // Replacing the local list with the service's own object means index changes
                    // made by the service are seen by the adapter without copying; the adapter is
                    // pointed at the same object right after.
                    Radio80063.this.playlist = servicePlaylist;
                    Radio80063.this.audioService.playerType = 3;
                    Radio80063.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Radio80063.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent; it is reset to -1 once used, so a
                // later reconnect after onStop and onStart does not start the track again.
                if (Radio80063.this.autoPlayTrack >= 0) {
                    Radio80063.this.playTrack(Radio80063.this.autoPlayTrack);
                    Radio80063.this.autoPlayTrack = -1;
                    Radio80063.this.autoPlayPending = false;
                } else if (Radio80063.this.autoPlayPending) {
                    Radio80063.this.playTrack(0);
                    Radio80063.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio80063.this.serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at its shared cache file and asked to load this
     * activity's own cache file before the first sync runs, so the sync compares the playlist
     * against the loaded entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio80063.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio80063.this.cacheServiceBound = true;

            Radio80063.this.audioCacheService.setCurrentCache("audio_cache.dat");
            Radio80063.this.audioCacheService.requestLoad("Radio80063_cache.dat");
            Radio80063.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio80063.this.cacheServiceBound = false;
            Radio80063.this.trackInfoTaskHolder = null;
        }
    };
    /**
     * Each run flips the time text between visible and invisible: with trackTitleBlinkState false
     * it hides the text and sets the state true, and the next run shows it again. It is started
     * when playback is paused on this list and stopped on Preparing, Stopped and Playing, where
     * the receiver also forces the text visible so it is never left hidden.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Radio80063.this.timeCurrentView != null) {
                if (Radio80063.this.trackTitleBlinkState) {
                    Radio80063.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio80063.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio80063.this.trackTitleBlinkState = !Radio80063.this.trackTitleBlinkState;
            }
        }
    });
    private boolean trackTitleBlinkState = false;
    /**
     * Polls the service for the play position once per second and shows it. It reposts itself only
     * while the service reports playing, so the chain ends by itself after a pause or stop;
     * updatePlaybackUi restarts it and removes any queued copy first, so only one chain runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio80063.this.audioService != null) {
                if (Radio80063.this.seekBar != null) {
                    int position = Radio80063.this.audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the text
                    // shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        Radio80063.this.seekBar.setProgress(position);
                        Radio80063.this.setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        Radio80063.this.seekBar.setProgress(position);
                        Radio80063.this.setTimeCurrentText("0:00");
                    }

                    if (Radio80063.this.audioService.isPlaying()) {
                        Radio80063.this.seekBar.postDelayed(Radio80063.this.progressUpdater, 1000);
                    }
                } else {
                    int position = Radio80063.this.audioService.getPosition();
                    if (position != -1) {
                        Radio80063.this.setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        Radio80063.this.setTimeCurrentText("0:00");
                    }

                    if (Radio80063.this.audioService.isPlaying()) {
                        Radio80063.this.timeCurrentView.postDelayed(Radio80063.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return sUtil.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses when opening the system
     * write-settings screen. The result code is not used; instead the permission is checked again,
     * and if it is now granted the stored type and position resume through startSetSound,
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Both pending values must still be set, because a request abandoned through the
            // confirm dialog has already reset them to -1.
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionSound != -1) {
                    startSetSound(this.pendingPermissionType, this.pendingPermissionSound);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionSound = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the settingsType values that startSetSound passes to
        // requestPermissions, so each maps back to ringtone, notification or alarm. A denied or
        // empty grant result simply does nothing.
        switch (requestCode) {
            case 1: // Ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionSound, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared whatever the outcome, including codes handed to super, so a
        // denied request cannot be picked up later by onActivityResult.
        this.pendingPermissionType = -1;
        this.pendingPermissionSound = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // The keys written here are read back in onCreate under the same names, so any key change
        // has to be made in both places.
        if (this.pendingItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        saveInstanceState.putString("LastBad7Html", this.lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is only taken from the live dialog when it is showing and its view
        // exists; otherwise no offset is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        saveInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Saving the spinner flag lets a recreated activity restart the refresh spinner when its
        // new menu is built.
        saveInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here lets restoreListPosition bring the list back to the same
        // row after the next adapter setup.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are rechecked on return; the manager status decides between a full
        // re-expansion (EXPANDED) and reloading the saved file (SAVED). Any other status leaves
        // the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus expandStatus = Radio80063_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, a maximum age of one day for the saved
                // playlist file.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its current background; the
     * text color is passed on regardless, where -1 makes applyToolbarColor fall back to the
     * toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerPreferenceMode = PodcastPreferences.getPlayerType(this);
        // Binding is asynchronous, so bindRequested is set before bindService to keep a second
        // onStart from binding again before onServiceConnected runs. BIND_AUTO_CREATE creates the
        // service if it is not running, and the START action and player type extra travel with the
        // bind intent.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;

            Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection has been reported yet.
        if (!this.cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // The three receivers are created and registered only when null; onStop unregisters them
        // and sets them back to null, so each start registers exactly one of each. The actions in
        // each filter match the branches in the matching receiver's onReceive.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Usually a no-op on a first start, since the service connection arrives later; after a
        // restart with the service still set it brings the title, time and buttons up to date at
        // once.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved to its JSON file on every stop unless the manager reports a save
        // already in progress.
        if (this.playlistExpandable) {
            if (!Radio80063_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        // The sync task reads the service fields, which are unbound just below, so it is cancelled
        // first.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // updatePlaybackUi writes the title only while trackTitleView is null, so dropping the
        // reference here makes the next updatePlaybackUi refresh the title from the service.
        this.trackTitleView = null;
        // Removing the queued poller ends the once-per-second chain while the activity is stopped.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup with interruption and drops the service reference, so no
        // lookup result arrives for a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers, which is why it
        // is obtained first here.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio80063_activity_title);

        // Setup music controls.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        // The controls stub is replaced by the radio_controls layout; with the inflated id set to
        // NO_ID the inflated root keeps the id given in that layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up once and may be missing from the layout, in which case it
        // simply gets no listener.
        if (this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);


        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is resolved only once per instance.
        if (this.startupPosition == -1) {
            this.startupPosition = AppInfo.getAppNameResId(this);
        }

        // Restores everything onSaveInstanceState wrote, including the track info text, so dialog
        // 2 can be refilled without a new lookup.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes both statusText and the title view, so the restored status
            // appears at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The auto-play index is read only on a fresh start; after recreation savedInstanceState
        // is non-null, so a rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is already loading (for example after recreation during a load), no new
        // request is sent; its broadcast will still reach PlaylistManagerReceiver. Otherwise
        // expandable lists are loaded from the saved file, with a maximum age of 0 while track
        // info is showing or pending and one day otherwise, and the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist.
        if (!Radio80063_PlaylistManager.isLoading(this)) {
            Playlist.PlaylistExpander expander;

            // Determine whether the playlist is expandable or not.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio80063_track_types, R.array.Radio80063_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Attempt to load the playlist from cached file.
                loadPlaylist((this.showingTrackInfo || this.pendingItem != null) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Construct playlist from track definitions.
                expander = new Playlist.PlaylistExpander(this);
                // The list is built at once from four parallel resource arrays, using the same id
                // that expandPlaylist gives the manager; since no broadcast follows, setupAdapter
                // is called directly.
                expander.id = "Radio80063/radio_playlist_30";
                expander = expander.fromResources(this, R.array.Radio80063_track_files, R.array.Radio80063_track_titles, R.array.Radio80063_track_descriptions, R.array.Radio80063_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                setupAdapter();
            }
        } else {
            // During a running load the expandable flag is recomputed only on a fresh start; after
            // recreation the restored value is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio80063_track_types, R.array.Radio80063_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If the manager is mid-expansion the spinner is shown; without a menu yet,
            // startRefreshAnimation only records progressActive.
            if (Radio80063_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a real
        // color.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the options menu: share is forced to show as an action when enabled and removed
     * otherwise, and the refresh item is kept only when needRefreshAction is set. A spinner
     * requested before the menu existed is started here, now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareInMenu) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items report handled only when a playlist exists, so with no playlist super also sees
     * them; the shuffle items leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding so the rebuilt adapter scrolls back to
            // the same row; the refresh is logged twice, once with the activity label and once
            // with none.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();

                Radio80063.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80063");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;

            // The share text prefers what the service is playing, adding the item's URI when it
            // has one, then this list's current item, then a generic "listening to" text with the
            // app name. For example, a now-playing text of "Song A" and an item URI U give the
            // listening_to text for "Song A" followed by a space and U.
            case R.id.share:
                String stationName = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so a share never claims the user is
                    // listening to that placeholder.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        stationName = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (stationName.length() > 0) {
                            stationName += " ";
                        }
                        stationName += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    stationName = this.buildNowPlayingText(currentItem);
                }

                if (stationName.length() == 0) {
                    stationName = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.startupPosition));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stationName);
                this.startActivity(shareIntent);
                handled = true;
                break;

            // Stop is sent as a service intent so the service handles it through the same path as
            // its other controls.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The shuffle mode preference is stored as an enum name by applyShuffleMode and turned back
     * with valueOf, which throws for a name that is not a ShuffleMode constant. Without a stored
     * value the local list's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio80063_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Play hands this list to the service and starts it at the list's current index, or 0 without
     * a list. Pause and stop are sent whatever list the service is playing. Previous and next go
     * to the service only when it plays this list; otherwise they just move the local current
     * index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        Intent serviceIntent;
        RecyclerView.Adapter playlistAdapter;
        final int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // This will cause the selected playlist to be used by the audio service (if it is a different list).
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                this.startService(serviceIntent);

                Radio80063.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80063");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (this.isPlaybackForThisList()) {
                serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                playlistAdapter = this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlaybackForThisList()) {
                serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                playlistAdapter = this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = this.getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position, which is
     * how onContextItemSelected recovers the row. Nothing is added for an invalid position, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, so -1 marks an item this activity did not create. The group
     * id picks the action; groups 11 to 19 are acted on here as well as the ones added by
     * onCreateItemContextMenu, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // The item is stored first because showDialog(3) leads to onPrepareDialog, which reads
            // pendingItem to start the lookup.
            case 6: // Track info.
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // The sound cases share one chain: WRITE_SETTINGS is checked first (through the
            // settings screen when missing), then storage permission inside startSetSound, and the
            // type number 1, 2 or 3 travels through the pending fields and request codes until
            // setAsSound runs.
            case 1: // Ringtone.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification.
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm.
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share.
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String stationName = buildNowPlayingText(audioItem);

                            if (stationName.length() == 0) {
                                stationName = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.startupPosition));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, stationName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Cancelling needs a bound cache service; unlike delete and download there is no
            // intent fallback.
            case 13: // Cancel download.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Deletion goes directly to the bound cache service, or otherwise starts it with a
            // DELETE intent carrying the item's URI.
            case 19: // Delete cached file.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCacheFile(selectedItem.uri);
                        } else {
                            Intent startAutoDownloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            startAutoDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                            this.startService(startAutoDownloadIntent);
                        }
                    }
                }
                break;

            case 12: // Download.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // Live streams and items not marked downloadable are never queued for
                        // download.
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent startAutoDownloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startAutoDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                startAutoDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                this.startService(startAutoDownloadIntent);
                            }
                        }
                    }
                }
                break;
            // Builds a PLAY intent for AudioService carrying the position, player type, playlist
            // id, manager prefix, title and a PendingIntent that reloads this playlist's JSON
            // file, wraps it in a service PendingIntent, and hands that to the cache service to
            // fire when the download completes. The intent goes directly to a bound cache service
            // or, when unbound, is attached to a DOWNLOAD intent with AUTOPLAY true.
            case 11: // Download and play.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code is taken before the load intent takes its own,
                            // so the two PendingIntents have different codes and do not replace
                            // each other.
                            int downloadRequestCode = RequestCodes.next();
                            Playlist selectedPlaylist = this.playlist;
                            String trackTitle = selectedItem.title;
                            Intent startAutoDownloadAudioIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                            startAutoDownloadAudioIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                            startAutoDownloadAudioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (selectedPlaylist != null)
                                startAutoDownloadAudioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", selectedPlaylist.id);
                            startAutoDownloadAudioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio80063_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                startAutoDownloadAudioIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", trackTitle);
                            Intent loadTracksIntent = Radio80063_PlaylistManager.createLoadIntent(this, "Radio80063_playlist.json");
                            startAutoDownloadAudioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadTracksIntent, 0));
                            PendingIntent downloadCompletedIntent = PendingIntent.getService(this, downloadRequestCode, startAutoDownloadAudioIntent, 0);
                            if (downloadCompletedIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.requestDownload(selectedItem.uri, false, true, downloadCompletedIntent);
                                } else {
                                    Intent startAutoDownloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startAutoDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                    startAutoDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    startAutoDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", downloadCompletedIntent);
                                    this.startService(startAutoDownloadIntent);
                                }

                                Radio80063.getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio80063");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // When the row is the track currently playing from this list, playback is stopped
            // before its stored progress is reset to 0; for any other row only the progress is
            // reset, which needs the cache service. The rows are redrawn only if something
            // changed.
            case 18: // Reset position.
                if (this.audioService != null && this.playlist != null) {
                    boolean needRefresh = false;
                    boolean needStopPlayer = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (needStopPlayer) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Pause and stop act only when the row is the current item of the list the service is
            // playing; for any other row they do nothing.
            case 16: // Pause.
                if (this.audioService != null && this.playlist != null) {
                    boolean isListedPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (isListedPlaylist && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                break;

            case 17: // Stop.
                if (this.audioService != null && this.playlist != null) {
                    boolean isListedPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (isListedPlaylist && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                break;

            // Groups 14 and 15 both play the row, the same way a plain row click does.
            case 14: // Play.
            case 15:
                this.playTrack(position);

                Radio80063.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80063");
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);

            Radio80063.getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio80063");
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView for later filling; its
     * OK and cancel handlers clear showingTrackInfo so it is not restored after recreation. Dialog
     * 3 is an indeterminate progress dialog whose cancel handler stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Radio80063.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio80063.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the cached dialog, so the next showDialog(3)
                        // creates it again and onPrepareDialog starts a new lookup; without it a
                        // reused dialog would not run onCreateDialog again.
                        if (Radio80063.this.trackInfoTask != null) {
                            Radio80063.this.trackInfoTask.cancel(true);
                            Radio80063.this.trackInfoTask = null;
                            Radio80063.this.pendingItem = null;

                            Radio80063.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. For dialog 2 it fills the views from the trackInfo fields.
     * For dialog 3 it starts the lookup for pendingItem: live streams use StreamInfoTask, assets
     * read their file descriptor through AssetInfoTask, and other items use RemoteTrackInfoTask,
     * each reporting back through a listener that later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info.
                this.updateTrackInfoViews();
                break;
            case 3: // Getting track info.
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml is not fetched again; it goes
                        // straight to the info dialog with empty info.
                        if (this.isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadListener(this, item));
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // showTrackInfo posts its work to mainHandler, so dialog 3 is not
                            // removed while it is still being prepared.
                            this.showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoMetadataCallback loader = new TrackInfoMetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loader);
                            this.trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Assets inside a playlist folder are opened as folder/path; for a
                                // folder "songs" and a URI "a.mp3" the path opened is
                                // "songs/a.mp3". An empty or null folder leaves the URI as is.
                                if (folder != null && !"".equals(folder)) {
                                    path = String.format("%s/%s", folder, path);
                                }
                                task.execute(this.getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                // The fallback is posted rather than run directly, because this
                                // runs inside onPrepareDialog for that same dialog.
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(loader);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so a posted runnable removes
                    // dialog 3 and shows a failure toast.
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new TrackInfoFailureRunnable(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the banner into the same container onCreate used once the delayed ad load is
     * signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets the mode on this list and on whatever list the service holds, which may be a different
     * list, then persists the enum name with commit, which writes synchronously. Menu items pass a
     * null message, so only the indicator button shows a toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }
    /**
     * The service receives the mode through its setter and this list through its field; the enum
     * name is persisted under "REPEAT_MODE". Note that PlaylistManagerReceiver resets a newly
     * delivered list's repeat mode to OFF.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * If the refresh item exists, its action view is expanded and progressActive becomes false; if
     * not, progressActive becomes true so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean needReset = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            needReset = false;
        }
        this.progressActive = needReset;
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request, so a
     * later menu build will not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * A null URL is never treated as new, so a live stream without a URI also skips the lookup and
     * shows empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * All shuffle and repeat preferences live in this one private preferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The same click listener is used for OK and Cancel, so callers tell the buttons apart by the
     * which argument; cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing, a rationale dialog
     * or a direct permission request follows, using settingsType as the request code so
     * onRequestPermissionsResult can map it back. If it is already granted, the sound is set at
     * once and the pending pair cleared.
     */
    private void startSetSound(int settingsType, final int position) {
        this.pendingPermissionType = settingsType;
        this.pendingPermissionSound = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType is read from the field because this
                                    // listener is a separate object; it still equals settingsType
                                    // unless the dialog was dismissed another way.
                                    ActivityCompat.requestPermissions(Radio80063.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio80063.this.pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Radio80063.this.pendingPermissionType = -1;
                                    Radio80063.this.pendingPermissionSound = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Radio80063.this.pendingPermissionType = -1;
                            Radio80063.this.pendingPermissionSound = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, settingsType);
            }
        } else {
            switch (settingsType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionSound = -1;
        }
    }

    /**
     * With -1 the color comes from the toolbar_theme attribute's text color; a theme id of 0 means
     * the attribute did not resolve and the previous color is kept. The accent color is then
     * derived from the theme's secondary color, and the play, pause and stop icons are tinted with
     * SRC_IN while the title and time texts take the same color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app375028.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.toolbarColor = color;
        }
        this.toolbarAccentColor = this.toolbarColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app375028.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarColor);
        }

        ImageView playView;
        playView = (ImageView)this.findViewById(com.mivorio.dev396765.app375028.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView)this.findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)this.findViewById(com.mivorio.dev396765.app375028.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        textView = (TextView)this.findViewById(com.mivorio.dev396765.app375028.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }

        playView = (ImageView)this.findViewById(R.id.stop);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so no runtime
     * check is needed and the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; if no TelephonyManager is available the device
     * is assumed to have it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Stores the request and asks for confirmation; OK opens the system write-settings screen for
     * this package with request code 50, whose return is handled in onActivityResult. Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int settingsType, final int position) {
        this.pendingPermissionType = settingsType;
        this.pendingPermissionSound = position;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                            Radio80063.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio80063.this.pendingPermissionType = -1;
                            Radio80063.this.pendingPermissionSound = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Radio80063.this.pendingPermissionType = -1;
                    Radio80063.this.pendingPermissionSound = -1;
                }
            });
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony when a ringtone is wanted, with a toast for each failure. Only then
     * SetRingtoneService is started with the item, the playlist folder and the ringtone type; its
     * answer comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    // getSoundTypeName throws for types other than the three RingtoneManager
                    // types, but only those three reach this method.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent startSetRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        startSetRingtoneServiceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                        startSetRingtoneServiceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        startSetRingtoneServiceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(startSetRingtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The time view is looked up lazily, and missing views are tolerated.
     */
    private void setTimeCurrentText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is kept alongside the view so onSaveInstanceState can save it and the receivers
     * can compare against it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Moves this list's current index first, then reads the item through the adapter; nothing is
     * sent if the adapter, the item or the service is missing. The service gets this list and a
     * PLAY intent with the index.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Dropping the cached title view makes updatePlaybackUi write the new now-playing
                // title.
                this.trackTitleView = null;
                // When the service object is still set but the bound flag has been cleared, the
                // play intent is reused to bind again; otherwise the controls are refreshed right
                // away.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * With a title, appends any artist, album and year in parentheses; for title "Song", artist
     * "A", no album and year "1999" the text is "Song (A, 1999)". An item URL is then appended
     * after a space. Without a title only the URI is used. The result always goes through the
     * listening_to format, even when item is null and the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title == null || !(item.title.length() > 0)) {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            } else {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                result = text;
                if (item.hasUrl()) {
                    if ((result.length() > 0)) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, result);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager is given a skeleton playlist carrying the id, modes and owner class through its
     * static setCurrentPlaylist before the EXPAND intent is started, together with the four
     * resource array ids and the JSON filename. SAVE_AFTER_EXPANDING asks the manager to write the
     * file itself, and the result comes back as PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio80063_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio80063/radio_playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = Radio80063.this.getClass().getName();
        Radio80063_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80063_track_files);
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80063_track_titles);
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80063_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80063_track_types);
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80063_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps in the current list, then restores the
     * saved scroll row. A pending auto-play runs only when the service is stopped, or paused on a
     * different list, so playback already running is not interrupted.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as the row click listener and as the
            // context menu listener.
            PlaylistAdapter audioAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80063);
            recyclerView.setAdapter(audioAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            // With autoPlayTrack set, it is consumed even when playback is not started. For
            // example, with the service paused on this same list, isListedPlaylist is true,
            // nothing plays, and the index is still reset to -1.
            if (this.autoPlayTrack >= 0) {
                boolean isListedPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isListedPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isListedPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isListedPlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * getPreferences uses a file private to this activity class, separate from the shuffle and
     * repeat file; the default row is 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible, or an empty list) stored as
     * 0, plus the list's playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a list exist and the service holds the same list; most
     * playback UI updates and broadcasts are filtered through this.
     */
    private boolean isPlaybackForThisList() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is rewritten only while
     * trackTitleView is null. The time shows the service position or "0:00", and while playing the
     * poller is restarted after removing any queued copy, so only one once-per-second chain runs.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlaybackForThisList()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    this.setTimeCurrentText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                this.setTimeCurrentText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Carries the service's current track and state into a newly delivered list and then hands the
     * list to the service. If the service list differs from the old local list and is not the same
     * as the new one, it returns without handing anything over. Otherwise the current index is
     * kept if it still points at the service's current item, or searched for in the new list by
     * item and then by URI; for example, an item that moved from index 4 to 2 is found at 2 and
     * set current there.
     */
    private void applyServicePlaylistState(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If lists do not already match, try to apply service list state to new list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // An index of -1, or one pointing at a different item than the service is
                    // playing, is treated as invalid and triggers the search below.
                    int currentServiceIndex = servicePlaylist.getCurrentIndex();
                    // Check for service current index valid in listed list.
                    if (currentServiceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentServiceIndex), this.audioService.getCurrentItem())) {
                        // Service current index is not valid in listed list.
                        // Therefore, try to find it in listed list.
                        AudioItem currentServiceItem = this.audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentServiceIndex = newPlaylist.indexOf(currentServiceItem);
                            if (currentServiceIndex == -1) {
                                currentServiceIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            currentServiceIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) is left unset instead of moving the
                    // current index.
                    if (newPlaylist.isValidIndex(currentServiceIndex)) {
                        newPlaylist.setCurrentIndex(currentServiceIndex);
                    }
                }
                // The service's playback state is copied whenever it holds a list, including when
                // the lists already matched.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Called by TrackInfoLoadListener with stream info. The pending lookup is cleared at once, and
     * the dialog work is posted to the main thread, where dialog 3 is removed, the fields are
     * filled and dialog 2 is shown; its onPrepareDialog then fills the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.clearTrackInfo();
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio80063.this.removeDialog(3);

                    String name = "";
                    String numbers = "";
                    // The check against TrackInfo.empty() is a reference comparison; when it
                    // fails, or info is null, only the item's title is shown.
                    if (info != null && info != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        name = info.getSongTitle();
                        if (name.length() > 0) {
                            name = item.title + separator + separator + name;
                        } else {
                            name = item.title;
                        }
                        // Builds the stats text one line per value: online or offline from status
                        // (non-zero means online), current and unique listeners, peak, maximum and
                        // bitrate.
                        numbers = Radio80063.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                Radio80063.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                Radio80063.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                Radio80063.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                Radio80063.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        name = item.title;
                    }
                    Radio80063.this.trackInfoTitle = name;
                    Radio80063.this.trackInfoShoutcast = numbers;
                    // Artist, album and year are blanked because stream info does not supply them,
                    // which hides those sections.
                    Radio80063.this.trackInfoArtist = "";
                    Radio80063.this.trackInfoAlbum = "";
                    Radio80063.this.trackInfoYear = "";
                    Radio80063.this.trackInfoDescription = item.description;
                    // The scroll offset is reset before showDialog(2), so a new info dialog opens
                    // at the top.
                    Radio80063.this.prepareTrackInfoDialog();
                    Radio80063.this.showingTrackInfo = true;
                    Radio80063.this.showDialog(2);

                    Analytics.logEvent("Radio", "Show Track Info", Radio80063.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the track info dialog views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Runs only while the dialog is meant to be showing and its view exists. Each section's
        // heading, divider and text are shown together when the field is non-empty and all hidden
        // otherwise; the title alone falls back to the track_has_no_title text.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView textTitle;

            textTitle = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textTitle != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    textTitle.setText(this.trackInfoTitle);
                } else {
                    textTitle.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading;
            View artistLine;
            TextView artistView;
            artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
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

            View albumHeading;
            View albumLine;
            TextView albumText;
            albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            albumLine = this.trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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

            View yearHeading;
            View yearLine;
            TextView yearText;
            yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            yearLine = this.trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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

            View shoutcastHeading;
            View shoutcastLine;
            TextView shoutcastText;
            shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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

            View descriptionHeading;
            View descriptionLine;
            TextView descriptionText;
            descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied through the scroll view's message
                        // queue instead of immediately, so it runs after this method has set the
                        // text; it is only restored when there is a description.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio80063.this.trackInfoScrollY);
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
    void clearTrackInfo() {
        // The task is released but not cancelled, because callers reach here after the lookup has
        // already delivered its result.
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * onSaveInstanceState overwrites this value from the live dialog, so a reset here only affects
     * newly opened dialogs.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Null or empty messages are ignored; otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play and pause are shown one at a time, with pause shown only when the service is
        // playing this list; the Preparing broadcast passes true so pause shows while the stream
        // buffers.
        boolean playbackState = isPlaying && this.isPlaybackForThisList();

            if (this.playButton == null)
                this.playButton = (ImageButton)this.findViewById(R.id.play);
            if (this.playButton != null) {
                if (playbackState)
                    this.playButton.setVisibility(View.GONE);
                else
                    this.playButton.setVisibility(View.VISIBLE);
            }

            if (this.pauseButton == null)
                this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
            if (this.pauseButton != null) {
                if (playbackState)
                    this.pauseButton.setVisibility(View.VISIBLE);
                else
                    this.pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * The manager service reads the file and max age and reports back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.LOAD", null, this, Radio80063_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80063_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.action.SAVE", null, this, Radio80063_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80063_playlist.json");
        // The list to save is handed over through the manager's static slot before the SAVE intent
        // is started.
        Radio80063_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Each call cancels the previous sync and starts a new one, giving it the activity through the
     * host field; it is called when the cache service connects and after each playback state
     * change.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null)
            this.cacheSyncTask.cancel(true);
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.host = this;
        this.cacheSyncTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs lists delivered by the manager. LOADED and EXPANDED both adopt the manager's list
     * with repeat OFF and the stored shuffle mode, reconcile it with the service and rebuild the
     * adapter; only LOADED saves the list back, since expansion is asked to save by itself.
     * NOT_LOADED requests an expansion, SAVED is ignored, and ERROR only stops the spinner for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when a service exists and either
                // holds no list or holds the same list as this activity, in which case the new
                // list is handed to the service below.
                boolean alreadyExpanded = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio80063.this.getPlaylistMode();
                Playlist newPlaylist = Radio80063_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio80063.this.playlist = newPlaylist;
                    Radio80063.this.playlist.repeatMode = repeatMode;
                    Radio80063.this.playlist.shuffleMode = shuffleMode;

                    Radio80063.this.applyServicePlaylistState(Radio80063.this.playlist);
                    Radio80063.this.setupAdapter();
                    // Writing the loaded list back keeps the saved file in step with the modes
                    // just applied.
                    Radio80063.this.savePlaylist();
                    if (alreadyExpanded) {
                        audioService.setPlaylist(Radio80063.this.playlist);
                        audioService.playerType = 3;
                    }

                    Radio80063.this.updatePlaybackUi();
                    if (audioService != null && Radio80063.this.isPlaybackForThisList()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Radio80063.this.blinkHelper != null) {
                                Radio80063.this.blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist is loaded. Request playlist expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyExpanded = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio80063.this.getPlaylistMode();
                Playlist newPlaylist = Radio80063_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio80063.this.playlist = newPlaylist;
                    Radio80063.this.playlist.repeatMode = repeatMode;
                    Radio80063.this.playlist.shuffleMode = shuffleMode;

                    Radio80063.this.applyServicePlaylistState(Radio80063.this.playlist);
                    Radio80063.this.setupAdapter();
                    if (alreadyExpanded) {
                        audioService.setPlaylist(Radio80063.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops on every expansion result, even when the manager delivered no
                // list.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app375028.Radio80063.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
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
     * Turns AudioService broadcasts into UI updates, ignoring them all while the service plays
     * some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            int position;
            String message;

            if (!Radio80063.this.isPlaybackForThisList())
                return;

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                // The state extra is turned into the enum with valueOf, which throws for a name
                // that is not a PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible, and resets the progress to 0.
                    case Preparing:
                        if (Radio80063.this.audioService != null) {
                            Radio80063.this.setTrackTitle(Radio80063.this.audioService.getNowPlayingText());
                        }
                        Radio80063.this.updatePlayPauseButtons(true);
                        if (Radio80063.this.blinkHelper != null && Radio80063.this.timeCurrentView != null) {
                            Radio80063.this.blinkHelper.stop();
                            Radio80063.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio80063.this.seekBar != null) {
                            Radio80063.this.seekBar.setProgress(0);
                        }
                        Radio80063.this.setTimeCurrentText("0:00");
                        break;

                    // Stopped looks the seek bar up again if needed, resets the time, shows play,
                    // stops the blink, and blanks the title unless it is the no_track placeholder.
                    case Stopped:
                        if (Radio80063.this.seekBar == null)
                            Radio80063.this.seekBar = (SeekBar)Radio80063.this.findViewById(R.id.seekbar);
                        if (Radio80063.this.seekBar != null)
                            Radio80063.this.seekBar.setProgress(0);

                        Radio80063.this.setTimeCurrentText("0:00");
                        Radio80063.this.updatePlayPauseButtons(false);
                        if (Radio80063.this.blinkHelper != null && Radio80063.this.timeCurrentView != null) {
                            Radio80063.this.blinkHelper.stop();
                            Radio80063.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio80063.this.statusText != null && !Radio80063.this.statusText.equals(Radio80063.this.getString(R.string.no_track))) {
                            Radio80063.this.setTrackTitle("");
                        }
                        break;

                    // Playing restarts the position poller through updatePlaybackUi and stops the
                    // blink with the time left visible.
                    case Playing:
                        Radio80063.this.updatePlaybackUi();
                        Radio80063.this.updatePlayPauseButtons(true);
                        if (Radio80063.this.blinkHelper != null && Radio80063.this.timeCurrentView != null) {
                            Radio80063.this.blinkHelper.stop();
                            Radio80063.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the time blink, which keeps running until another state
                    // arrives.
                    case Paused:
                        Radio80063.this.updatePlayPauseButtons(false);
                        if (Radio80063.this.blinkHelper != null) {
                            Radio80063.this.blinkHelper.start();
                        }
                        break;
                }

                // After any state change the rows are redrawn and the cache sync runs again, so
                // the per-row playing, streaming, paused and stopped states follow the service.
                RecyclerView.Adapter adapter = Radio80063.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Radio80063.this.startCacheSync();


            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar when it exists and always update the
                // time text.
                if (Radio80063.this.seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    Radio80063.this.seekBar.setProgress(position);
                    Radio80063.this.setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    Radio80063.this.setTimeCurrentText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A real text that arrives while
                // the service is stopped is blanked when the title already shows something other
                // than the placeholder; for example, after a stop with the title still showing a
                // song name, a late text becomes "".
                message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = Radio80063.this.getString(R.string.no_track);
                } else {
                    if (Radio80063.this.audioService != null && Radio80063.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Radio80063.this.statusText != null && !Radio80063.this.statusText.equals(Radio80063.this.getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                Radio80063.this.setTrackTitle(message);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                // Error messages from the service are shown in place of the title.
                message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio80063.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with this playlist in the background and returns
     * whether the rows need redrawing; onPostExecute redraws them on the main thread unless the
     * task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the background pass reads the playlist and both
         * services through it.
         */
        Radio80063 host;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean refreshNeeded = false;
            // Without a playlist and a cache service nothing is checked and the result is false.
            if (this.host.playlist != null && this.host.audioCacheService != null) {
                boolean storageMounted = isExternalStorageMounted();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (this.host.audioService != null) {
                    // With the service present, file checks run for every cached row, queued
                    // downloads start when the network allows, stale playing or streaming rows
                    // become STOPPED, and the row the service is playing from this list gets its
                    // live state.
                    boolean isListedPlaylist = this.host.playlist.isSameAs(this.host.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, and the isListedPlaylist check further down keeps live-state
                    // writes off this list.
                    AudioItem currentItem = isListedPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.host.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        // isCancelled is checked for each item, so cancel(true) from onStop or a
                        // newer sync ends the pass early.
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = this.host.playlist.getItem(index);
                        if (playlistItem == null)
                            continue;

                        String playlistItemURL = playlistItem.uri;
                        boolean isPlayItem = playlistItem.isSameAs(currentItem);
                        if (this.host.audioCacheService.hasItem(playlistItemURL)) {
                            CacheItem cacheItem = this.host.audioCacheService.getCacheItem(playlistItemURL);
                            // Auto-play entries lose their flag when their file check fails. The
                            // check also requires storage to be mounted.
                            if (cacheItem.cached) {
                                // Check whether cache file exists.
                                boolean fileExists = storageMounted &&
                                        this.host.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(this.host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                // If cache file doesn't exist, change status to not cached.
                                if (!fileExists) {
                                    this.host.audioCacheService.setItemFlag(playlistItemURL, false);
                                    refreshNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = storageMounted &&
                                        this.host.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(this.host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (fileExists)
                                    this.host.audioCacheService.setItemFlag(playlistItemURL, true);
                                else
                                    this.host.audioCacheService.setItemStatus(playlistItemURL, CacheItem.CacheState.NONE);
                                refreshNeeded = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when the network allows it,
                            // and never for live streams or items not marked downloadable.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    this.host.audioCacheService.downloadFile(playlistItem.uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isListedPlaylist || !isPlayItem) {
                                    this.host.audioCacheService.setItemStatus(playlistItemURL, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                        }

                        // Only the row the service is currently playing from this list goes on to
                        // the live-state update.
                        if (!isListedPlaylist || !isPlayItem)
                            continue;

                        // Streaming playback marks the row STREAMING, other playback PLAYING, and
                        // a pause PAUSED; a stopped service writes nothing here.
                        if (this.host.audioService.isPlaying()) {
                            if (this.host.audioService.isStreaming()) {
                                this.host.audioCacheService.setItemStatus(playlistItemURL, CacheItem.CacheState.STREAMING);
                            } else {
                                this.host.audioCacheService.setItemStatus(playlistItemURL, CacheItem.CacheState.PLAYING);
                            }
                            refreshNeeded = true;
                        } else if (this.host.audioService.isPaused()) {
                            this.host.audioCacheService.setItemStatus(playlistItemURL, CacheItem.CacheState.PAUSED);
                            refreshNeeded = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no download or playback
                    // states are changed.
                    int itemCount = this.host.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = this.host.playlist.getItem(index);
                        if (playlistItem == null)
                            continue;

                        String playlistItemURL = playlistItem.uri;
                        if (!this.host.audioCacheService.hasItem(playlistItemURL))
                            continue;
                        CacheItem cacheItem = this.host.audioCacheService.getCacheItem(playlistItemURL);
                        if (cacheItem.cached) {
                            // Check whether cache file exists.
                            boolean fileExists = storageMounted &&
                                    this.host.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(this.host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                            // If cache file doesn't exist, change status to not cached.
                            if (!fileExists) {
                                this.host.audioCacheService.setItemFlag(playlistItemURL, false);
                                refreshNeeded = true;
                            }
                        } else {
                            // Entries that are neither flagged nor DOWNLOADED need no file check
                            // and are skipped.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            boolean fileExists = storageMounted &&
                                    this.host.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(this.host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                            if (fileExists)
                                this.host.audioCacheService.setItemFlag(playlistItemURL, true);
                            else
                                this.host.audioCacheService.setItemStatus(playlistItemURL, CacheItem.CacheState.NONE);
                            refreshNeeded = true;
                        }
                    }
                }
            } else if (this.host.playlist != null) {
                // No audio cache service.
                AudioCacheService cacheService = this.host.audioCacheService;
            }
            return refreshNeeded;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean refreshNeeded = (Boolean)o;
            // The result is always a boxed boolean from doInBackground, so the cast is safe to
            // unbox; nothing is redrawn after cancellation.
            if (!this.isCancelled() && refreshNeeded.booleanValue()) {
                if (this.host.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives StreamInfoTask results for one live-stream item. A loaded result goes to
     * showTrackInfo, which posts the dialog work to the main thread.
     */
    static final class TrackInfoLoadListener implements TrackLoader.LoadListener
    {
        final AudioItem audioItem;
        final Radio80063 activity;

        TrackInfoLoadListener(Radio80063 radio80063, AudioItem audioitem)
        {
            activity = radio80063;
            audioItem = audioitem;
        }

        @Override
        public final void onLoaded(TrackInfo trackInfo)
        {
            activity.showTrackInfo(audioItem, trackInfo);
        }

        @Override
        public final void onError(String html, int errorCode)
        {
            // Error codes -3 and -1 store the reported value in lastBadHtml, so a later lookup for
            // a URI equal to it skips the network and shows empty info; other codes change
            // nothing.
            if (errorCode == -3 || errorCode == -1)
            {
                activity.lastBadHtml = html;
            }
        }
    }

    /**
     * Receives metadata for asset and remote items. It removes the progress dialog, ends the
     * pending lookup, fills title, artist, album and year from the metadata (blank when it is
     * null), clears the stats text, takes the description from the item and shows dialog 2.
     */
    static final class TrackInfoMetadataCallback
        implements MetadataCallback
    {

        final AudioItem audioItem;
        final Radio80063 activity;

        TrackInfoMetadataCallback(Radio80063 radio80063, AudioItem audioitem)
        {
            activity = radio80063;
            audioItem = audioitem;
        }

        @Override
        public final void onMetadata(TrackMetadata mediameta)
        {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.trackInfoTitle = audioItem.title;
            if (mediameta != null)
            {
                activity.trackInfoArtist = mediameta.artist;
                activity.trackInfoAlbum = mediameta.album;
                activity.trackInfoYear = mediameta.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            // The views are filled again by onPrepareDialog when dialog 2 is shown just below.
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Posted from onPrepareDialog when an asset file cannot be opened; it shows dialog 2 with only
     * the item's title and description and logs the failure.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable
    {

        final AudioItem audioItem;
        final Radio80063 activity;

        TrackInfoErrorRunnable(Radio80063 radio80063, AudioItem audioitem)
        {
            activity = radio80063;
            audioItem = audioitem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.prepareTrackInfoDialog();
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item; it removes the progress dialog and shows a
     * failure toast.
     */
    static final class TrackInfoFailureRunnable
        implements Runnable
    {

        final Radio80063 activity;

        TrackInfoFailureRunnable(Radio80063 radio80063)
        {
            activity = radio80063;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // The duration 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
