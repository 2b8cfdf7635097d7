/*
 * Shows a radio station list with play, pause and stop controls, drives playback through a bound
 * AudioService, and tracks downloaded copies through a bound AudioCacheService. The list is built
 * from resource arrays or, when those arrays need expanding, obtained from the
 * Radio68140_PlaylistManager service. PlaylistManagerReceiver turns that service's local
 * broadcasts into a new playlist and passes it to the audio service. AudioServiceReceiver mirrors
 * playback state into the controls, but only while the service holds this screen's list. Row
 * context menus dispatch by group id to ringtone setting behind permission checks, sharing, an
 * asynchronously filled track info dialog and cache actions.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, which is why refreshPlaylistAdapter passes this
 * activity to the adapter constructor three times.
 */
public class Radio68140 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * These three values serve both as context menu group ids and as runtime permission request
     * codes, so onRequestPermissionsResult can map a returned code straight back to a ringtone,
     * notification or alarm action.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Only this request code makes onActivityResult resume a ringtone action that was waiting for
     * system settings write access.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These are legacy managed-dialog ids for showDialog and removeDialog.
     * MetadataTrackInfoCallback and UnableToGetTrackInfoRunnable use the literal values 2 and 3,
     * so these constants have to keep those values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * This player type is written into the audio service and into every play intent the activity
     * builds.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * These are age limits in milliseconds for loadPlaylist: HOURLY is 3,600,000 and DAILY is
     * 86,400,000, which still fits in an int.
     */
    private static final int HOURLY = 60 * 60 * 1000;
    private static final int DAILY = 24 * HOURLY;
    private static boolean sFirstLaunch = true;

    /**
     * A single checker is shared by every instance, and isParentReachable queries it with this
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1; it then also becomes the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Holds the last text written to the title view even when that view is missing. It is saved
     * and restored across recreation, and the stopped-state handlers compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * binding completes, which is why almost every UI path checks it first.
     */
    private AudioService audioService;

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart
     * prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache related services and AsyncTasks
    private boolean cacheBound;
    /**
     * While this is null, download and delete actions start the cache service with an intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated anew each time onCreateDialog builds the track info dialog, and read by
     * updateTrackInfoViews and onSaveInstanceState.
     */
    View trackInfoView;

    /**
     * These values feed the track info dialog. They are written to the saved state and read back
     * in onCreate, so the dialog shows the same text after recreation; trackInfoScrollY is the
     * vertical offset of the description scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum;
    String trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog consumes it. clearTrackInfo or cancelling the dialog clears it,
     * and it is parcelled into the saved state so a fetch in progress is marked for restoration.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Kept so that the progress dialog's cancel listener and onDestroy can cancel the running
     * lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Because the field is volatile, a write on one thread is visible to reads on other threads.
     * isNewBadHtml compares a stream URI against it, and its value survives recreation through the
     * saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that the playlist manager service must expand.
     * In that case the list is loaded, saved and refreshed through that service, and the refresh
     * action is kept in the menu.
     */
    private boolean playlistIsExpandable;
    /**
     * Checked by onServiceConnected and refreshPlaylistAdapter, which play the first track while
     * it is set and then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains state for a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    /**
     * Used to remember the first fully visible row in saveListPosition and to scroll back to it in
     * restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null whenever the refresh action was removed from the menu; start and stop of the refresh
     * animation do nothing to the menu without it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it late; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * lists, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be on screen. The OK button and cancelling both
     * clear it, and updateTrackInfoViews fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. It is replaced when the playlist manager reports a load or an
     * expansion, and it is compared with the service's list through isSameAs to decide whether
     * broadcasts concern this screen.
     */
    private Playlist playlist;

    private TrackInfoLoader trackInfoLoader;

    /**
     * These views are looked up lazily, so a null means "not found yet". onStop drops the seek bar
     * and title references so that they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The value -1 means unresolved. onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallback passes it to AppInfo.getAppName.
     */
    int themeColorIndex = -1;

    /**
     * These hold the menu group and the playlist index of a ringtone action that is waiting for a
     * permission, with -1 meaning nothing waits. They are set before asking and reset on denial,
     * on cancel, or after the action runs, so the result handlers know what to resume.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItemId = -1;

    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that each showToast call updates its text and shows it again, instead
     * of creating a new Toast per message.
     */
    private Toast toast = null;

    /**
     * These colours start from a fixed default and are overwritten by applyToolbarColor, which
     * onCreate calls and which runs again whenever a swatch arrives.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarSecondaryColor = -536870913;

// Playback UI

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued and cleared only in onStop together with serviceBound,
     * so onStart does not bind a second time while a connection is still on its way.
     */
    private boolean serviceBindPending = false;

    /**
     * Each of these flags gates both the matching context menu item and its handler in
     * onContextItemSelected; the share action flag controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

// Blinking track title vars

    private boolean trackTitleBlinkState = false;

    /**
     * A Handler created without a Looper binds to the thread that constructs the activity, which
     * is the main thread, so Runnables posted here can touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The row to play as soon as both the playlist and the service are available, taken from the
     * launch intent's AutoPlayTrack extra, with -1 meaning none. Whichever of onServiceConnected
     * and refreshPlaylistAdapter sees it first plays it and resets it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * When the service connects, the activity refreshes the controls and then reconciles
     * playlists. If the service already holds an equal list, the screen adopts the service's
     * object so that index and state come from the service. If the service is empty, the service
     * is given this screen's list. Any pending autoplay runs last, once the service knows which
     * list it plays.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder exposes the service through a reference that can yield null, so every use
            // of audioService below is guarded.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused track of this list resumes the blinking elapsed time that signals the
            // pause.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // Only an absent or empty service list is replaced. A different non-empty list is
                // left untouched, so playback of another screen's list carries on.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Keep the playlist the service is already using
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.playerType = PLAYER_TYPE_RADIO;

                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                }

                // An explicit track index wins over the first-track autoplay. The return skips the
                // autoPlayPending branch, and both flags are cleared so the autoplay runs only
                // once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cancel(true) allows the running task's thread to be interrupted. The activity reference is
     * assigned before execute because doInBackground reads the playlist and both services through
     * it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Once the cache service connects, it selects the shared cache file, asks for this screen's
     * cache file to be loaded, and starts a sync so each row's cache badge reflects the stored
     * files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio68140_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The track info loader is dropped along with the cache connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick shows the elapsed-time view when the flag is true and hides it otherwise, then
     * flips the flag, so successive ticks alternate. stopTitleBlink stops the controller and
     * forces the view back to visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(trackTitleBlinkState ? View.VISIBLE : View.INVISIBLE);

                trackTitleBlinkState = !trackTitleBlinkState;
            }
        }
    });

    /**
     * Copies the service position into the time text, and into the seek bar when one exists, with
     * -1 shown as 0:00. It re-posts itself one second later only while the service reports
     * playing, so the loop ends by itself after a pause or stop. updatePlaybackUi starts it and
     * onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int pos;

                // Without a seek bar the loop is rescheduled through timeCurrentView, the same
                // view updatePlaybackUi posts to and onStop removes callbacks from.
                if (seekBar == null) {
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                } else {
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns true for any non-null URI that differs from lastBadHtml and false for null. For
     * example, with lastBadHtml null and html "x" the result is true, while html equal to
     * lastBadHtml gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Builds the title followed by the non-empty artist, album and year in parentheses, then the
     * URI when the item has a URL, and formats it into the listening_to string. For example, title
     * "Song", artist "A", no album, year "1999" and no URL give "Song (A, 1999)". An untitled item
     * uses its URI alone, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                nowPlaying = audioItem.title;

                // The parentheses are added only when at least one detail exists, and the branches
                // below put a comma only between details, never before the first one.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";

                    if (haveArtist) {
                        nowPlaying += artist;

                        if (haveAlbum)
                            nowPlaying += ", " + album;

                        if (haveYear)
                            nowPlaying += ", " + year;
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    } else if (haveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // The link follows the title and details, separated by one space when there is
                // text before it.
                if (audioItem.hasUrl()) {
                    // Append the link
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // No title, so put URI into title space
                nowPlaying = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Each added item's group id selects the action in onContextItemSelected, and its item id
     * carries the playlist index. An invalid index yields a menu with nothing added. Track info is
     * offered only for a non-null item, and the ringtone item only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemNumber) {
        if (playlist != null && playlist.isValidIndex(itemNumber)) {
            AudioItem audioItem = playlist.getItem(itemNumber);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // "Track Info" item
                menu.add(6, itemNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice())
                menu.add(1, itemNumber, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, itemNumber, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, itemNumber, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, itemNumber, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68140_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent class names come from a resource array rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies the mode to the service and to the local list, each only when present, then stores
     * the enum name under REPEAT_MODE with a synchronous commit. The toast is skipped for a null
     * or empty message, which is what the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // This is a fixed, shared preferences file, unlike the per-activity getPreferences file
        // that stores the list position.
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Whether the parent screen can be reached is answered by the shared checker for the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The mode is written to the local list and to the service's current list, which can be a
     * different object. Its enum name is stored under PLAYLIST_MODE, which getShuffleMode reads
     * before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist current = null;

        if (audioService != null)
            current = audioService.getPlaylist();

        if (current != null) {
            current.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            showToast(userMessage);
        }
    }

    /**
     * Called when an asynchronous lookup finishes. Pending state is cleared at once on the
     * caller's thread, and the dialog work is posted to the main thread. There the progress dialog
     * is removed, the fields are filled, the scroll is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo downloadResult) {
        // Async task has finished
        clearTrackInfo();

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    updateTrackInfo(audioItem, downloadResult);

                    prepareTrackInfoDialog();
                    // The flag must be set before showDialog, because showDialog runs
                    // onPrepareDialog, and updateTrackInfoViews fills the views only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With a real download result, the stream's song title is appended to the item title after two
     * line separators, and a status block is built on separate lines. That block holds the online
     * state, the current and unique listeners, the peak and maximum listeners and the bitrate.
     * Artist, album and year are blanked so values from an earlier metadata lookup do not linger,
     * and the description always comes from the item.
     */
    private void updateTrackInfo(AudioItem audioItem, TrackInfo downloadResult) {
        String shoutcastText;

        // The empty result is compared by reference against TrackInfo.empty().
        if (downloadResult != null && downloadResult != TrackInfo.empty()) {
            String nl = System.getProperty("line.separator");

            // For example, title "Station" and song "Tune" give "Station", a blank line, then
            // "Tune"; an empty song title leaves "Station" alone.
            if (downloadResult.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + nl + nl + downloadResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Any nonzero status selects the online label, and zero selects offline.
            shoutcastText = getString(downloadResult.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    nl +
                    getString(R.string.metadata_current_listeners,
                            downloadResult.currentListeners,
                            downloadResult.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners,
                            downloadResult.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners,
                            downloadResult.maxListeners) + nl +
                    getString(R.string.metadata_bitrate,
                            downloadResult.bitrate);
        } else {
            // No shoutcast data available
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then only
     * has its text replaced before each show.
     */
    private void showToast(String userMessage) {
        if (userMessage != null && userMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(userMessage);
                toast.show();
            }
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream, and that a ringtone is not requested on
     * a device without telephony. When all checks pass, it starts SetRingtoneService with the
     * item, the playlist folder and the type. Every failed check ends in a long toast naming the
     * type where relevant.
     */
    private void setRingtoneFromItem(int audioItemID, int ringtoneType) {
        String toastMessage = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index becomes a null item and falls through to the "could not
                // get selected item" message.
                AudioItem audioItem = playlist.isValidIndex(audioItemID) ? playlist.getItem(audioItemID) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        toastMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        Intent serviceIntent = new Intent(Radio68140.this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    }
                } else {
                    toastMessage = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                toastMessage = getString(R.string.error_no_playlist);
            }
        } else {
            toastMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
        }

        if (toastMessage != null) {
            Toast.makeText(Radio68140.this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending action first, because the user leaves for the system settings screen and
     * onActivityResult needs to know what to resume. OK opens the write-settings screen for this
     * package; the negative button or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(final int menuGroupID, final int audioItemID) {
        pendingPermissionRequest = menuGroupID;
        pendingPermissionItemId = audioItemID;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        break;

                    // The same listener serves both buttons, so every non-positive button lands
                    // here and drops the pending action.
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItemId = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    /**
     * One listener is attached to both buttons and tells them apart by the button argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String dialogMessage,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The result code is ignored and the grant is rechecked with canWriteSettings. The pending
     * action resumes only when both pending values are set, and it still passes through the
     * storage permission step in setRingtoneWithPermission. A denial clears the pending action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionItemId != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItemId);
                    }
                } else {
                    // Was denied
                    pendingPermissionRequest = -1;
                    pendingPermissionItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's list to the service and sends the play action with the list's
     * current index. Prev and next go to the service only while it holds this list. Otherwise they
     * just move the local list's index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch(view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent audioServiceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Radio68140.this,
                            audioService.getClass());

                    // Without a playlist the play action asks for track 0.
                    final int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;

                    audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackNumber);
                    audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                    startService(audioServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68140");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Radio68140.this,
                            audioService.getClass());

                    startService(audioServiceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio68140.this,
                            audioService.getClass());

                    startService(audioServiceIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Radio68140.this,
                            audioService.getClass());

                    startService(audioServiceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio68140.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Radio68140.this,
                            audioService.getClass());

                    startService(audioServiceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio68140.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The current mode is read through getShuffleMode, so a stored preference counts
                // even when the list holds another value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, "" + getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, "" + getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, "" + getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, "" + getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, "" + getString(R.string.repeat_is_off));
                        break;
                }

                break;
        }
    }

    /**
     * The group id selects the action and the item id is the playlist index. An item id of -1 and
     * unknown groups go to the superclass, and every handled group returns true even when its
     * action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemID = item.getItemId();
        final int groupID = item.getGroupId();

        if (itemID == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupID) {
            // When system settings are already writable, the action moves straight to the storage
            // permission step; otherwise write access is requested first and onActivityResult
            // continues from there. Each path ends in setRingtoneFromItem.
            case REQUEST_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemID);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemID);
                    }
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, itemID);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemID);
                    }
                }
                break;

            case REQUEST_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, itemID);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, itemID);
                    }
                }
                break;

            // Group 4 is the share item added in onCreateItemContextMenu. It shares the row's
            // now-playing text as plain text, or an error toast appears when no playlist or item
            // is available.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);

                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                // Use app name as fallback
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColorIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // The lookup does not start here: showing the progress dialog triggers
            // onPrepareDialog, which reads pendingTrackInfoItem and launches the right task.
            case 6:
                // Get Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemID);

                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemID);

                    // Only downloadable items that are not live streams are fetched.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct. The system treats
                        // PendingIntents with equal intents and the same code as one, without
                        // comparing extras, so a reused code could return an earlier intent
                        // carrying old extras.
                        int requestCode = RequestCodes.next();
                        final Playlist autoplayPlaylist = playlist;

                        final String trackTitle = audioItem.title;

                        Intent audioIntent = new Intent(
                                "com.mivorio.dev396765.app375028.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemID);
                        audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (autoplayPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                    autoplayPlaylist.id);
                        }

                        audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68140_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", trackTitle);
                        }

                        // A nested PendingIntent carries the request to load the saved playlist
                        // JSON, so whoever fires the play intent also receives a way to reload
                        // this list.
                        Intent loadPlaylistIntent = Radio68140_PlaylistManager.createLoadIntent(
                                this,
                                "Radio68140_playlist.json");

                        audioIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode,
                                audioIntent,
                                0);

                        if (autoplayIntent != null) {
                            // When the cache service is not bound, the download request and the
                            // play intent travel as extras of a start intent; otherwise they go
                            // through a direct call.
                            if (audioCacheService == null) {
                                Intent downloadService = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadService.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                downloadService.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(downloadService);
                            } else {
                                audioCacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio68140");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same guard and fallback as download-and-play, but no play intent is attached and
            // AUTOPLAY is false.
            case 12:
                // Download without playing
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemID);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadService = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadService.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                            downloadService.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);

                            startService(downloadService);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this group does nothing.
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemID);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Pause and stop act only when the service holds this list and the chosen row is its
            // current track, so they cannot interrupt another list's playback.
            case 16:
                // Pause playback
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);

                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            Radio68140.this,
                            audioService.getClass()));
                }
                break;

            case 17:
                // Stop playback
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);

                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio68140.this,
                            audioService.getClass()));
                }
                break;

            // Stored progress for the row's URI is reset to 0, and playback stops first when the
            // row is the current track of this list. The rows redraw whenever playback was stopped
            // or progress was reset.
            case 18:
            {
                // Remove from cache, stopping playback first when it is the current track
                boolean deletedCache = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemID), 0);

                        deletedCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemID), 0);

                        deletedCache = true;
                    }

                    if (deletedCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached file for the row, starting the cache service with a delete intent
            // when it is not bound.
            case 19:
            {
                // Delete from cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemID);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheService = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheService.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);

                            startService(cacheService);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
            {
                playTrack(itemID);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68140");
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores saved dialog and menu
     * state, and then obtains the playlist. It builds the list directly when the arrays need no
     * expansion, asks the manager to load it when they do, and waits for the manager's broadcast
     * when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        boolean restoringTrackInfo;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68140_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // setInflatedId(-1), which is View.NO_ID, leaves the inflated layout root with its own
            // id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View inflatedContentView = stub.inflate();
            if (inflatedContentView == null) {
                stub.setVisibility(View.GONE);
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

        if (themeColorIndex == -1) {
            themeColorIndex = AppInfo.getAppNameResId(this);
        }

        // The restored values rebuild the track info dialog text, its scroll offset, the title
        // text and the menu flags. A saved pending item also counts as restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check for autoplay request
        intent = getIntent();
        // The autoplay index is read only on a fresh launch, so recreating the activity after
        // rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, expandable lists are loaded from the saved JSON. Otherwise the
        // list is built here from the resource arrays with a fixed id, automatic source, the
        // stored shuffle mode and repeat off.
        if (!Radio68140_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio68140_track_types,
                    R.array.Radio68140_track_files);

            if (playlistIsExpandable) {
                // Update on Options Menu creation
                needRefreshAction = true;

                // Reload immediately when restoring track info, otherwise accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DAILY : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio68140/radio_playlist_28";

                Playlist.PlaylistExpander expander2 = expander.fromResources(this,
                        R.array.Radio68140_track_files,
                        R.array.Radio68140_track_titles,
                        R.array.Radio68140_track_descriptions,
                        R.array.Radio68140_track_types);

                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClassName = getClass().getName();

                playlist = expander2.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, its later broadcast delivers the list. Expandability is
            // recomputed only on a fresh launch, because a recreated activity restored both flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio68140_track_types,
                        R.array.Radio68140_track_files);
            }

            // startRefreshAnimation defers through startProgressWhenReady when the menu is not
            // built yet.
            if (Radio68140_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor use theme colours until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * The info dialog re-inflates trackInfoView each time it is created, and both OK and cancel
     * clear showingTrackInfo, so a saved state does not reopen it. The progress dialog's cancel
     * cancels the lookup and removes the managed dialog instead of just hiding it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does anything only while a lookup task is recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced into the toolbar with its icon when enabled and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and any animation requested before
     * the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);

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

        // refreshMenuItem is kept so that start and stop of the refresh animation can expand and
        // collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels the lookup so its callback does not act on a destroyed activity, and drops the
     * service reference; the unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass. Refresh saves the
     * list position before expanding again. The repeat items need a playlist. Share prefers the
     * service's now-playing text plus the current URL, then the local current item, and finally
     * the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        int itemID = item.getItemId();

        Playlist.ShuffleMode shuffleMode;

        switch (itemID) {
            case R.id.goto_current_track:
                Toast.makeText(Radio68140.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Save first position
                saveListPosition();

                // Expand the playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68140");
                Analytics.logEvent("Radio", "Refresh", null);

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                itemSelected = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                itemSelected = false;
                break;

            case R.id.share:
            {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String audioItemTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is excluded so that shared text never claims to be
                    // listening to "no track".
                    if (audioItemTitle != null && audioItemTitle.length() > 0 && !audioItemTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, audioItemTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();

                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    // Use app name as fallback
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Radio68140.this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                break;

            default:
                itemSelected = false;
        }

        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so that restoreScrollPosition can return to
        // it.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Runs on every showDialog. The info dialog just refreshes its views. The progress dialog
     * picks a lookup: live streams use StreamInfoTask unless their URI matches lastBadHtml, local
     * assets use AssetInfoTask, and other items use RemoteTrackInfoTask. Without a pending item, a
     * toast is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Only fetch the station's 7.html page when it didn't fail before
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            final StreamInfoTask trackInfoTask2 = new StreamInfoTask(
                                    new LoadTrackInfoListener(this, audioItem));

                            trackInfoTask = trackInfoTask2;
                            trackInfoTask2.execute(new String[]{audioItem.uri});
                        } else {
                            // Passing the TrackInfo.empty() instance makes updateTrackInfo take
                            // its no-data branch, so only the title and description appear.
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        MetadataTrackInfoCallback onInfoFinished = new MetadataTrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            // Local asset
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(onInfoFinished);

                            trackInfoTask = assetInfoTask;

                            try {
                                String localUri = audioItem.uri;
                                String localFolder = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3",
                                // while a null or empty folder opens the URI alone.
                                String fullUri = (localFolder != null && !"".equals(localFolder)) ?
                                        localFolder + "/" + localUri : localUri;

                                // openFd throws when the asset is missing or stored compressed,
                                // which lands in the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullUri)});
                            } catch(IOException e) {
                                e.printStackTrace();

                                // Couldn't open it.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    // The error runnable is posted, so it runs after
                                    // onPrepareDialog returns rather than inside it.
                                    mainHandler.post(new ErrorTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Remote request
                            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(onInfoFinished);

                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new UnableToGetTrackInfoRunnable(this));
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    /**
     * Drops references to the task and the pending item without cancelling the task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        // A fresh dialog starts at the top; a saved offset is used only when the state comes from
        // onSaveInstanceState.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // The title is always shown, using a placeholder when empty. Each of artist, album, year,
        // shoutcast and description shows its heading, divider and text together only when
        // non-empty, and otherwise hides all three with GONE. Missing views are skipped.
        if (showingTrackInfo && trackInfoView != null) {
            TextView tv = null;
            View heading = null;
            View line = null;
            boolean display = false;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            display = (trackInfoArtist != null && trackInfoArtist.length() > 0);
            if (display) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            display = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
            if (display) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            display = (trackInfoYear != null && trackInfoYear.length() > 0);
            if (display) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            display = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
            if (display) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            display = (trackInfoDescription != null && trackInfoDescription.length() > 0);
            if (display) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    {
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Restore the saved scroll position
                        if (scroll != null) {
                            // The scroll is posted so it runs after layout. ScrollView.scrollTo
                            // clamps to the content height, which is zero before layout, so an
                            // immediate call would stay at the top.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group that setRingtoneWithPermission passed. A granted first
     * result runs the matching action with the stored index, and empty arrays mean the request was
     * cancelled. For example, code 3 granted sets an alarm sound. The pending action is cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneFromItem(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneFromItem(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setRingtoneFromItem(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItemId = -1;
    }

    /**
     * For expandable lists only, returning to the screen refreshes the ad and checks the manager
     * status. EXPANDED starts another expansion, SAVED starts a load with the DAILY limit, and
     * other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio68140_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Update from file once a day
                loadPlaylist(DAILY);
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
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when present, because its absence is read back as null. The
     * scroll offset is captured from the live view only while the dialog is shown; otherwise no
     * offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the audio service once with its START action, and binds the
     * cache service while it is not connected. It then registers the three local receivers and
     * refreshes the controls. BIND_AUTO_CREATE creates each service if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent audioServiceIntent;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            audioServiceIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, because onStop both
        // unregisters it and resets the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * sync, unbinds both services and unregisters every receiver. It also drops cached views,
     * stops the progress loop and collapses the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist before we leave
        if (playlistIsExpandable && !Radio68140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // The title view reference is dropped so it is looked up again, and because
        // updatePlaybackUi sets the title only while this reference is null, the title is
        // refreshed from the service after a restart.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none arrived, so the stored toolbar colour and the controls background
     * stay as they were; the icon colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, the icon colour comes from the toolbar theme's text colour when that theme
     * resolves; otherwise the given colour is used. The secondary colour starts equal to the icon
     * colour and is derived from the theme when possible. The icon colour tints play, pause and
     * stop with SRC_IN and colours the title and time text.
     */
    private void applyToolbarColor(int overlappingViewsColor) {
        if (overlappingViewsColor == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (id != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            toolbarIconColor = overlappingViewsColor;
        }

        toolbarSecondaryColor = toolbarIconColor;

        {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (id != 0) {
                toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), toolbarIconColor);
            }
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);

        if (imageButton != null) {
            imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the manager a playlist built only from id, source, modes and owner, then asks it to
     * expand the resource arrays into the JSON file and save afterwards. The refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent(
                "com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio68140_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio68140/radio_playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The playlist is handed over through a static setter before the service starts, so the
        // service finds it when it handles the intent.
        Radio68140_PlaylistManager.setLoadedPlaylist(expander.build());

        expanderIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68140_track_files);
        expanderIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68140_track_titles);
        expanderIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68140_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68140_track_types);
        expanderIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68140_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);

        // Animate the "Refresh" button
        startRefreshAnimation();
    }

    /**
     * The result arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Load a saved list
        Intent i = new Intent(
                "com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.action.LOAD",
                null,
                this,
                Radio68140_PlaylistManager.class);

        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68140_playlist.json");
        i.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(i);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then restores the
     * saved scroll. With both list and service present, it runs any pending autoplay, but only
     * when the service is stopped, or paused on another list. The autoplay index is cleared even
     * when it could not play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio68140));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Restore list scroll position
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playingPlaylist = false;
            boolean canPlay = false;

            if (autoPlayTrackIndex >= 0) {
                playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // For example, a service paused on this same list gives canPlay false, so the
                // paused track is left as it is.
                canPlay = audioService.isStopped() || (audioService.isPaused() && !playingPlaylist);

                if (canPlay) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                canPlay = audioService.isStopped() || (audioService.isPaused() && !playingPlaylist);

                if (canPlay) {
                    // Start with the first item
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The list is handed to the manager through the static setter before the SAVE intent starts,
     * because the intent carries only the file name. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.action.SAVE",
                null,
                this,
                Radio68140_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68140_playlist.json");

        // Hand the current playlist to the manager
        Radio68140_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Records the pending action, then checks storage write permission. When it is missing, the
     * user either sees an explanation first or the permission is requested directly, and the
     * request code is the menu group. When it is granted, the action runs at once and the pending
     * values are cleared.
     */
    private void setRingtoneWithPermission(int menuGroupID, int audioItemID) {
        pendingPermissionRequest = menuGroupID;
        pendingPermissionItemId = audioItemID;

        boolean permissionRequired = ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED;

        if (permissionRequired) {
            permissionRequired = ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionRequired) {
                // Explain to the user first, then request the permission

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68140.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItemId = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroupID);
            }
        } else {
            switch (menuGroupID) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(audioItemID, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(audioItemID, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setRingtoneFromItem(audioItemID, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * When the service holds an equal list that does not match this screen's list, the service's
     * current track is relocated in the new list. The old index is kept if the same item is still
     * there; otherwise the item is searched first as an item, then by URI. Lists of another
     * identity return without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // For example, if the service plays item Y and the new list holds Y at index
                    // 2, the index becomes 2; when neither search finds Y, the index is left
                    // unchanged.
                    int trackIndex = oldPlaylist.getCurrentIndex();

                    // Find the track that is playing now in the new playlist
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new list inherits the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Resolves the name through the cache service and checks the file on disk. It returns false
     * when the service is missing or the name is null or empty, and CacheSyncTask calls it from
     * its background thread.
     */
    boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Every broadcast is ignored while the service holds another list. State changes update the
     * buttons, the blink and the progress, then redraw the rows and start a cache sync so the
     * badges follow the new state. Position, now-playing text and error broadcasts update the time
     * or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                // Audio service is playing something else, so we'll ignore it
                return;

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Preparing shows the pause button because updatePlayPauseButtons is
                        // called with true, and it zeroes the time before any position arrives.
                        setTimeText("0:00");

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop for the new
                        // playback.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startTitleBlink();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows as 0:00.
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. While the player is stopped, real text
                // is blanked unless the title currently shows no_track; for example, stopped with
                // "Song" on screen, the title becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * True whenever the service's list isSameAs this screen's list, whatever the playback state,
     * including paused or stopped; false when either list is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            playingThisPlaylist = playlist.isSameAs(current);
        }

        return playingThisPlaylist;
    }

    /**
     * Both the success and the error broadcast are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * A loaded or expanded list from the manager replaces this screen's list with repeat off and
     * the stored shuffle mode, syncs it with the service and redraws. The list goes to the service
     * only when no other list is installed there. A missing saved file triggers expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playWhenFinished = true;

            if ("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playWhenFinished becomes false when there is no service or the service holds a
                // different non-null list, so another screen's playback is not replaced.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playWhenFinished = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist manager_playlist = Radio68140_PlaylistManager.getLoadedPlaylist();

                if (manager_playlist != null) {
                    playlist = manager_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // The freshly loaded list is written straight back through the manager.
                    savePlaylist();

                    if (playWhenFinished) {
                        // audioService cannot be null here, because playWhenFinished is false
                        // whenever it is.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playWhenFinished = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist manager_playlist = Radio68140_PlaylistManager.getLoadedPlaylist();

                if (manager_playlist != null) {
                    playlist = manager_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Unlike a load, an expansion is not saved here; the manager was asked to save
                    // after expanding.
                    refreshPlaylistAdapter();

                    if (playWhenFinished) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                // The animation stops even when the manager had no list to deliver.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // It worked, nothing to report
            } else if ("com.mivorio.dev396765.app375028.Radio68140.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when the view cannot be found, so the saved state still
        // carries the title.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before the menu exists, only
     * the flag is set, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Priority is the stored PLAYLIST_MODE name, then the local list's mode, then the service's
     * mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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
     * Moves the local index first, then takes the item from the adapter. When an item exists and
     * the service is known, it installs this list in the service and sends the play action with
     * the index. The title view reference is dropped so updatePlaybackUi rewrites the title, and
     * an unbound service is bound with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (adapter != null) ?
                adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);

            Intent audioServiceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Radio68140.this,
                    audioService.getClass());

            audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);

            startService(audioServiceIntent);
            trackTitleView = null;

            if (serviceBound)
                updatePlaybackUi();
            else {
                serviceBindPending = true;
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resID);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The pause button shows only when playback is requested and the service holds this list;
     * otherwise the play button shows. For example, with another list playing, the play button
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The index comes from this activity's own preferences file, and a missing value gives 0,
     * which is the top row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible and the layout
     * manager returns -1. It also stores the list's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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

    /**
     * The view is forced visible because a blink stopped mid-cycle could otherwise leave it
     * hidden. Nothing happens while the time view is not found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so access counts as
     * granted; from API 23, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23 ||
                Settings.System.canWrite(this));
    }

    /**
     * A missing telephony service counts as a phone; otherwise any phone type other than NONE
     * does.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return telephonyService == null ||
                telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Checks if external storage is available for read and write
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Acts only while the service holds this list. It shows the position, or 0:00 when there is no
     * track or no position. Removing callbacks before posting keeps a single progress loop, where
     * repeated calls would otherwise stack several one-second loops.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Also clears the deferred request so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68140");
    }

    /**
     * doInBackground runs on a worker thread and reads the playlist and services through the
     * activity reference. It returns whether any cache state changed, and onPostExecute on the
     * main thread redraws the rows only in that case and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68140 activity;

        // Brings the cache states of the playlist items in line with the cache and the player
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean complete = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Cached files count as present only while storage is mounted. Queued items are
                // downloaded only while downloads are allowed.
                boolean storageMounted = isExternalStorageMounted();
                // Queued items start downloading only when NetworkState.isDownloadAllowed()
                // returns true.
                boolean canExpire = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When another list plays, the AudioItem.empty() placeholder stands in for the
                    // current item when rows are compared with it.
                    AudioItem audioItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int limit = activity.playlist.size();

                    // The loop checks isCancelled on each row, so startCacheSync or onStop can
                    // stop it between rows.
                    for (int position = 0; position < limit && !isCancelled(); ++position) {
                        AudioItem ai = activity.playlist.getItem(position);

                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isPlayingThisItem = ai.isSameAs(audioItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // A stale cached flag is cleared when the file is gone or
                                    // storage is not mounted. A finished download becomes cached only if
                                    // its file exists.
                                    if (!(storageMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        complete = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    complete = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloadable items that are not live streams start
                                // downloading. A row marked playing or streaming that is no longer
                                // the service's current item becomes STOPPED.
                                if (canExpire &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() &&
                                            !ai.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(ai.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isPlayingThisItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    complete = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if (isPlayingThisPlaylist && isPlayingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    complete = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    complete = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled. Unchanged
                    // rows are skipped with continue, so they never set complete.
                    int limit = activity.playlist.size();

                    for (int position = 0; position < limit && !isCancelled(); ++position) {
                        AudioItem ai = activity.playlist.getItem(position);

                        if (ai != null) {
                            String uri = ai.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                complete = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return complete;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            // The returned Boolean is unboxed here; it is true when any row's state was changed.
            Boolean complete = (Boolean) result;

            if (!isCancelled() && complete && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Callback that displays gathered metadata in the track info dialog
    static final class MetadataTrackInfoCallback implements MetadataCallback
    {
        /**
         * The activity is held explicitly because the class is static and has no implicit outer
         * reference.
         */
        final Radio68140 radio;
        final AudioItem item;

        MetadataTrackInfoCallback(Radio68140 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Closes the progress dialog (3, which equals DIALOG_GETTING_TRACK_INFO) and clears the
         * pending state. It fills the title and description from the item and the artist, album
         * and year from the metadata, blanking them when the metadata is null. The shoutcast block
         * is always blank, and the info dialog (2, which equals DIALOG_TRACK_INFO) is then shown.
         */
        @Override
        public final void onMetadata(TrackMetadata trackMetadata)
        {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.trackInfoTitle = item.title;
            if (trackMetadata != null)
            {
                radio.trackInfoArtist = trackMetadata.artist;
                radio.trackInfoAlbum = trackMetadata.album;
                radio.trackInfoYear = trackMetadata.year;
            }
            else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // The fields must all be set before updateTrackInfoViews and showDialog(2), which use them.
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    // Runnable to display a Toast when unable to get current track info
    static final class UnableToGetTrackInfoRunnable implements Runnable
    {
        /**
         * The activity is held explicitly so the posted runnable can close its progress dialog (3)
         * and show the toast in its context.
         */
        final Radio68140 radio;

        UnableToGetTrackInfoRunnable(Radio68140 radio)
        {
            this.radio = radio;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
