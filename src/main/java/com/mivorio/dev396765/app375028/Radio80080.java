/*
 * Runs one radio station screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop and skip intents, mirroring the service's
 * state from local broadcasts. onStart binds the audio and cache services and registers three
 * receivers; onStop undoes all of it, so the connection callbacks and receivers only act between
 * those calls. Playlists come from resource arrays or from a playlist manager service answering
 * LOAD, EXPAND and SAVE intents by broadcast. Context-menu actions cover sounds, sharing, cache
 * downloads and a track-info dialog filled by background tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio80080 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    private int toolbarColor;
    private String statusText;
    /**
     * Holds the pending sound action code (1 ringtone, 2 notification, 3 alarm) while a permission
     * prompt is open; -1 means nothing is pending. The code doubles as the runtime-permission
     * request code.
     */
    private int pendingPermRequest = -1;
    /**
     * List position of the track waiting for a permission grant, paired with pendingPermRequest;
     * both are reset to -1 together whenever a prompt is declined, cancelled or answered.
     */
    private int pendingPermType = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; it feeds the fallback share
     * text when no track text is available.
     */
    int stationId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors; applyToolbarTheme overwrites both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;

    /**
     * Created with the activity, so it posts to the UI thread; dialog work from background lookups
     * is routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs when AudioService binds: it refreshes the controls, restarts the pause blink if the
     * service is paused on this playlist, then reconciles the two playlists and fires any deferred
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is expected to be a ServiceBinder; later steps guard against a null
            // service from serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist handoff so the title and time reflect
            // the service as soon as it is reachable.
            Radio80080.this.updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                if (isPaused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Both the local playlist and the service are needed for the handoff; if the playlist
            // has not been loaded yet, the PLAYLIST_LOADED receiver performs the same handoff
            // later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service already has a playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 and auto-start off are set every time this activity hands
                        // a playlist to the service, so each entry point leaves the service in the
                        // same mode.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An index from the launch intent wins over the generic request for track 0; both
                // requests are cleared so a later rebind does not start playback again.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private TrackInfoLoader loadingTask;
    /**
     * Inflated in onCreateDialog for dialog 2; kludgeLastMaxEms fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the last track-info result. displayTrackInfo writes them,
     * kludgeLastMaxEms renders them, and they travel through the saved instance state so the
     * dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is saved as a
     * parcelable so onCreate can tell a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared against a stream URI by isNewBad7Html to pick between a stream query and empty
     * info; restored from the saved state.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist is built by the playlist manager rather than straight from resources;
     * it decides whether onCreate loads a saved file, whether onStop saves and whether onRestart
     * refreshes.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Track index requested by the launch intent extra "AutoPlayTrack"; -1 means none. It is
     * consumed once the service and playlist are both ready.
     */
    private int autoPlayTrack = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress records that the refresh spinner should be running even if the menu item
     * does not exist yet; needRefreshAction decides whether the refresh item stays in the menu at
     * all.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    private Radio80080.CacheSyncTask cacheTask;

    /**
     * Starts a fresh CacheSyncTask, cancelling any earlier one so only one scan runs; a new task
     * object is needed each time because an AsyncTask can execute only once.
     */
    private void startCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Request to start track 0 once both playlist and service exist; onCreate clears it and
     * refreshPlaylistView or the connection callback consumes it.
     */
    private boolean pendingAutoPlay;
    private boolean retainedInstance;

    private Radio80080.AudioServiceReceiver audioServiceReceiver;
    private Radio80080.SetRingtoneReceiver ringtoneReceiver;
    private Radio80080.PlaylistManagerReceiver playlistReceiver;
    /**
     * Flags gating the sound, share and menu-share entries; all are true here, so every entry is
     * offered when its other conditions hold.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    private Playlist playlist;
    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible, so while the service is
     * paused the time appears to blink; the Playing, Preparing and Stopped broadcasts stop it and
     * force the view visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second. The loop reschedules itself only while the service
     * reports playing, so pausing or stopping ends it without explicit removal; a position of -1
     * means no position and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                String result;
                // The seek bar is optional in the inflated controls; without it only the time text
                // is updated and the next tick is posted on the time view instead.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        result = TimeFormatter.format(position);
                        Radio80080.this.setCurrentTime(result);
                    } else {
                        seekBar.setProgress(position);
                        Radio80080.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String title = TimeFormatter.format(position);
                        Radio80080.this.setCurrentTime(title);
                    } else {
                        Radio80080.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Once the cache service binds, it picks the shared cache file, asks for this screen's own
     * cache file to be loaded, and starts a sync so the row indicators match what is on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio80080_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadingTask = null;
        }
    };

    public Radio80080() {
    }

    /**
     * Preferences file shared by audio screens, holding the PLAYLIST_MODE and REPEAT_MODE choices;
     * it is separate from getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
    }

    /**
     * Builds the event name by lowercasing the type, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String name = getString(R.string.Radio80080_activity_title);
        return name;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than being fixed in
        // code.
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared checker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The text is cached in statusText so it survives recreation and so the Stopped handling can
     * compare it with the no-track text; the view is looked up lazily because onStop drops the
     * reference.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Refreshes title, time and play/pause buttons only when the service holds this playlist. The
     * title is rewritten only when trackTitleView is null, which happens after onStop or playTrack
     * clears it, so a title set by a broadcast is not overwritten on every refresh.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String result;
                if (position != -1) {
                    result = TimeFormatter.format(position);
                    setCurrentTime(result);
                } else {
                    setCurrentTime("0:00");
                }
                // Removing the callback first keeps exactly one progress loop alive; without it
                // each refresh while playing would add another once-a-second poll.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // Runs for any state of a service on this playlist, so the buttons are right even when
            // no track is loaded.
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily for the same reason as setTrackTitle; if the layout lacks it the
     * text is silently dropped.
     */
    private void setCurrentTime(String status) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(status);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position and fires any deferred auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80080);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListScroll();

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a session already running on this playlist is not restarted. Example: service paused on
        // this playlist and autoPlayTrack 2 means no play call, and autoPlayTrack is still reset
        // to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress shown
     * while a lookup runs. Closing dialog 2 by OK or cancel clears showingTrackInfo so
     * kludgeLastMaxEms stops repainting it and the saved state records it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and forgets the requested
                // item; removeDialog discards the managed dialog so the next request builds a new
                // one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * For dialog 3 this starts the lookup chosen by the item kind: a stream query for a live
     * stream whose URI differs from lastBad7Html, immediate empty info for other live streams, an
     * asset metadata task for bundled files, and a remote metadata task otherwise. Results come
     * back through the listener classes constructed here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs every time dialog 2 is shown, so a recreated dialog is refilled from the saved
            // trackInfo fields.
            kludgeLastMaxEms();
        } else if (id == 3) {
            final AudioItem requestedItem = pendingTrackItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    if (isNewBad7Html(requestedItem.uri)) {
                        pendingTrackItem = requestedItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio80080_StreamInfoListener(this, requestedItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    displayTrackInfo(requestedItem, TrackInfo.empty());
                    return;
                }
                pendingTrackItem = requestedItem;
                Radio80080_MetadataCallback metadataListener = new Radio80080_MetadataCallback(this, requestedItem);
                // Asset items are opened from the APK through AssetManager; the file descriptor is
                // handed to the task, which reads the metadata off the UI thread.
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = requestedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path example: folder "radio" with uri "a.mp3" gives "radio/a.mp3";
                        // a null or empty folder gives plain "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio80080_TrackInfoFallback(this, requestedItem));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{requestedItem.uri});
                return;
            }
            // Reached only when no item was recorded before showDialog(3);
            // Radio80080_TrackInfoError is posted on the handler and the case is logged.
            if (handler != null) {
                handler.post(new Radio80080_TrackInfoError(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void kludgeLastMaxEms() {
        // Nothing is painted unless the dialog is marked as showing and its view exists; otherwise
        // a stale call after closing would write into a discarded view.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // An empty or missing title falls back to the track_has_no_title string, so the title
            // row is never blank.
            titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        // Each optional section has a heading, a divider line and a text view. All three are shown
        // with 0 (View.VISIBLE) when the value is non-empty and hidden with 8 (View.GONE)
        // otherwise, so empty sections take no space; artist, album and year follow the same
        // pattern.
        View labelView = this.trackInfoView.findViewById(R.id.artist_heading);
        View dividerView = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (labelView != null) {
                labelView.setVisibility(0);
            }

            if (dividerView != null) {
                dividerView.setVisibility(0);
            }

            if (textView != null) {
                textView.setText(this.trackInfoArtist);
                textView.setVisibility(0);
            }
        } else {
            if (labelView != null) {
                labelView.setVisibility(8);
            }

            if (dividerView != null) {
                dividerView.setVisibility(8);
            }

            if (textView != null) {
                textView.setVisibility(8);
            }
        }

        labelView = this.trackInfoView.findViewById(R.id.album_heading);
        dividerView = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (labelView != null) {
                labelView.setVisibility(0);
            }

            if (dividerView != null) {
                dividerView.setVisibility(0);
            }

            if (textView != null) {
                textView.setText(this.trackInfoAlbum);
                textView.setVisibility(0);
            }
        } else {
            if (labelView != null) {
                labelView.setVisibility(8);
            }

            if (dividerView != null) {
                dividerView.setVisibility(8);
            }

            if (textView != null) {
                textView.setVisibility(8);
            }
        }

        labelView = this.trackInfoView.findViewById(R.id.year_heading);
        dividerView = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (labelView != null) {
                labelView.setVisibility(0);
            }

            if (dividerView != null) {
                dividerView.setVisibility(0);
            }

            if (textView != null) {
                textView.setText(this.trackInfoYear);
                textView.setVisibility(0);
            }
        } else {
            if (labelView != null) {
                labelView.setVisibility(8);
            }

            if (dividerView != null) {
                dividerView.setVisibility(8);
            }

            if (textView != null) {
                textView.setVisibility(8);
            }
        }

        // displayTrackInfo puts the stream's status and listener counts here; for non-stream items
        // it is empty, so this section hides.
        labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        dividerView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (labelView != null) {
                labelView.setVisibility(0);
            }

            if (dividerView != null) {
                dividerView.setVisibility(0);
            }

            if (textView != null) {
                textView.setText(this.trackInfoShoutcast);
                textView.setVisibility(0);
            }
        } else {
            if (labelView != null) {
                labelView.setVisibility(8);
            }

            if (dividerView != null) {
                dividerView.setVisibility(8);
            }

            if (textView != null) {
                textView.setVisibility(8);
            }
        }

        labelView = this.trackInfoView.findViewById(R.id.description_heading);
        dividerView = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        // The description section also restores the saved scroll offset, posted so it runs after
        // layout, when the scroll view has content height to scroll into.
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (labelView != null) {
                labelView.setVisibility(0);
            }

            if (dividerView != null) {
                dividerView.setVisibility(0);
            }

            if (textView != null) {
                textView.setText(this.trackInfoDescription);
                textView.setVisibility(0);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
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
            if (labelView != null) {
                labelView.setVisibility(8);
            }

            if (dividerView != null) {
                dividerView.setVisibility(8);
            }

            if (textView != null) {
                textView.setVisibility(8);
            }
        }
    }

    /**
     * From Android 6.0 on, writing system settings needs a separate grant the user gives in system
     * settings; on earlier versions the manifest permission is enough, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the action and position, then asks the user to open the write-settings screen for
     * this package. The screen is started for result with request code 50, and onActivityResult
     * resumes the chain; declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsThenSet(final int type, final int pos) {
        this.pendingPermRequest = type;
        this.pendingPermType = pos;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        });
    }

    /**
     * Second step for sound actions: it ensures storage write permission and then sets the sound.
     * If permission is already granted, the action code is mapped to a sound type at once (1 to 1,
     * 2 to 2, 3 to 4); otherwise the request code equals the action code so
     * onRequestPermissionsResult can apply the same mapping.
     */
    private void requestPermissionThenSet(int type, final int pos) {
        this.pendingPermRequest = type;
        this.pendingPermType = pos;
        // checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means the
        // permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // If the user denied the permission before, an explanation dialog is shown first and
            // the system request is sent only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio80080.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermRequest);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setTrackAsSound(pos, 1);
                    break;
                case 2:
                    setTrackAsSound(pos, 2);
                    break;
                case 3:
                    setTrackAsSound(pos, 4);
                    break;
            }
            // Pending state is cleared only on this synchronous path; the asynchronous paths clear
            // it in the dialog callbacks or in onRequestPermissionsResult.
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as read-only or
     * removed, counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE, as on devices
     * without a radio; it gates the ringtone entry and the ringtone action.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification, 4 alarm. Any other value,
     * including the action code 3, throws IllegalArgumentException, so callers must pass the
     * mapped type rather than the menu action code.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            default:
                if (type == 4) {
                    nameId = R.string.alarm_sound;
                } else {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
        }

        return this.getString(nameId);
    }

    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }

        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80080");
    }

    /**
     * Moves the playlist's current index, then starts the service on the item at that position.
     * Nothing is sent if the adapter has no item there or the service is not bound. trackTitleView
     * is cleared so the next updatePlaybackUi reads the new title from the service.
     */
    private void playTrack(int p) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(p);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(p) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play intent goes through startService so the service keeps running after this
            // activity unbinds; TRACK_INDEX tells it which entry to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", p);
            this.startService(intent);
            this.trackTitleView = null;
            // If the service was not bound yet, binding here makes onServiceConnected refresh the
            // UI once it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds share text wrapped in the listening_to format. Example: title "Live", artist "Band",
     * no album or year gives "Live (Band)"; adding album "Hits" and year Y gives "Live (Hits,
     * Band, Y)". A URL item gets its uri appended after a space. Without a title the uri alone is
     * used, and a null item leaves the text empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added only when at least one of album, artist or year is non-empty;
                // a title alone is used unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if (item.hasUrl()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else {
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, result);
    }

    /**
     * Each entry carries the action as its group id and the list position as its item id, which
     * onContextItemSelected decodes. Track info is offered only for a real item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop need a bound service; prev and next go
     * through the service when it holds this playlist, and otherwise only move the local current
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for index 0.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80080");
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the saved or
                // current mode, and a toast names the new state.
                Playlist.ShuffleMode shuffle = this.getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String text = this.getString(R.string.audio_shuffle_is_on);
                    Radio80080.this.setShuffleMode(shuffle, text);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = this.getString(R.string.audio_shuffle_is_off);
                    Radio80080.this.setShuffleMode(shuffle, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String text;
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        text = this.getString(R.string.repeating_current_song);
                        Radio80080.this.setRepeatMode(repeat, text);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        text = this.getString(R.string.repeating_all_songs);
                        Radio80080.this.setRepeatMode(repeat, text);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        text = this.getString(R.string.repeat_is_off);
                        Radio80080.this.setRepeatMode(repeat, text);
                }
            }
        }

    }

    /**
     * Final step of the sound actions. It refuses with a toast when external storage is not
     * mounted, the playlist or item is missing, the item is a live stream, or a ringtone is
     * requested on a device without telephony; otherwise SetRingtoneService receives the item, its
     * folder and the sound type.
     */
    private void setTrackAsSound(int pos, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String typeName = this.getSoundTypeName(soundType);
                        Object[] formatArgs = new Object[] { typeName };
                        String text = this.getString(R.string.unable_to_set_live_stream, formatArgs);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            String typeName = this.getSoundTypeName(soundType);
            Object[] formatArgs = new Object[] { typeName };
            String text = this.getString(R.string.unable_to_set_no_external_storage, formatArgs);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Menu items carry the list position as their item id and the action as their group id.
        // The group ids must match those used in onCreateItemContextMenu: 1 to 4 for sounds and share, 6
        // for track info.
        if (index != -1) {
            // Unknown groups fall through to the superclass, and every handled group returns true
            // even when its preconditions fail and nothing happens.
            switch (item.getGroupId()) {
                case 1:
                    // Each sound action first checks the write-settings grant; if it is missing,
                    // the settings prompt runs first and onActivityResult continues to the storage
                    // permission step.
                    if (ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(1, index);
                        } else {
                            this.requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(2, index);
                        } else {
                            this.requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(3, index);
                        } else {
                            this.requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Sharing uses the item's formatted text and falls back to the station
                        // name; with no playlist or item a toast is shown and no share intent
                        // starts.
                        Intent intent = null;
                        int msgId;
                        if (this.playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String text = getNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msgId = R.string.error_no_playlist;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingTrackItem to decide which lookup to start.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-then-play: the play request is wrapped in a PendingIntent the cache
                // service fires when the download ends, along with a second PendingIntent that
                // reloads the saved playlist first. Each PendingIntent gets its own request code
                // from RequestCodes.next() so the system does not treat the two as one.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            int reqCode = RequestCodes.next();
                            Playlist loadingPlaylist = playlist;
                            String title = selectedItem.title;
                            final Class theClass = AudioService.class;
                            final Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, theClass);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                            if (loadingPlaylist != null) {
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", loadingPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio80080_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                            }

                            Intent playlistIntent = Radio80080_PlaylistManager.createLoadIntent(this, "Radio80080_playlist.json");
                            int listReqCode = RequestCodes.next();
                            PendingIntent pendingListIntent = PendingIntent.getService(this, listReqCode, playlistIntent, 0);
                            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", pendingListIntent);
                            PendingIntent pi = PendingIntent.getService(this, reqCode, intent, 0);
                            if (pi != null) {
                                // The bound cache service is called directly; when it is not
                                // bound, the same request is sent as a DOWNLOAD intent with the
                                // autoplay PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(selectedItem.uri, false, true, pi);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", pi);
                                    this.startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio80080");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playing, skipped for live streams and items that are not
                // downloadable.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Both groups play the chosen position directly.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80080");
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so the menu cannot pause an unrelated track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // Resets the saved play progress of the chosen row to 0. For the service's current
                // track, playback is stopped first so the reset is not overwritten by the running
                // player; the list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean deleteStreamData = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        boolean updateUi = false;
                        if (deleteStreamData) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            updateUi = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            updateUi = true;
                        }

                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, either through the bound cache service or through a
                // DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
                                this.startService(cacheIntent);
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
     * Mirrors AudioService broadcasts onto the controls. Every broadcast is ignored unless the
     * service holds this playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio80080.this.isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on anything
                // else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    case Playing:
                        Radio80080.this.updatePlaybackUi();
                        Radio80080.this.updatePlayPauseVisibility(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the time visible but blinking, and the play button returns
                    // because updatePlayPauseVisibility is given false.
                    case Paused:
                        Radio80080.this.updatePlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            Radio80080.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio80080.this.updatePlayPauseVisibility(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio80080.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and time; the title is blanked unless it already
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio80080.this.setCurrentTime("0:00");
                        Radio80080.this.updatePlayPauseVisibility(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String status = "";
                            Radio80080.this.setTrackTitle(status);
                        }
                        break;
                }
                // After any state change the rows are redrawn and the cache states resynced, so
                // per-row indicators such as playing, paused or streaming follow the service.
                RecyclerView.Adapter adapter = Radio80080.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                String text;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setCurrentTime(text);
                } else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    String title = TimeFormatter.format(position);
                    setCurrentTime(title);
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                Radio80080.this.setTrackTitle(title);
            } else if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (title != null) {
                    Radio80080.this.setTrackTitle(title);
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
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, reset repeat to OFF, apply the saved shuffle mode, sync it with the
     * service and redraw the list. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: false with no service, true when
                // the service has no playlist, otherwise whether the service's playlist matches
                // the one being replaced. Only then is the new playlist pushed to the service.
                boolean partOfService = true;
                if (audioService == null) {
                    partOfService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        partOfService = servicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Radio80080_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is saved back right away; the expanded case skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (partOfService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && Radio80080.this.isPlayingThisPlaylist()) {
                        boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (isPaused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean partOfService = true;
                if (audioService == null) {
                    partOfService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        partOfService = servicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Radio80080_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (partOfService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even if the manager had no playlist to give.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                    }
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

    /**
     * Hands a newly loaded playlist to the service while keeping the service's position. A service
     * playlist that is a different playlist is left in place and the method returns early. When
     * the contents differ but the identity matches, the current index is found again: the
     * service's index if it still points at its current item, otherwise a search by item and then
     * by uri.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Align the current position with the service's current track
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4 but the item there is no longer the one
                    // playing; the playing item is looked up in the new playlist, by uri if the
                    // item search fails, and if it is missing the index stays unchanged.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist copies the service's playback state, which saveListState later
                // persists.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, so it receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's state
     * and current index, in this activity's private preferences; commit writes synchronously so
     * the value exists before the activity may be killed.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollY == RecyclerView.NO_POSITION) scrollY = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollY);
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
     * Scrolls back to the stored row, defaulting to the top; scrollToPosition tolerates a list
     * that is not laid out yet.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist and persists its name. Menu
     * callers pass a null message, so only the button path shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * The service receives the repeat mode through its own setter rather than through its
     * playlist, then the local playlist and preferences follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text instead of queueing messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * A saved preference wins, then the local playlist, then the service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String saved = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffle = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffle;
    }

    /**
     * Request codes 1, 2 and 3 are the action codes from requestPermissionThenSet, mapped to sound
     * types 1, 2 and 4. An empty result array means the request was cancelled. The pending request
     * is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermType, 1);
                }
                break;
            } case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermType, 2);
                }
                break;
            } case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * The same click listener serves both buttons; the listeners switch on which to tell positive
     * from negative.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant now exists and a
     * request is still pending, the chain continues to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermRequest != -1 && this.pendingPermType != -1) {
                    requestPermissionThenSet(this.pendingPermRequest, this.pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores the track-info and refresh state, reads the
     * auto-play request from a fresh launch, then obtains the playlist: loaded through the manager
     * when expandable, built from resources otherwise, or awaited from a manager that is already
     * loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio80080_activity_title);

        // The controls layout is swapped into the stub at run time; if inflation yields nothing
        // the stub is hidden.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) pauseButton.setOnClickListener(this);
        if (this.stopButton == null) this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        if (this.stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain the recycler; playTrack and the receivers use it without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.stationId == -1) {
            this.stationId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item saved mid-lookup also counts as a track-info request, so the playlist load
            // below does not use the 24-hour cache window.
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // The launch intent is read only on a fresh start; after recreation the auto-play request
        // was already consumed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Radio80080_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio80080_track_types, R.array.Radio80080_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age of the saved playlist file accepted for
                // a normal start; while track info is shown or being restored, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio80080/radio_playlist_38";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio80080_track_files,
                        R.array.Radio80080_track_titles,
                        R.array.Radio80080_track_descriptions,
                        R.array.Radio80080_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio80080_track_types, R.array.Radio80080_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio80080_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Opaque white is the sentinel meaning take the color from the toolbar theme.
        this.applyToolbarTheme(0xFFFFFFFF);
    }

    /**
     * With the white sentinel, the accent comes from the toolbar theme's text color if the theme
     * attribute resolves; any other value is used directly. The text color is a secondary color
     * derived from the accent, and the play, pause and stop icons and both text views are tinted.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == 0xFFFFFFFF) {
            int themeColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                int tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColor));
                this.accentColor = tint;
            }
        } else {
            this.accentColor = toolbarColor;
        }
        this.textColor = this.accentColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.textColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.accentColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Collapsing the action view stops the spinner; the flag is cleared so a rebuilt menu does not
     * restart it.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void showRefreshSpinner() {
        // Remember to start the spinner once the menu item exists
        refreshInProgress = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Share is pinned to the action bar when enabled. The refresh item is kept only for expandable
     * playlists, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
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
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels the lookup so its result cannot reach a destroyed activity, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean dummy = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first so the rebuilt list comes back at the same
            // row, then asks the manager to expand again.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80080");
                Analytics.logEvent("Radio", "Refresh", null);
                dummy = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dummy = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                dummy = true;
                break;
            // The share text prefers the service's now-playing text plus the current item's URL;
            // without a service track, the playlist's current item is formatted; if both are empty
            // the station name is used.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sendIntent);
                dummy = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                String msg = null;
                Radio80080.this.setShuffleMode(shuffle, msg);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = null;
                Radio80080.this.setShuffleMode(shuffle, msg);
                break;
            }
            // Repeat menu items act only with a playlist, unlike the shuffle items, which work
            // without one.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    String msg = null;
                    Radio80080.this.setRepeatMode(repeat, msg);
                    dummy = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    String msg = null;
                    Radio80080.this.setRepeatMode(repeat, msg);
                    dummy = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    String msg = null;
                    Radio80080.this.setRepeatMode(repeat, msg);
                    dummy = true;
                }
        }

        return dummy || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position is saved whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * For expandable playlists, coming back re-expands if the manager's last state was EXPANDED,
     * or reloads the saved file within the 24-hour window if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio80080_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the lookup in progress, the track-info fields, the dialog's scroll offset while it is
     * showing, and the refresh and title state read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent of player type 3 unless a binding exists or is under
     * way, binds the cache service, and registers the three local receivers only if onStop has
     * released them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Called even before the bind completes; with no service it does nothing, and
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then stops the cache
     * scan, unbinds both services and unregisters the receivers in the same order as onStart set
     * them up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio80080_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The progress loop ends here; onStart's updatePlaybackUi starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // Dropping the cached views makes updatePlaybackUi and setTrackTitle look them up again
        // after the next onStart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through its
     * static setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylist() {
        final Class theClass = Radio80080_PlaylistManager.class;
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.action.SAVE", null, this, theClass);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80080_playlist.json");
        Radio80080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, modes and owner class,
     * passes the resource arrays to expand from, and asks it to save the result; the spinner runs
     * until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio80080_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio80080/radio_playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio80080_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80080_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80080_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80080_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80080_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80080_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio80080.PlaylistManager.action.LOAD", null, this, Radio80080_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80080_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Pause shows only when the service is playing this playlist; in every other case play shows,
     * so exactly one of the two is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean matchingPl = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (matchingPl) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (matchingPl) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the bound service holds this playlist, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Any swatch other than the white sentinel becomes the controls' background, and the swatch's
     * text color retints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    /**
     * Reconciles cache entries with files on disk and with the service. A cached flag whose file
     * is gone, or whose storage is unmounted, is cleared. A DOWNLOADED entry is flagged if its
     * file exists and reset to NONE otherwise. QUEUED entries start downloading when the network
     * allows. Stale PLAYING or STREAMING entries become STOPPED, and the current track takes the
     * service's state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio80080 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean updateUi = false;
            AudioItem audioItem;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean enableOfflinePlay = isExternalStorageMounted();
                boolean downloadQueuedTracks = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item, and currentTrack is false for every row because it also
                    // requires samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each item so a sync cancelled by onStop or a newer
                    // sync stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(currentItem);
                            boolean currentTrack = samePlaylist && sameItem;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(path);
                                if (item.cached) {
                                    boolean stillDownloaded = false;
                                    if (enableOfflinePlay && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File test = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        stillDownloaded = test.exists();
                                    }

                                    if (!stillDownloaded) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        updateUi = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillDownloaded = false;
                                    if (enableOfflinePlay && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File test = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        stillDownloaded = test.exists();
                                    }

                                    if (stillDownloaded) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                if (downloadQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!currentTrack) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }
                            if (currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(path);
                                if (item.cached) {
                                    boolean stillDownloaded = false;
                                    if (enableOfflinePlay && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File test = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        stillDownloaded = test.exists();
                                    }

                                    if (!stillDownloaded) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        updateUi = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillDownloaded = false;
                                    if (enableOfflinePlay && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File test = new File(activity.audioCacheService.getFilePath(item.fileName));
                                        stillDownloaded = test.exists();
                                    }

                                    if (stillDownloaded) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any entry changed and the rows need
            // redrawing.
            return updateUi;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updateUi = (Boolean)result;
            // A cancelled task never touches the list, even if it changed entries before stopping.
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the lookup state, then on the UI thread closes the progress dialog, fills the
     * trackInfo fields and opens dialog 2, whose onPrepareDialog paints them. Artist, album and
     * year are always blanked, so only title, stream and description sections can appear.
     */
    void displayTrackInfo(final AudioItem item, final TrackInfo info) {
        dismissLoadingTrackInfoDialog();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The shared TrackInfo.empty() instance is compared by reference and means no
                    // stream data, as for a live stream skipped by isNewBad7Html or an asset.
                    if (info != null && info != TrackInfo.empty()) {
                        String shoutCastInfo;
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", two
                            // line breaks, then "Tune".
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        shoutCastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCastInfo += lineSep;
                        shoutCastInfo += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        shoutCastInfo += lineSep;
                        shoutCastInfo += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        shoutCastInfo += lineSep;
                        shoutCastInfo += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        shoutCastInfo += lineSep;
                        shoutCastInfo += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = shoutCastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    scrollTrackInfoToTop();
                    showingTrackInfo = true;
                    showDialog(2);
                    String eventAction = "Valid 7.html";
                    boolean isNew = isNewBad7Html(item.uri);
                    if (!isNew) {
                        eventAction = "Invalid 7.html";
                    }
                    Analytics.logEvent("Radio", "Show Track Info", eventAction);
                }
            });
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void dismissLoadingTrackInfoDialog() {
        // Clearing pendingTrackItem here keeps onSaveInstanceState from recording a finished
        // lookup as still running.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resetting the stored offset makes kludgeLastMaxEms scroll a new dialog to the top instead of
     * to the previous track's position.
     */
    void scrollTrackInfoToTop() {
        // A newly opened info dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Returns true only for a non-null value that differs from lastBad7Html. Example: lastBad7Html
     * "u1" gives true for "u2", false for "u1" and false for null.
     */
    private boolean isNewBad7Html(String body) {
        boolean isNew = false;
        if (body != null) {
            if (!body.equals(lastBad7Html)) {
                isNew = true;
            }
        }
        return isNew;
    }
}
