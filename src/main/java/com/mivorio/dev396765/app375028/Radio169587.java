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
import android.text.format.DateUtils;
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
 * context-menu listener for PlaylistAdapter rows, which is why updateAdapter passes this three
 * times when it creates the adapter.
 */
public class Radio169587 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Handles the audio service broadcasts that onStart registers through the
     * LocalBroadcastManager. Each branch returns once it has handled its action, so at most one
     * branch runs per broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check runs before any action is examined, so while the service holds a
            // different playlist, or no service is bound, even error and position broadcasts are
            // dropped and this screen's controls stay as they were.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing extra makes it throw NullPointerException and an unknown name makes it
                // throw IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets the bar and time to zero, since no position exists yet for the
                    // new track.
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reads the current position and schedules progressUpdater,
                    // which then advances the time text every second while the service reports
                    // playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing stops the blink timer, so the time text keeps whichever visibility
                    // the last blink tick left it in, and the play button comes back.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.stop();
                        break;

                    // The seekBar field is assigned only here and cleared in onStop, so this case
                    // looks the view up again before resetting it to zero.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no-track text; an existing no-track message is kept as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows, so row state indicators follow the service,
                // and restarts CacheSyncTask so the cache records pick up the new PLAYING,
                // STREAMING or PAUSED state of the current item.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                startCacheSync();
                return;
            }

            // Both branches update the time text from the same extra; the seek bar only moves when
            // the seekBar field is set, which in this file happens only in the Stopped case.
            if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // An empty or missing text becomes the no-track string. Otherwise, while the service
            // is stopped and the title is not already the no-track text, the title is blanked
            // instead, so a stopped player keeps showing nothing rather than the last track name.
            if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
                return;
            }

            if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The error message replaces the title text; a broadcast without a message leaves the
            // title unchanged.
            if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitleText(error);
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles each item's cache record with the files on
     * storage and with the service's playback state. startCacheSync creates it and assigns owner
     * before execute, and doInBackground reads every field through owner. The result is a Boolean
     * telling onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio169587 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean updated = false;
            // With no playlist, or before the cache service has connected, nothing is checked and
            // the task reports no change.
            if (playlist != null && owner.cacheService != null) {
                // Pinned and downloaded entries are kept only while storage is mounted and the
                // cached file exists; otherwise the pin is cleared or the state falls back to
                // NONE.
                boolean storageMounted = isExternalStorageMounted();
                // Queued downloads are started further down only when NetworkState allows
                // downloading at this moment.
                boolean qualifiedNetwork = NetworkState.isDownloadAllowed();
                // With a bound audio service the loop also derives the play states of the current
                // item; the else branch below does only the file and pin checks.
                if (owner.audioService != null) {
                    boolean playingThisPlaylist =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service holds another playlist, AudioItem.empty() is compared
                    // against instead of that playlist's current item; the play-state branches
                    // below also require playingThisPlaylist, so they are skipped in that case.
                    AudioItem currentItem = playingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // isCancelled is checked before every item, so a cancel from startCacheSync or
                    // onStop stops the scan between items instead of finishing the whole list.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.uri;
                        boolean currentItemIfPlaying = item.isSameAs(currentItem);

                        if (owner.cacheService.hasItem(fromUri)) {

                            CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);

                            // A pinned item loses its pin when the file or storage is missing; a
                            // pinned item is never moved to NONE here.
                            if (cacheItem.cached) {
                                if (!(storageMounted && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading on an allowed network, except items
                            // that are not downloadable and live streams.
                            if (qualifiedNetwork && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                if (!playingThisPlaylist || !currentItemIfPlaying) {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                        } // Has item

                        // This runs whether or not the item already had a cache record. The
                        // current item is marked STREAMING or PLAYING while playing, or PAUSED
                        // while paused; when the service is stopped the status from the checks
                        // above stands.
                        if (playingThisPlaylist && currentItemIfPlaying) {
                            if (owner.audioService.isPlaying()) {
                                CacheItem.CacheState playState = owner.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                owner.cacheService.setItemStatus(fromUri, playState);
                                updated = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }

                    } // for
                } else {
                    // Without an audio service no current item is known, so only the pin and
                    // downloaded-file checks run and play states are left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.uri;
                        if (owner.cacheService.hasItem(fromUri)) {

                            CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);

                            if (cacheItem.cached) {
                                if (!(storageMounted && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageMounted && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                        } // Has item
                    } // for
                } // No audio service
            }

            // The boolean is boxed to a Boolean here; onPostExecute casts its Object parameter
            // back to that type.
            return updated;
        } // doInBackground

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean updated = (Boolean) resultObj;

            // Final result could get lost on cancel
            if (isCancelled()) return;

            // The adapter is redrawn only when some record changed and the activity still has its
            // recycler view.
            if (updated && (owner.recycler != null)) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the results the playlist manager broadcasts. Loaded and expanded playlists replace
     * the local one, get repeat OFF and the stored shuffle mode, and are handed to the audio
     * service when the service had no playlist or held this screen's previous one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service's playlist
                // with the old local list: a service playing this screen's previous playlist
                // receives the new instance, while a service playing some other playlist keeps it.
                boolean syncAudioServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                // Prefs: Don't set repeat/shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // When the manager has no current playlist, the old local playlist, the adapter
                // and the service are all left as they were.
                Playlist newPlaylist = Radio169587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already refers to newPlaylist here, so syncServicePlaylist compares
                    // the service's old list against the new one when carrying over the current
                    // index and playback state.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // A loaded playlist is saved straight back through savePlaylist, which also
                    // sets it again as the manager's current playlist.
                    savePlaylist();

                    if (syncAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Every place in this activity that hands its playlist to the service also
                        // sets playerType to 3, the same value onStart sends as the PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // After a reload, the blinking time stops if the service is paused on this
                    // playlist, matching what onServiceConnected does on connection.
                    boolean paused = audioService != null
                            && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused);
                    if (paused) {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
                return;
            }
            // No saved copy could be used, so a full expansion from the resource arrays is
            // requested; expandPlaylist also starts the refresh spinner.
            if ("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as PLAYLIST_LOADED, except nothing is saved here and refreshPlaybackUi
            // is not called. The spinner stops even when the manager returns no playlist.
            if ("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudioServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                // Prefs: Don't set repeat/shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio169587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (syncAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The status extra must be the name of a PlaylistStatus constant or valueOf throws.
            // Only ERROR_EXPANDING stops the refresh spinner; other statuses change nothing.
            if ("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist, which is called before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.action.SAVE", null,
                this, Radio169587_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169587_playlist.json");
        Radio169587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Connection to AudioService. On connection it refreshes the controls, then reconciles the
     * service's playlist with the local one and runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef; the
            // later null checks cover a null result from that reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // audioBound is set first, so a playTrackAt call from the auto-play step below takes
            // its refreshPlaybackUi path instead of binding again.
            audioBound = true;

            // Update local playlist
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                boolean paused = (audioService.getState() == AudioService.PlaybackState.Paused);
                if (paused) {
                    if (blinkTimer != null) blinkTimer.stop();
                }
            }

            // A service with no playlist, or an empty one, adopts the local playlist without auto
            // start. A service holding the same playlist keeps its instance, and the activity and
            // adapter switch to that instance so both share one current index and playback state.
            // A service playing a different playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over the generic pending flag, and
                // both are cleared after use so a later reconnection does not start playback
                // again. For example, AutoPlayTrack 4 plays row 4 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connection it selects the shared cache file, asks for
     * this screen's cache file to be loaded and starts a cache sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.requestLoad("Radio169587_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Local broadcast manager for the service receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receiver for the audio service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Bound audio service, if any.
     */
    private AudioService audioService;

    /**
     * Bound audio cache service, if any.
     */
    private AudioCacheService cacheService;

    /**
     * Receiver for the playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receiver for the ringtone manager service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Task that syncs cache item states with the playlist.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The track info view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState only while the
     * dialog shows and reapplied by updateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, written to and read back from the saved
     * instance state, and rendered by updateTrackInfoViews; an empty or null value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info lookup is in progress; onPrepareDialog starts the lookup from it, and
     * it is saved as a Parcelable so a recreated activity treats the lookup as still pending.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri whose stream info is known to be unavailable; isNewHtml compares against it so a live
     * stream with that uri skips the network lookup. volatile makes writes from another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True if the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Flag that is set when the user requested to expand and play the
     * playlist but that action can't be completed until the service
     * connects.
     */
    private boolean autoPlayPending;

    /**
     * True when retaining a playlist instance.
     */
    private boolean retainingInstance;

    /**
     * Recycler view.
     */
    protected RecyclerView recycler;

    /**
     * Recycler view layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity menu refresh item. Used for displaying the progress
     * animation.
     */
    private MenuItem refreshItem;

    /**
     * True when starting the animation for the activity menu refresh item
     * is pending.
     */
    private boolean progressWhenReady;

    /**
     * True if the refresh menu item should be enabled.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * Playlist of audio items.
     */
    private Playlist playlist;

    private TrackInfoLoader cacheLoadTask;

    /**
     * Progress bar showing how far playback progressed in current track.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTimeText. It is the view the blink timer hides and shows, and one
     * of the views progressUpdater is posted on.
     */
    private TextView currentTimeView;

    /**
     * Text displayed in the 'track title' view.
     */
    private String statusText;

    /**
     * Cached by setTrackTitleText and set to null in onStop and playTrackAt. refreshPlaybackUi
     * rewrites the title only while this is null, so clearing it forces the next refresh to read
     * the now-playing text again.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * pendingRingtoneType and pendingTrackIndex hold a ringtone request across the confirmation
     * dialog, the system settings screen and the permission prompt; -1 means nothing pending, and
     * every exit path resets both.
     */
    private int pendingRingtoneType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Player type from the preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1 and onToolbarSwatchReady calls
     * again with the swatch text color.
     */
    private int toolbarColor = -536870913;

    private int controlColor = -536870913;

    /**
     * Flag indicating that the audio service is bound.
     */
    private boolean audioBound = false;

    /**
     * Flag indicating that a bind is being requested.
     */
    private boolean bindRequested = false;

    /**
     * Flag indicating that the audio cache service is bound.
     */
    private boolean cacheBound = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and are checked again in
     * onContextItemSelected; shareAsAction decides how the options menu shows share.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Resource id of the app name, looked up once in onCreate and used as the fallback text when
     * sharing has nothing else to say.
     */
    int defaultResId = -1;

    /**
     * True when blinking the current time.
     */
    private boolean blinkVisible = false;

    /**
     * Blink timer for progress textview.
     */
    private BlinkController blinkTimer =
            new BlinkController(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Handler for posting to the UI thread.
     */
    private final Handler handler = new Handler();

    private int swatchColor;

    private int lastRotation = -1;

    /**
     * -1 means no swatch color: the controls' background is changed only for a real swatch, while
     * the text color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time texts with toolbarColor,
     * skipping any view the layout lacks. With -1 the text color comes from the toolbar theme;
     * when that theme attribute resolves to 0, toolbarColor keeps its previous value.
     */
    private void applyToolbarColor(int textColor) {
        // -1 means use the color of the toolbar theme.
        if (textColor == -1) {
            int textResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (textResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textResId));
                toolbarColor = textColor;
            }
        } else {
            toolbarColor = textColor;
        }
        controlColor = toolbarColor;
        int textResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (textResId != 0) {
            controlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, textResId), toolbarColor);
        }
        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Row to start playing when the service connects.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareAsAction the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu altogether.
        if (shareAsAction) {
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

        // The refresh item exists only for expandable playlists. If an expansion started before
        // the menu existed, progressWhenReady is set and the spinner starts now; otherwise
        // refreshItem is null and the start and stop calls only record the flag.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets up the controls, the list and the restored dialog state, then chooses how the playlist
     * is obtained: built now from resources, requested from the playlist manager, or left to a
     * load the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio169587_activity_title);

        // With NO_ID as the inflated id, ViewStub does not overwrite the id of the inflated root,
        // so the root keeps the id given in the radio_controls layout.
        ViewStub musicControlsView = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View view = musicControlsView.inflate();
            if (view == null) { musicControlsView.setVisibility(View.GONE); }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // List view.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // recycler is used without a null check here and in several other methods, so audio_main
        // must provide R.id.recycler.
        recycler.setHasFixedSize(true);

        // Layout manager.
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Looked up only while still -1, so the app name resource is resolved once per instance.
        if (defaultResId == -1) defaultResId = AppInfo.getAppNameResId(this);

        boolean showTrackInfo;
        // A pending lookup counts as a shown dialog, which makes the playlist load further down
        // pass an age limit of 0 instead of a day.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honored only on a fresh start, so recreating the activity,
            // for example on rotation, does not start the track again.
            int autoPlay = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            autoPlayTrack = autoPlay;

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // If the manager is already loading, no second request is made. The expandable flag is
        // recomputed only on a fresh start because a recreated activity restored it from the
        // bundle, and the spinner restarts only when an expansion is still running.
        boolean playlistLoading = Radio169587_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            // Expandable playlists go through the manager, which loads the saved JSON if it is
            // younger than the age limit; other playlists are built synchronously from the
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio169587_track_types, R.array.Radio169587_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;
                // For example, a fresh start passes DAY_IN_MILLIS, 86,400,000 ms, while a
                // recreation with the track info dialog showing or pending passes 0.
                long ageLimit = (!showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                requestPlaylistLoad(ageLimit);
            } else {
                // Uses the same id, source, modes and owner class as expandPlaylist, so both paths
                // describe the playlist the same way.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio169587/radio_playlist_15";
                builder = builder.fromResources(this,
                        R.array.Radio169587_track_files, R.array.Radio169587_track_titles,
                        R.array.Radio169587_track_descriptions, R.array.Radio169587_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio169587_track_types, R.array.Radio169587_track_files
                );
                refreshNeeded = playlistExpandable;
            }
            // Task may have finished since onStop().
            if (Radio169587_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume control adjusts music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        // The rotation is recorded here; lastRotation starts at -1 and keeps that value when no
        // display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        applyToolbarColor(-1);
    }

    /**
     * Keeps at most one sync task alive: the previous one is cancelled with interruption, and
     * owner is set before execute because doInBackground reads everything through it.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. Auto-play is consumed only when both a playlist and a service exist, and
     * even then it plays only when the service is stopped, or paused on another playlist, so
     * playback already running is not interrupted; the request is cleared either way.
     */
    private void updateAdapter() {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_radio169587
                    ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if ((playlist == null) || (audioService == null)) return;
        if (autoPlayTrack >= 0) {
            boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceHasPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceHasPlaylist)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The local current index is set before anything else, so with no matching adapter row, or
     * without a bound service, only the index changes and nothing plays. Otherwise the service
     * receives this playlist without auto start and a play intent carrying the row index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text.
            trackTitleView = null;
            // When the service is not bound, binding with the play intent reconnects, and
            // onServiceConnected then refreshes the controls.
            if (!audioBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than ageLimit
     * milliseconds. No reply is read here; the receiver registered in onStart handles the
     * manager's broadcasts.
     */
    private void requestPlaylistLoad(long ageLimit) {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.action.LOAD", null,
                this, Radio169587_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169587_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Receives a lookup result and shows it in the track info dialog. The task state is cleared at
     * once, and the dialog work is posted to the handler's thread. A null or empty TrackInfo
     * yields the item title only; otherwise the song title is appended after a blank line and a
     * five-line status block is built.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // The comparison with TrackInfo.empty() is by reference, not by content.
                    if ((metadata == null) || (metadata == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        // For example, item title T and song title S give T, a blank line, then S;
                        // an empty song title leaves just T.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = (metadata.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    // No album, artist, or year information.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // The scroll offset is reset before showing, and showingTrackInfo is set
                    // before showDialog because onPrepareDialog calls updateTrackInfoViews, which
                    // does nothing while the flag is false.
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Analytics records whether this uri differed from the last uri known to have
                    // no stream info.
                    String valid7 = item.uri;
                    String resultString = (isNewHtml(valid7))
                            ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", resultString);
                }
            });
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Nothing is drawn until the dialog is flagged as showing and its view has been inflated
        // in onCreateDialog.
        if (!showingTrackInfo || (trackInfoView == null)) return;

        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    ? trackInfoTitle
                    : getString(R.string.track_has_no_title);
            textView.setText(title);
        }

        View headingObject;
        View lineObject;
        View contentObject;

        // Each section shows or hides its heading, divider line and text together, driven by
        // whether its string is non-empty. The same pattern repeats for album, year, shoutcast and
        // description.
        headingObject = trackInfoView.findViewById(R.id.artist_heading);
        lineObject = trackInfoView.findViewById(R.id.artist_line);
        contentObject = trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (headingObject != null) {
                headingObject.setVisibility(View.VISIBLE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.VISIBLE);
            }
            if (contentObject != null) {
                textView = (TextView) contentObject;
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingObject != null) {
                headingObject.setVisibility(View.GONE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.GONE);
            }
            if (contentObject != null) {
                contentObject.setVisibility(View.GONE);
            }
        }

        headingObject = trackInfoView.findViewById(R.id.album_heading);
        lineObject = trackInfoView.findViewById(R.id.album_line);
        contentObject = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (headingObject != null) {
                headingObject.setVisibility(View.VISIBLE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.VISIBLE);
            }
            if (contentObject != null) {
                textView = (TextView) contentObject;
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingObject != null) {
                headingObject.setVisibility(View.GONE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.GONE);
            }
            if (contentObject != null) {
                contentObject.setVisibility(View.GONE);
            }
        }

        headingObject = trackInfoView.findViewById(R.id.year_heading);
        lineObject = trackInfoView.findViewById(R.id.year_line);
        contentObject = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (headingObject != null) {
                headingObject.setVisibility(View.VISIBLE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.VISIBLE);
            }
            if (contentObject != null) {
                textView = (TextView) contentObject;
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingObject != null) {
                headingObject.setVisibility(View.GONE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.GONE);
            }
            if (contentObject != null) {
                contentObject.setVisibility(View.GONE);
            }
        }

        headingObject = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineObject = trackInfoView.findViewById(R.id.shoutcast_line);
        contentObject = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (headingObject != null) {
                headingObject.setVisibility(View.VISIBLE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.VISIBLE);
            }
            if (contentObject != null) {
                textView = (TextView) contentObject;
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingObject != null) {
                headingObject.setVisibility(View.GONE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.GONE);
            }
            if (contentObject != null) {
                contentObject.setVisibility(View.GONE);
            }
        }

        headingObject = trackInfoView.findViewById(R.id.description_heading);
        lineObject = trackInfoView.findViewById(R.id.description_line);
        contentObject = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (headingObject != null) {
                headingObject.setVisibility(View.VISIBLE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.VISIBLE);
            }
            if (contentObject != null) {
                textView = (TextView) contentObject;
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // The scroll is posted to the ScrollView so it runs after layout, when the
                // restored offset can actually be reached.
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
            if (headingObject != null) {
                headingObject.setVisibility(View.GONE);
            }
            if (lineObject != null) {
                lineObject.setVisibility(View.GONE);
            }
            if (contentObject != null) {
                contentObject.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo() {
        // Drops the references to the running lookup without cancelling it.
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * showTrackInfo calls this before showDialog, so a freshly shown dialog starts at the top; a
     * dialog restored after recreation keeps the offset read from the bundle.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, and stores its name under PREF_SHUFFLE_MODE, where getPlaylistMode reads it
     * first. commit writes synchronously, and the toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist =
                audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Sets the repeat mode on the service, the local playlist and the stored preference; playlist
     * loads and expansions in this activity still reset the local repeat mode to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. OK starts that screen with REQUEST_SETTINGS_PERMISSION_RINGTONE so
     * onActivityResult can continue the flow; Cancel, any other button, or dismissing the dialog
     * clears the pending request.
     */
    private void requestWriteSettingsAndSetRingtone(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION_RINGTONE);
                                break;
                            }
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Second step of the ringtone flow: external storage write permission. The menu group constant
     * doubles as the permission request code, so onRequestPermissionsResult can map it back to a
     * ringtone type. With permission already granted the ringtone is set at once and the pending
     * pair cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRingtoneType equals type here because it was
                                        // assigned at the top, so the request code is the menu
                                        // group constant in both branches.
                                        ActivityCompat.requestPermissions(Radio169587.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Environment reports the mounted state as the string "mounted", the value of
     * Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks storage, playlist, a valid index, non-live item and, for ringtones only, a cellular
     * radio, showing a toast and returning at the first failure. Otherwise it hands the item, the
     * playlist folder and the type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String toastMessage =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as ringtones.
        if (item.type.isLiveStream()) {
            String toastMessage = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Can't do this on Wi-Fi-only devices.
        if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState can carry the
     * text into a recreated activity.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Finds the time view lazily and caches it; without one in the layout the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /*
     * Check if the track info of this uri is not known to be unavailable.
     */
    private boolean isNewHtml(String uri) {
        // A null uri never counts as new, so a live stream without a uri goes straight to the
        // empty result in onPrepareDialog.
        boolean newHtml = (uri != null) && !uri.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * at the service's path for that name must exist.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping its position. With no service playlist the
     * new one is set as is. If the old list matches the local one, only the playback state is
     * copied. If it is not the same playlist, the method returns and the service keeps its list.
     * Otherwise the current index is carried over, searched by item and then by uri when the old
     * index no longer points at the playing item.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // An old playlist is currently playing.
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // See if the playlist order changed.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // For example, if the old index is -1 and the service is playing an item that
                    // sits at row 5 of the new list, indexOf returns 5; if the item itself is not
                    // found, the row with the same uri is used.
                    if ((currentIndex == -1) || !AudioItem.areSame(
                            oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the playing item
                    // vanished, leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to the JSON
     * file afterwards. The manager's current playlist is first set to one built from the expander
     * settings only, while the resource array ids travel as extras; the spinner starts
     * immediately.
     */
    private void expandPlaylist() {

        final String START_ACTION =
                "com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(START_ACTION, null, getApplicationContext(),
                Radio169587_PlaylistManager.class);

        // Prefs: Shuffle mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio169587/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio169587_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio169587_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio169587_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio169587_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio169587_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169587_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * When the menu item does not exist yet, progressWhenReady records the request so
     * onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears progressWhenReady, so a menu created after this call does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the controls only while the service holds this playlist. A position of -1 shows
     * 0:00. Pending progressUpdater posts are removed before a new one is scheduled, so repeated
     * calls keep a single one-second loop.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText = (position != -1)
                        ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(positionText);
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runnable that updates the position text view & progress bar based on
     * data from the audio service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                String text;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    text = (position != -1)
                            ? TimeFormatter.format(position) : "0:00";
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Restores the list scroll position from the saved index.
     */
    private void restoreScrollPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is, together with the playlist's
     * playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // For configuration changes, note the instance state.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate. The dialog's scroll offset is written only
     * while the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save activity state variables.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the last 'bad html' string
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewObj != null) {
                trackInfoScrollY = scrollViewObj.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        final String PREFS_NAME = "com.mivorio.dev396765.app375028.AudioActivity";
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A stored name wins; valueOf throws for a name that is no ShuffleMode constant. Without one,
     * the local playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString(PREF_SHUFFLE_MODE, null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * For expandable playlists the manager's status decides the refresh on return: EXPANDED
     * triggers a new expansion, and SAVED reloads the file if it is no older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio169587_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Unbinding and unregistering happen in onStop; here the lookup task is cancelled and the
     * service reference dropped.
     */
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service so we can use it.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Radio169587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update local playlist
        refreshPlaybackUi();
    }

    /**
     * Called when activity is no longer visible to the user, because
     * another activity has been resumed and is covering this one.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio169587_PlaylistManager.isSaving(this)) savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // The progress loop ends here; onStart's refreshPlaybackUi starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called when returning from the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_SETTINGS_PERMISSION_RINGTONE) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Always call the superclass so it can handle its activities.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * recognized decides whether the superclass also gets the item. Repeat items count as handled
     * only with a playlist; the shuffle items change the mode and still leave recognized false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean recognized = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            // The scroll row is saved first so restoreScrollPosition can return to it when the
            // expanded playlist replaces the list.
            case R.id.refresh: {
                // Save the current scroll position before refreshing.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio169587");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            }
            // With a service track, the message is the listening_to text around the now-playing
            // title, skipped when it equals the no-track string, followed by the item's uri. For
            // example, title T with a uri U gives listening_to(T) followed by a space and U.
            // Without a track, the local current item is described, and an empty message falls
            // back to the app name.
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        message = title;
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    recognized = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    recognized = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    recognized = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                recognized = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                recognized = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                recognized = false;
                break;
            }
        }
        return recognized || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text: the title with its present album, artist and year in parentheses,
     * then the uri if the item has one; an item without a title is described by its uri alone. For
     * example, title T, album A, year Y and no uri give listening_to applied to T (A, Y). The
     * result is always wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                message = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * One Toast is reused, so a quick second message replaces the text of the first instead of
     * queuing behind it.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The buttons are mutually exclusive, and the pause button shows only while the service holds
     * this playlist, whatever the playing argument says.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The request code is the menu group passed to requestPermissions, mapped back to its ringtone
     * type here; the track comes from pendingTrackIndex. The pending pair is cleared after every
     * result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Compares playlists only, not playback state, so this is also true while the service is
     * paused or stopped on this playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean bool = (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
        return bool;
    }

    /**
     * Before API level 23 write access to system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Assumes a radio exists when no TelephonyManager is available; PHONE_TYPE_NONE means the
     * device has no cellular radio.
     */
    private boolean hasCellularRadio() {
        boolean hasCellularRadio = true;
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            hasCellularRadio = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasCellularRadio;
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio169587");
    }

    /**
     * Each entry's item id is the row index and its group id is the action, which
     * onContextItemSelected decodes. The ringtone entry is offered only on devices with a cellular
     * radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) return;

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasCellularRadio()) {
            menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row index set in onCreateItemContextMenu; -1 marks an entry that
        // does not belong to a row.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only the item is recorded here; onPrepareDialog of the progress dialog starts the
            // lookup from pendingItem.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // Without write-settings access the user is first sent to the system settings
                    // screen; the storage permission step follows in either case.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsAndSetRingtone(MENU_GROUP_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsAndSetRingtone(MENU_GROUP_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsAndSetRingtone(MENU_GROUP_ALARM, trackIndex);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Builds a play intent for this row and wraps it in a PendingIntent that the cache
            // service receives for when the download finishes. Each PendingIntent gets its own
            // RequestCodes.next() value so neither replaces the other. A bound service is called
            // directly; otherwise the DOWNLOAD action is sent with AUTOPLAY true.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio169587_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio169587_PlaylistManager.createLoadIntent(this, "Radio169587_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent onCompletePendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (onCompletePendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, onCompletePendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
                                        onCompletePendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio169587");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Live streams and non-downloadable items are skipped; a bound cache service is called
            // directly, otherwise it is started with the DOWNLOAD action and AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.downloadFile(item2.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio169587");
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows are ignored.
            case MENU_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Radio169587.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Radio169587.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // The current track is stopped and its saved progress reset to 0; for other rows only
            // the progress is reset, which needs a bound cache service. The list is redrawn only
            // when something changed.
            case MENU_GROUP_RESET: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);

                    boolean updateView = false;
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }

                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updateView = true;
                    }

                    if (updateView) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // A bound cache service deletes the cached file directly; otherwise the DELETE action
            // is sent to start the service.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item2.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCacheFile(item2.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio169587_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Play sends the playlist's current row, or row 0 without a playlist. Previous and next go to
     * the service when it holds this playlist; otherwise only the local current index moves and
     * the list is redrawn to show it.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio169587");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode through getPlaylistMode, so it flips the value the
            // preferences hold.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
            // there is no playlist.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Managed dialogs: the track info view is inflated when the dialog is created and kept in
     * trackInfoView for updateTrackInfoViews and for saving the scroll offset. Both buttons and
     * cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Radio169587.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Radio169587.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(Radio169587.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog; with no task running it only dismisses.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Preparing the progress dialog starts the lookup each time it is shown. A missing item posts
     * the error runnable. A live stream uses StreamInfoTask unless its uri is known to be bad, in
     * which case the empty result is shown directly. An asset reads its own file, and any other
     * item is looked up remotely by uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                updateTrackInfoViews();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio169587_TrackInfoError(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");

                } else if (item.type.isLiveStream()) {
                    final String currentHtml = item.uri;
                    boolean newHtml = isNewHtml(currentHtml);
                    if (newHtml) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio169587_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{currentHtml});

                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio169587_MetadataCallback callback = new Radio169587_MetadataCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // For example, folder F and uri N open F/N from the assets; a null or
                            // empty folder opens N.
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio169587_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        } // switch
    }

    /**
     * Name of the shared pref for the shuffle mode.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Name of the shared pref for the repeat mode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Extra: track to play when the activity starts.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK =
            "AutoPlayTrack";

    private static final String EXTRA_FROM_NOTIFICATION =
            "fromNotification";

    /**
     * Request code for the write-settings screen; it differs from the menu group values 1 to 3
     * that serve as permission request codes.
     */
    private static final int REQUEST_SETTINGS_PERMISSION_RINGTONE = 50;

    /**
     * Track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Indeterminate progress dialog shown while a track info lookup runs.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Menu group constants. The ringtone, notification and alarm groups are
     * also used as permission request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    private static final int MENU_GROUP_NOTIFICATION = 2;

    private static final int MENU_GROUP_ALARM = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Groups 11 to 19 cover per-row playback and cache actions that onContextItemSelected
     * dispatches on.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int MENU_GROUP_DOWNLOAD = 12;

    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int MENU_GROUP_PLAY = 14;

    private static final int MENU_GROUP_RESUME = 15;

    private static final int MENU_GROUP_PAUSE = 16;

    private static final int MENU_GROUP_STOP = 17;

    private static final int MENU_GROUP_RESET = 18;

    private static final int MENU_GROUP_DELETE = 19;
}
