/*
 * An activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and ringtone assignment through
 * SetRingtoneService. The playlist is either built straight from string-array resources in
 * onCreate or handed to Radio68139_PlaylistManager (load, expand, save), which answers with local
 * broadcasts that PlaylistManagerReceiver turns into the shared playlist field. onStart binds both
 * services and registers three receivers; onServiceConnected reconciles the activity's playlist
 * with the one the service holds, and AudioServiceReceiver then keeps title, time, play/pause
 * buttons and the paused blink in step with service state. A CacheSyncTask runs in the background
 * after each state change to align per-row cache status with the player and with files on disk.
 * onStop undoes the binding and registration, so receivers and service references live only
 * between onStart and onStop.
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
 * Implements the view click listener for the transport buttons plus the adapter's item-click and
 * context-menu callbacks, so refreshAdapter builds PlaylistAdapter with this activity in every
 * listener role.
 */
public class Radio68139 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * A single checker shared by every instance of this activity; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Holds the vibrant swatch only after onToolbarSwatchReady receives one; it paints the
     * music_controls background.
     */
    private int toolbarSwatchColor;
    /**
     * primaryColor and secondaryColor start at the same constant and are overwritten by
     * applyThemeColor, which runs once from onCreate and again when swatches arrive.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Applies the toolbar swatch colors to the music controls
     *
     * @param vibrantColor  - the default (vibrant) swatch, or -1 if none
     * @param mutedColor    - the muted swatch, or -1 if none
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 is the sentinel for no vibrant swatch; in that case the controls background is left
        // as it was.
        if (vibrantColor != -1) {
            toolbarSwatchColor = vibrantColor;
            final LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarSwatchColor);
        }

        // The muted value is passed through even when it is -1, so applyThemeColor can fall back
        // to the toolbar theme's text color.
        applyThemeColor(mutedColor);
    }

    /**
     * Resolves the color for the control icons and texts: a real color is used as is, while -1
     * falls back to the text color of the toolbar_theme attribute; if that attribute resolves to
     * 0, primaryColor keeps its previous value (initially the field default). secondaryColor is
     * then derived from primaryColor through the same theme, and equals primaryColor when no theme
     * resolves.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = themeColor;
            }
        }
        else
            primaryColor = themeColor;

        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        // Each view is null-checked because these controls come from the radio_controls layout
        // inflated into the ViewStub and may be absent; SRC_IN replaces the icon's color while
        // keeping its alpha shape.
        final ImageView ivPlayButton = (ImageView)findViewById(R.id.play);
        if (ivPlayButton != null)
            ivPlayButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final ImageView ivPauseButton = (ImageView)findViewById(R.id.pause);
        if (ivPauseButton != null)
            ivPauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        final TextView tvStationName = (TextView)findViewById(R.id.track_title);
        if (tvStationName != null)
            tvStationName.setTextColor(primaryColor);
        final TextView tvTimeCurrent = (TextView)findViewById(R.id.time_current);
        if (tvTimeCurrent != null)
            tvTimeCurrent.setTextColor(primaryColor);
        final ImageView ivStopButton = (ImageView)findViewById(R.id.stop);
        if (ivStopButton != null)
            ivStopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Inflates audio_main, which must provide the recycler, the music_controls stub and
     * contentAdLayout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty override with no super call, so the superclass handling of the user-leave hint does
     * not run for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * AudioService callbacks and service connection
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * bindRequested stops onStart from issuing a second bindService while one is already pending,
     * and both are cleared together in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Various Toast messages we need to display
     */
    private Toast toast = null;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId; the share paths use it for the
     * fallback "listening to" text when a track gives no description.
     */
    int stationId = -1;

    /**
     * Ringtone permissions flags
     */
    private boolean ringtoneAllowed = true;
    /**
     * Each of these flags gates both the context-menu entry added in onCreateItemContextMenu and
     * the matching branch in onContextItemSelected.
     */
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;

    /**
     * Share permissions flags
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown as an always-visible
     * toolbar item or removed from the menu.
     */
    private boolean shareMenuAllowed = true;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; the track-info callbacks use it to move results from background tasks onto that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * The three receiver fields are created and registered in onStart and unregistered and nulled
     * in onStop, so a non-null value means currently registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Connection callbacks for AudioService; onServiceConnected is where the activity's playlist
     * and the service's playlist are reconciled and any deferred auto-play is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read through serviceRef.get(); the checks that follow allow
            // for audioService still being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first so the UI reflects whatever the service is
            // already doing before the playlist is reconciled.
            updateNowPlaying();
            // Special case to correctly set the animation state to paused
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation: if the service holds a non-empty playlist that isSameAs ours, the
            // activity adopts the service's instance so both share one object (current index,
            // modes); if the service's list is null or empty, ours is pushed to it; a non-empty
            // different list is left untouched.
            if (playlist != null && audioService != null) {
                // Keep the service's Playlist if it is the same as ours
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        // Every place that hands a playlist to the service also sets playerType to
                        // this same constant and, mostly, turns auto-start off.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent takes priority over a pending start;
                // both flags are cleared so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                    return;
                }
                // Plays the first row once when a start was requested before the service was
                // available.
                if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR actions, and turns each into UI updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // wait for the playlist to sync with the service
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                final String newState = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the STATE extra to name a PlaybackState constant exactly; a
                // missing or unknown name throws.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows the pause button, stops any blink and resets the seek bar
                    // and time to 0:00 while the stream starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track string, so
                    // that placeholder survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn and a new CacheSyncTask replaces any
                // running one, so per-row play and cache status follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
                return;
            }
            // Both branches update the time text; the seek bar is moved only when one was found.
            if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    final int pos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            // Null or empty text becomes the no_track string; a non-empty text is blanked when the
            // service is stopped and the title is not already no_track. Example: stopped service,
            // title "Station", incoming "Song" gives an empty title.
            if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
                return;
            }
            // Only the ERROR action reaches the body; TRACK_CHANGED and any other action leave the
            // UI unchanged, and a null error message keeps the current title.
            if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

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
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Radio68139_PlaylistManager and installs the resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is false when there is no service, or when the service already
                // holds a different non-null playlist, so that playlist is not replaced; the false
                // case also keeps the later setPlaylist call from running without a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // A loaded playlist always restarts with repeat OFF and with the shuffle mode
                // resolved by getShuffleMode.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list back through its static last-playlist slot,
                // not through the broadcast intent; null leaves the current playlist in place.
                Playlist loaded = Radio68139_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncWithService copies the current index and state from the
                    // player, refreshAdapter shows the list and may auto-play, savePlaylist writes
                    // back the list with its restored modes.
                    syncWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No stored playlist could be loaded, so the list is rebuilt from resources through an
            // EXPAND request.
            if ("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            }
            // Same installation as PLAYLIST_LOADED but without savePlaylist, since the EXPAND
            // request already asks the manager to save; the refresh animation stops even when no
            // playlist came back.
            if ("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio68139_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action reaches the body; valueOf throws on a STATUS string that is
            // not a PlaylistStatus name, and only ERROR_EXPANDING stops the refresh animation.
            if (!"com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Playlist variables
     */
    private Playlist playlist;
    /**
     * Computed from the track type and file resources in onCreate and kept in saved state; when
     * true the playlist goes through the manager, onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingTask;

    /**
     * State variables
     */
    private boolean retainingInstance;

    /**
     * Cache variables
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBound guards the unbind in onStop and the bind in onStart; cacheTask holds the
     * one running CacheSyncTask so a new sync can cancel the old one.
     */
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;
    /**
     * On connect the cache service is pointed at its cache file, asked to load this activity's
     * cache file, and a sync runs once the service reference is set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio68139_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Cancels any running task with interruption; the sync loop checks isCancelled per item so a
     * cancelled run stops between rows. An AsyncTask instance runs at most once, so each sync
     * needs a new task, and owner must be set before execute because doInBackground reads it.
     */
    private void startCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playlist defaults
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Enum.valueOf never returns null and throws on an unknown stored name, so the fallbacks run
     * only when no PLAYLIST_MODE is stored. Example: nothing stored, playlist still null, service
     * bound gives the service's mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The mode saved by setShuffleMode; without one, the current playlist's, then the
        // service's, then SEQUENTIAL.
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Track being played
     */
    private String statusText; // in case activity obscured & later revealed

    /**
     * Blinker handling
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips the elapsed-time view; toggleVisible starts false, so the first tick
        // hides the text and the next shows it.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(toggleVisible ? View.VISIBLE : View.INVISIBLE);
                toggleVisible = !toggleVisible;
            }
        }
    });

    /**
     * Null-checked because the blinker is a field and may be absent.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Both the stop and the reset to VISIBLE wait until the time view has been looked up, and the
     * reset keeps the text from staying hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Track info dialog handling
     */
    boolean showingTrackInfo;
    /**
     * Set when the track info dialog (id 2) is shown and cleared on OK or cancel; it is saved in
     * instance state, and updateTrackInfoViews only fills views while it is true.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description is set, so a rotation reopens the dialog at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; saved as a parcelable so onCreate can tell that a
     * fetch was in progress and skip the one-day playlist max age.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Stream location whose track info could not be read
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for a track
     */
    private String describeTrack(AudioItem track) {
        // Builds "title (artist, album, year) uri", keeping only non-empty parts and adding the
        // uri only when hasUrl is true, then wraps it in the listening_to string. Example: title
        // "Song", artist missing, album "LP", year "1999" gives "Song (LP, 1999)". With an empty
        // title the text is just the uri, or empty when there is none.
        String text = "";
        if (track != null) {
            String s = track.title;
            if (s != null && s.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = !(artist == null || artist.length() == 0);
                boolean haveAlbum = !(album == null || album.length() == 0);
                boolean haveYear = !(year == null || year.length() == 0);
                if (haveArtist || haveAlbum || haveYear) {
                    s += " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum)
                            s += ", " + album;
                        if (haveYear)
                            s += ", " + year;
                    }
                    else if (haveAlbum) {
                        s += album;
                        if (haveYear)
                            s += ", " + year;
                    }
                    else if (haveYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (track.hasUrl())
                    if (s.length() > 0)
                        s += " " + track.uri;
                    else
                        s += track.uri;
                text = s;
            }
            else {
                String url = track.uri;
                if (url != null && url.length() > 0)
                    text = track.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Restore state before confirming context menu action
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The display rotation at creation time, read from the window manager in onCreate.
     */
    private int displayRotation = -1;

    /**
     * ContextMenu handling
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids are playlist indexes (onCreateItemContextMenu passes the row index as the
        // id) and the group id picks the action; -1 is not an index, so those items go to the
        // superclass.
        final int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        // Stores the track and shows the progress dialog (id 3); onPrepareDialog for that id
        // starts the actual fetch.
        if (groupId == 6) { // Track Info
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Writing a system sound needs the WRITE_SETTINGS grant first; without it the
            // explanation dialog leads to the settings screen, and onActivityResult with code 50
            // resumes the request.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestRingtoneSet(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;
            case 2: // Notification Sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        requestRingtoneSet(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;
            case 3: // Alarm Sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        requestRingtoneSet(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;
            // Shares the row's description, falling back to the app name from stationId when the
            // built text is empty.
            case 4: // Share
            {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    String share;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            share = describeTrack(track);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
            }
            break;
            // Downloads the file and has the cache service fire a PLAY intent for this row when
            // the download finishes; live streams and non-downloadable items are skipped.
            case 11: // Play downloaded file
            {
                if (playlist != null) {
                    AudioItem t = playlist.getItem(id);
                    if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next;
                        // PendingIntents that differ only in extras would otherwise match one
                        // existing instance, and the track index and playlist extras could be
                        // lost.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = t.title;
                        Intent audioIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null,
                                this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (p != null)
                            audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", p.id);
                        audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68139_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                        }
                        // The wrapped load intent lets AudioService reload this activity's saved
                        // playlist file when it starts playback.
                        Intent loadIntent = Radio68139_PlaylistManager.buildLoadIntent(this, "Radio68139_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the same uri, autoplay flag and
                        // play intent.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(t.uri, false, true, playIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", t.uri);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio68139");
                    }
                }
            }
            break;
            // Same as case 11 but with autoplay false; the break inside the if leaves the switch
            // once the bound service has taken the request.
            case 12: // Download file
            {
                if (playlist != null) {
                    AudioItem t = playlist.getItem(id);
                    if (t != null && t.isDownloadable() && !t.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(t.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", t.uri);
                        intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: // Cancel the download
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
            case 14: // User clicked on a row in the list
            case 15: // Start player
            {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68139");
            }
            break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing; for any other row they do nothing.
            case 16: // Pause
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            case 17: // Stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            // For the row being played, playback stops and its saved progress is set to 0; for
            // other rows only the progress is reset, and only when the cache service is bound.
            // Rows are redrawn only if something changed.
            case 18: // Stop and reset the saved position
            {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            // Deletes through the bound cache service, or starts it with a DELETE intent when not
            // bound.
            case 19: // Delete downloaded file
            {
                if (playlist != null) {
                    AudioItem t = playlist.getItem(id);
                    if (t != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(t.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", t.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event, even when its guard skipped the action.
        return true;
    }

    /**
     * Audio stuff
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private boolean toggleVisible = false;

    /**
     * Progress handling
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, shows it (or 0:00 when the position is -1) and re-posts
        // itself every 1000 ms while the service is playing, on whichever view is present; onStop
        // removes it from the time view.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar first if needed, then zeroes both it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Set a Ringtone (or Alarm/Notification sound)
     */
    private void requestRingtoneSet(int type, final int id) {
        pendingPermissionType = type;
        pendingPermissionTrack = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with pendingPermissionType, which still equals the type
                                // passed in while the dialog is up.
                                ActivityCompat.requestPermissions(Radio68139.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                String text = getString(R.string.file_save_permission_request);
                showPermissionDialog(text, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We already have permission.
            switch (type) {
                case 1:
                    setRingtoneType(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneType(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneType(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Codes 1 to 3 come from requestRingtoneSet; grantResults is empty when the request was
     * interrupted, which counts as a denial. Example: code 2 with a grant sets the notification
     * sound for pendingPermissionTrack. Pending state is cleared for every code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back-press
     * cancellation goes to the separate cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Get the preferences for this activity
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Respond to play button
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Set a Ringtone (or Alarm/Notification sound)
     */
    private void setRingtoneType(int position, int type) {
        // Make sure the external storage directory is ready
        boolean result = isExternalStorageMounted();
        if (!result) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position))
            item = playlist.getItem(position);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Brings the cache status of the playlist items in line with the player and the files on disk
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio68139 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Storage and download permission are read once per run and applied to every row.
                boolean available = isExternalStorageMounted();
                boolean download = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service plays another list, currentTrack is AudioItem.empty(),
                    // which no row matches, so no row counts as the current one.
                    final boolean isSameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack = isSameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String cacheKey = item.uri;
                        boolean now = item.isSameAs(currentTrack);
                        // Only items the cache already knows are reconciled; unknown uris are left
                        // alone.
                        if (owner.audioCacheService.hasItem(cacheKey)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(cacheKey);
                            // A local entry is marked unavailable when storage is not mounted
                            // or its file is gone.
                            if (cacheItem.cached) {
                                if (!(available && owner.isCachedOnDisk(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(cacheKey, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (available && owner.isCachedOnDisk(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(cacheKey, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items start downloading once downloads are allowed, unless
                            // they are live streams or not downloadable.
                            if (download && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isSameList || !now)) {
                                owner.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED from the live
                        // service state; when the service is neither playing nor paused the row is
                        // skipped unchanged.
                        if (isSameList && now) {
                            CacheItem.CacheState status;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    status = CacheItem.CacheState.STREAMING;
                                else
                                    status = CacheItem.CacheState.PLAYING;
                            }
                            else if (owner.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            }
                            else
                                continue;
                            owner.audioCacheService.setItemStatus(cacheKey, status);
                            result = true;
                        }
                    }
                }
                else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String cacheKey = item.uri;
                        if (owner.audioCacheService.hasItem(cacheKey)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(cacheKey);
                            if (cacheItem.cached) {
                                if (available && owner.isCachedOnDisk(cacheItem.fileName))
                                    continue;
                                owner.audioCacheService.setItemFlag(cacheKey, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (available && owner.isCachedOnDisk(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(cacheKey, true);
                                }
                                else {
                                    owner.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService s = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; rows are redrawn only for a run that was not cancelled and
            // reported a change.
            if (!isCancelled() && (Boolean) result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is remembered and
     * onCreateOptionsMenu starts it.
     */
    protected void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears the remembered request so a later menu creation does not restart the animation.
     */
    protected void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Determine if a Playlist is currently playing
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null)
            return false;
        Playlist p = audioService.getPlaylist();
        boolean playing = playlist.isSameAs(p);
        return playing;
    }

    /**
     * Synchronous check whether a cached file exists on disk
     */
    private boolean isCachedOnDisk(String uri) {
        // Returns false without a bound cache service or for a null or empty argument.
        if (audioCacheService == null || uri == null || uri.length() == 0)
            return false;
        // Assumes getFilePath returns non-null for a uri the cache knows; new File throws on
        // null.
        String localFile = audioCacheService.getFilePath(uri);
        File f = new File(localFile);
        boolean flag = f.exists();
        return flag;
    }

    /**
     * Restore the selected position in the RecyclerView
     */
    private void restoreScrollPosition() {
        // Reads the per-activity preferences; with nothing saved the list scrolls to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }
    }

    /**
     * Save the current position in the RecyclerView
     */
    private void saveScrollPosition() {
        if (layoutManager == null)
            return;
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
        // stored as 0; the playback state name and current index are saved alongside, and commit
        // writes synchronously.
        int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemIndex == -1)
            firstVisibleItemIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Save Playlist to storage
     */
    private void savePlaylist() {
        // The playlist itself travels through the manager's static last-playlist slot, set before
        // the service starts; the intent only names the file.
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.action.SAVE", null, this,
                Radio68139_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68139_playlist.json");
        Radio68139_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load Playlist from storage
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The age limit is passed through as MAX_AGE_MILLISECS; the answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.action.LOAD", null, this,
                Radio68139_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68139_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores an expander-built playlist carrying only id, source, modes and owner class as the
     * manager's last playlist, then asks the manager to fill it from the four resource arrays and
     * save it afterwards. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
     * animation runs until then.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68139_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio68139/radio_playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatModeDefault();
        expander.ownerClassName = getClass().getName();
        Radio68139_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68139_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68139_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68139_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68139_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68139_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Audio service start play management
     */
    private int autoPlayTrack = -1;    // Intent param for Playlist item position to start at
    /**
     * Requests that track 0 start once both the service and the adapter are ready; cleared by
     * onServiceConnected or refreshAdapter once acted on.
     */
    private boolean startPlayPending;

    /**
     * For loading progress indicator
     */
    private boolean startProgressWhenReady;

    /**
     * 'Needs Refresh' flag
     */
    private boolean needRefreshAction;

    /**
     * Request code 50 returns from the write-settings screen: if the grant was given and a request
     * is pending it is replayed through requestRingtoneSet, which goes on to the storage check;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionTrack != -1)
                    requestRingtoneSet(pendingPermissionType,
                            pendingPermissionTrack);
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Get the refresh action item during options menu creation
    private MenuItem refreshMenuItem;

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * callers pass only these three types.
     */
    private String getSoundTypeName(int type) {
        int mapTypeToResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                mapTypeToResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mapTypeToResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                mapTypeToResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(mapTypeToResource);
        return name;
    }

    /**
     * Looks the time view up on first use and skips the update when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is kept even when the view is missing; it is saved in instance state and compared
     * against no_track by the receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds our
     * playlist. Example: the service playing another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean newState) {
        boolean isPlaying = newState && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * The first call creates the adapter with this activity as context and as both listeners;
     * later calls swap the playlist into the existing adapter. After restoring scroll, a requested
     * auto-play starts only if the service is stopped, or paused on a different playlist, so a
     * paused list of our own is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio68139));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            Playlist p = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(p);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);
            // Cleared whether or not playback started, so the intent's track is tried only once.
            autoPlayTrack = -1;
        }
        else {
            if (!startPlayPending)
                return;
            Playlist p = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(p);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
        }
        startPlayPending = false;
    }

    /**
     * Assigned in onCreate; the receivers and playTrack read the adapter from recyclerView without
     * a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // On API 23 and later WRITE_SETTINGS needs an explicit user grant checked by
        // Settings.System.canWrite; earlier versions get it at install time, hence true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks for permission to modify a ringtone
     */
    private void requestWriteSettingsPermission(int type, int id) {
        pendingPermissionType = type;
        pendingPermissionTrack = id;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI must name this app for the settings screen to show its
                        // toggle.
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
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(text, listener, cancelListener);
    }

    /**
     * Checks if the external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Static so the background CacheSyncTask can call it; only MEDIA_MOUNTED counts as
        // available.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands p to the service after copying playback position from it. A service without a playlist
     * simply receives p; if the lists do not match and are not isSameAs, the method returns
     * without touching the service. Example: player index 2 holds a different item from the
     * service's current one, which p has at 5, so p's current index becomes 5.
     */
    private void syncWithService(Playlist p) {
        if (audioService == null || p == null)
            return;
        Playlist playerPlaylist = audioService.getPlaylist();
        if (playerPlaylist != null) {
            Playlist.prepare();
            // prepare is called before matches; when lists differ but match by
            // identity, the current index is mapped from the player's item, by item then by uri.
            boolean samePlaylist = playerPlaylist.matches(playlist);
            if (!samePlaylist) {
                if (!playerPlaylist.isSameAs(p))
                    return;
                int index = playerPlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem np = audioService.getCurrentItem();
                    index = -1;
                    if (np != null) {
                        index = p.indexOf(np);
                        if (index == -1)
                            index = p.indexOfUri(np.uri);
                    }
                }
                if (p.isValidIndex(index))
                    p.setCurrentIndex(index);
            }
            // The list takes the service's state so the rows and saved state show the real
            // playback state.
            p.playbackState = audioService.getState();
        }
        audioService.setPlaylist(p);
        audioService.playerType = 3;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (such as a row with no adapter position) are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68139");
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_" + "event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        // Items use the row index as id and a group id that onContextItemSelected switches on (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share); the ringtone entry also needs
        // telephony.
        if (playlist == null || !playlist.isValidIndex(menuItemIndex))
            return;
        AudioItem item = playlist.getItem(menuItemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundAllowed)
            menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundAllowed)
            menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68139");
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it plays our playlist; otherwise only
            // the local cursor moves and rows are redrawn, with a toast when there is no playlist.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, so a
            // stored preference decides the next state even before a playlist exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
            // starts from OFF.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68139_activity_title);

        // The stub is replaced by radio_controls before the buttons are looked up; NO_ID leaves
        // the inflated root's own id in place.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Used without a null check, so audio_main must contain the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppInfo.getAppNameResId(this);

        boolean showFeed;
        // Restores the fields onSaveInstanceState wrote; showFeed records that a track info fetch
        // was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showFeed = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showFeed = false;
        }
        Intent intent = getIntent();
        // The intent's auto-play index is read only on a fresh start, so a rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // While the manager is idle an expandable list is loaded through it, with a max age of 0
        // when the info dialog is showing or a fetch was in progress and 86,400,000 ms (24 hours)
        // otherwise; a non-expandable list is built from resources right here and shown at once.
        if (!Radio68139_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68139_track_types,
                    R.array.Radio68139_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !showFeed) {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio68139/radio_playlist_27";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio68139_track_files, R.array.Radio68139_track_titles,
                        R.array.Radio68139_track_descriptions, R.array.Radio68139_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatModeDefault();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68139_track_types,
                        R.array.Radio68139_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio68139_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // Initial tint from the toolbar theme, before any swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: id 2 shows the filled track info view, id 3 is the indeterminate progress
     * shown while info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            }
            case 3: // Getting track info
            {
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one.
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called prior to showing the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == 2) {
            updateTrackInfoViews();
        }
        else if (id == 3) {
            final AudioItem track = pendingItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingItem = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackLoadCallback(this, track));
                        infoTask = streamTask;
                        streamTask.execute(track.uri);
                        return;
                    }
                    showTrackInfo(track, TrackInfo.empty());
                    return;
                }
                pendingItem = track;
                TrackInfoCallback calledBack = new TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(calledBack);
                    infoTask = assetTask;
                    try {
                        String trackPath = track.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + trackPath : trackPath;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and
                        // TrackInfoErrorTask is posted to show title and description only.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorTask(this, track));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(calledBack);
                infoTask = remoteTask;
                remoteTask.execute(track.uri);
                return;
            }
            // A missing pendingItem posts an error toast task and logs the error event.
            if (handler != null) {
                handler.post(new ToastErrorTask(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog() {
        // Each new info display opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Does nothing until the dialog is flagged as showing and its view is inflated; each
        // section's heading, line and text are hidden when the field is null or empty, and a
        // missing title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView tvTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tvTitle != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    tvTitle.setText(getString(R.string.track_has_no_title));
                else
                    tvTitle.setText(trackInfoTitle);
            }
            View tvArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View tvArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView tvArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (tvArtistHeading != null)
                    tvArtistHeading.setVisibility(View.GONE);
                if (tvArtistLine != null)
                    tvArtistLine.setVisibility(View.GONE);
                if (tvArtistText != null)
                    tvArtistText.setVisibility(View.GONE);
            }
            else {
                if (tvArtistHeading != null)
                    tvArtistHeading.setVisibility(View.VISIBLE);
                if (tvArtistLine != null)
                    tvArtistLine.setVisibility(View.VISIBLE);
                if (tvArtistText != null) {
                    tvArtistText.setText(trackInfoArtist);
                    tvArtistText.setVisibility(View.VISIBLE);
                }
            }
            View tvAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            View tvAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView tvAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (tvAlbumHeading != null)
                    tvAlbumHeading.setVisibility(View.GONE);
                if (tvAlbumLine != null)
                    tvAlbumLine.setVisibility(View.GONE);
                if (tvAlbumText != null)
                    tvAlbumText.setVisibility(View.GONE);
            }
            else {
                if (tvAlbumHeading != null)
                    tvAlbumHeading.setVisibility(View.VISIBLE);
                if (tvAlbumLine != null)
                    tvAlbumLine.setVisibility(View.VISIBLE);
                if (tvAlbumText != null) {
                    tvAlbumText.setText(trackInfoAlbum);
                    tvAlbumText.setVisibility(View.VISIBLE);
                }
            }
            View tvYearHeading = trackInfoView.findViewById(R.id.year_heading);
            View tvYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView tvYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (tvYearHeading != null)
                    tvYearHeading.setVisibility(View.GONE);
                if (tvYearLine != null)
                    tvYearLine.setVisibility(View.GONE);
                if (tvYearText != null)
                    tvYearText.setVisibility(View.GONE);
            }
            else {
                if (tvYearHeading != null)
                    tvYearHeading.setVisibility(View.VISIBLE);
                if (tvYearLine != null)
                    tvYearLine.setVisibility(View.VISIBLE);
                if (tvYearText != null) {
                    tvYearText.setText(trackInfoYear);
                    tvYearText.setVisibility(View.VISIBLE);
                }
            }
            View tvShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View tvShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView tvShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (tvShoutcastHeading != null)
                    tvShoutcastHeading.setVisibility(View.GONE);
                if (tvShoutcastLine != null)
                    tvShoutcastLine.setVisibility(View.GONE);
                if (tvShoutcastText != null)
                    tvShoutcastText.setVisibility(View.GONE);
            }
            else {
                if (tvShoutcastHeading != null)
                    tvShoutcastHeading.setVisibility(View.VISIBLE);
                if (tvShoutcastLine != null)
                    tvShoutcastLine.setVisibility(View.VISIBLE);
                if (tvShoutcastText != null) {
                    tvShoutcastText.setText(trackInfoShoutcast);
                    tvShoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View tvDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View tvDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView tvDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (tvDescriptionHeading != null)
                    tvDescriptionHeading.setVisibility(View.GONE);
                if (tvDescriptionLine != null)
                    tvDescriptionLine.setVisibility(View.GONE);
                if (tvDescriptionText != null)
                    tvDescriptionText.setVisibility(View.GONE);
            }
            else {
                if (tvDescriptionHeading != null)
                    tvDescriptionHeading.setVisibility(View.VISIBLE);
                if (tvDescriptionLine != null)
                    tvDescriptionLine.setVisibility(View.VISIBLE);
                if (tvDescriptionText != null) {
                    tvDescriptionText.setText(trackInfoDescription);
                    tvDescriptionText.setVisibility(View.VISIBLE);
                    final ScrollView svTrackInfo = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (svTrackInfo != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out.
                        svTrackInfo.post(new Runnable() {
                            @Override
                            public final void run() {
                                svTrackInfo.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new, so it is not fetched.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a fetch callback, so only clearing the fetch state happens here; the rest
     * is posted to the UI handler. showingTrackInfo is set before showDialog(2) so that
     * onPrepareDialog's updateTrackInfoViews fills the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", (isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        // The comparison is by identity against the TrackInfo.empty() instance.
        boolean isInfoAvailable = info != null && info != TrackInfo.empty();
        if (isInfoAvailable) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item "Station" with song "Tune" gives "Station", two line separators, then
            // "Tune"; an empty song keeps just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero status counts as online; the block lists current and unique listeners,
            // peak, maximum and bitrate, one per line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank on this path, so those sections are hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Updates both the activity's and the service's playlist objects (which can be one instance)
     * and stores the mode name, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
            p.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (!(message == null || message.length() == 0)) {
            // One Toast is reused, so rapid toggles replace the shown text rather than queueing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Goes through the service's setRepeatMode, then the local list, and stores REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is allowed the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuAllowed) {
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
        // The refresh item stays only for manager-backed playlists; a start requested before the
        // menu existed runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so restoreScrollPosition returns to it after
                // the expanded list arrives.
                saveScrollPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68139");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String share = "";
                // Prefers the service's now-playing text plus its current item uri; otherwise the
                // playlist's current item is described; when both are empty the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (share.length() > 0)
                            share = share + " ";
                        share = share + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = describeTrack(playlist.getCurrentItem());
                }
                String text = share.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : share;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode but still report unhandled, so the superclass also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same contentAdLayout used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference; unbinding already
        // happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists react: EXPANDED status re-runs the expansion, SAVED
        // reloads with the 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio68139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle retained) {
        // Keys must match the reads in onCreate, including "LastBad7Html" and "GettingTrackInfo";
        // the scroll offset is written only while the info dialog is showing, and onCreate
        // defaults it to 0.
        super.onSaveInstanceState(retained);

        if (pendingItem != null) {
            retained.putParcelable("GettingTrackInfo", pendingItem);
        }
        retained.putString("LastBad7Html", lastBadHtml);
        retained.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                retained.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        retained.putString("TrackInfoTitle", trackInfoTitle);
        retained.putString("TrackInfoAlbum", trackInfoAlbum);
        retained.putString("TrackInfoArtist", trackInfoArtist);
        retained.putString("TrackInfoYear", trackInfoYear);
        retained.putString("TrackInfoShoutcast", trackInfoShoutcast);
        retained.putString("TrackInfoDescription", trackInfoDescription);
        retained.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        retained.putBoolean("NeedRefreshAction", needRefreshAction);
        retained.putBoolean("PlaylistIsExpandable", playlistExpandable);
        retained.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are stored on every pause.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves unless the manager is already saving; the cache task is cancelled before the cache
        // service is unbound because the task calls into it.
        if (playlistExpandable && !Radio68139_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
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
        // Cached views are dropped, the progress updater is removed from the time view and the
        // refresh animation collapsed, so nothing updates the UI while stopped.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes playerType from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service if not already bound
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a second onStart before the connection
            // arrives does not bind again; the START intent carries the player type extra.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        // Each receiver is registered once per start, with its own filter; the null checks pair
        // with the nulling in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter plmIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio68139.PlaylistManager.broadcast.ERROR");
            plmIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plmIntentFilter);
        }
        // Does nothing until the service is bound and holds our playlist; onServiceConnected calls
        // it again.
        updateNowPlaying();
    }

    /**
     * The title is written only when trackTitleView is null (after onStop or playTrack), the time
     * is shown or set to 0:00, and while playing the progress updater is re-scheduled for 1000 ms
     * after removing any earlier copy so only one runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs on the UI thread after an asset could not be opened and shows the info dialog with just
     * the item's title and description.
     */
    static final class TrackInfoErrorTask
      implements Runnable
    {
      final Radio68139 radio;
      final AudioItem item;

      TrackInfoErrorTask(Radio68139 context, AudioItem item)
      {
        this.radio = context;
        this.item = item;
      }

      @Override
      public final void run() {
        // Order matters: the progress dialog is removed and the fetch state cleared before the
        // fields are set; updateTrackInfoViews only fills views if the dialog was already showing,
        // and showDialog(2) fills them through onPrepareDialog once showingTrackInfo is true.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
      }
    }
}
