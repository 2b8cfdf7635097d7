/*
 * Runs a radio track list screen: it shows a playlist in a RecyclerView, drives playback by
 * sending action intents to a bound AudioService, and keeps each track's cache state in step
 * through a bound AudioCacheService. The playlist is either built from resource arrays in onCreate
 * or loaded, expanded and saved by the PlaylistManager service, which hands the result over
 * through its static current playlist and announces it by local broadcast to
 * PlaylistManagerReceiver. The fields playlist, audioService and audioCacheService are shared by
 * UI callbacks, the receivers and the background CacheSyncTask, and many steps first check that
 * the service is on this same playlist. onStart binds both services and registers the receivers;
 * onStop saves, unbinds, unregisters and stops the progress loop. Context-menu actions set a track
 * as ringtone, notification or alarm sound after permission steps, share it, manage its download,
 * or fetch its info for a progress-then-result dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.ColorInt;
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

public class Shoutcastradio_1608753991_f96986e816
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Managed dialog id for the result dialog. onCreateDialog inflates trackInfoView for it, and
     * onPrepareDialog fills that view through setTrackInfo() each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog. Showing it makes onPrepareDialog
     * start the lookup task for pendingItem, so the dialog must be shown only after pendingItem is
     * set.
     */
    private static final int DIALOG_LOAD_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code
     * and resumes the pending ringtone request from there.
     */
    private static final int REQUEST_CODE_SET_CUSTOM_SETTINGS = 50;
    private static boolean firstStart = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    @ColorInt
    private int toolbarSwatchColor;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no_track string by the receivers.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards bindService and unbindService for the cache service; set in onServiceConnected and
     * cleared in onStop or on disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it from the live
     * view, refreshTrackInfo resets it to 0 for a new result, and setTrackInfo() applies it after
     * layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to pick a lookup task, and it is saved as
     * "GettingTrackInfo" so a rotation mid-lookup marks the dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * Running lookup. Cancelling the progress dialog and onDestroy cancel it with interruption;
     * clearTrackInfo drops the reference once a result is in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri that makes isUrlNotKnownBad return false, so a live stream with this uri skips the
     * network lookup and shows empty info. Volatile, so a value written from another thread is
     * seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from PlaylistManager rather than straight from resources; it
     * decides whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and a playlist are available;
     * autoPlayTrack takes priority over it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshItem ran before the menu existed, so onCreateOptionsMenu must start
     * the indicator once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept at all; true only for expandable playlists, and saved
     * across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the result dialog is up. setTrackInfo() fills views only when it is set, and
     * onCreate uses it to load the playlist with a zero age limit while the dialog is being
     * restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader lookupTask;
    /**
     * Views looked up lazily on first use. seekBar and trackTitleView are cleared in onStop, and
     * trackTitleView also in playTrack, so the next updateNowPlaying reads the view again and
     * rewrites the status text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once and
     * share actions use it as fallback text.
     */
    int appNameId = -1;
    /**
     * Together with pendingPosition, carries a context-menu ringtone request across the
     * write-settings screen and the permission dialogs; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of one already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    @ColorInt
    private int toolbarColor = 0xdfffffff;
    @ColorInt
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect; bindRequested
     * is set as soon as a bind starts so onStart and playTrack do not bind a second time before
     * the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink; flipped on every tick so the time view alternates between shown
     * and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread's looper; dialog work from
     * showTrackInfo and the lookup fallbacks goes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is played once, by whichever of onServiceConnected or updatePlaylistView
     * finds both service and playlist ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles the activity's playlist with the service's when the bind completes. If the
     * service already holds a non-empty playlist that isSameAs this one, the activity adopts the
     * service's object so both share one current index and state; if the service has none or an
     * empty one, the activity's playlist is handed to it; if it holds another non-empty playlist,
     * neither side is changed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceRef; a null result leaves audioService
            // null, which every later branch here checks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused session of this playlist makes the time display blink at once, matching
            // what the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Swapping to the service's instance keeps the list's highlighted row and
                        // the player's current index on one object.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    // Only reached when the service has no playlist or an empty one, so this does
                    // not replace another screen's active playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack wins over pendingAutoPlay and clears both, so a launch that asked
                // for track 5 never also plays track 0.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Binds the cache store for this activity. On connect it points the service at the shared
     * cache file, asks it to load this activity's own cache file, and starts a sync so the list
     * reflects cache state as soon as possible.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.requestLoad("Shoutcastradio_1608753991_f96986e816_cache.dat");
            startCacheSync();
        }

        // lookupTask is dropped together with the flag, so nothing keeps using it after the cache
        // service is gone.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            lookupTask = null;
        }
    };
    // Toggles the time display while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {

        // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the view's space,
        // so the control row does not shift while the time blinks.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                TextView view;
                int visibility;
                if (blinkVisible)
                {
                    view = currentTimeView;
                    visibility = 0;
                } else
                {
                    view = currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the playback position once a second while playing. Each run reschedules itself only
     * while isPlaying() is true, so the loop ends by itself on pause or stop; updateNowPlaying
     * restarts it and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 means the service has no position; the time then reads "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The delay is posted on the seek bar when there is one, otherwise on the time
                    // view, and onStop and updateNowPlaying remove callbacks only from the time
                    // view.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, details go in brackets in artist, album,
     * year order, joined by ", ": title "Song", artist "A", year "1999", no album gives "Song (A,
     * 1999)"; album and year only gives "Song (B, 1999)"; year only gives "Song (1999)". If the
     * item has a url, a space and the uri follow. With no title the uri alone is used, and a null
     * item yields empty text. The result is then formatted into the listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one detail is present, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    } else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this branch, so the space always separates the title from
                // the uri.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                // Falls back to the uri only when the title is missing or empty; an item with
                // neither yields empty text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev396765.app375028.R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once storage write permission is granted. requestType 1, 2
     * and 3 map to setAudioAs types 1, 2 and 4 (ringtone, notification, alarm). The request is
     * stored first so the permission callback can finish it, and requestType doubles as the
     * permission request code, which onRequestPermissionsResult maps back the same way.
     */
    private void checkAndSetAudio(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingPosition = position;
        // 0 is PackageManager.PERMISSION_GRANTED; any other result starts the permission flow and
        // returns without setting anything.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the system asks for a rationale, a confirm dialog explains the need first and
            // only its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(com.mivorio.dev396765.app375028.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        // -1 is DialogInterface.BUTTON_POSITIVE; the request code comes from the
                        // stored pendingRequestType because this runs later, after the method has
                        // returned.
                        case -1:
                            ActivityCompat.requestPermissions(Shoutcastradio_1608753991_f96986e816.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestType);
                            return;

                        // The cancel button clears the pending request, so a later permission
                        // result cannot act on it.
                        default:
                            pendingRequestType = -1;
                            pendingPosition = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // Without a rationale the request is made straight away; the pending fields stay set
            // until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestType);
            return;
        }
        // Permission is already held, so the sound is set now and the pending request is cleared
        // below; any other request type does nothing.
        switch (requestType)
        {
        case 1:
            setAudioAs(position, 1);
            break;

        case 2:
            setAudioAs(position, 2);
            break;

        case 3:
            setAudioAs(position, 4);
            break;

        default:
            break;
        }
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON file; the outcome arrives
     * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1608753991_f96986e816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608753991_f96986e816_playlist.json");
        // onCreate passes 86400000 ms (24 hours) normally and 0 while an info dialog is being
        // restored; onRestart passes 86400000.
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a lookup result into the result dialog. The lookup is detached first, then the dialog
     * work is posted to handler so it runs on the main thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        // Clearing trackInfoTask here means a later cancel of the progress dialog finds no task
        // and leaves the new result alone.
        clearTrackInfo();
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // Removing rather than dismissing drops the managed progress dialog, so the
                    // next showDialog builds and prepares a new one and starts a new lookup.
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    setTrackInfo(item, info);
                    refreshTrackInfo();
                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // views through setTrackInfo(), which does nothing while the flag is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the track's uri matches lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info", isUrlNotKnownBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which may
     * be different objects, then stores its name under PLAYLIST_MODE. getShuffleMode reads that
     * preference before the playlist's own mode, so the stored value wins on the next build or
     * load.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the value is on disk before a playlist built right after
        // reads it.
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service, through its setter, and to the activity's playlist,
     * then stores its name under REPEAT_MODE. Loaded and expanded playlists in this activity are
     * still set to OFF by PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Fills the trackInfo fields from a lookup result. With real info the title becomes the item
     * title, two line separators and the song title (item "Station", song "Tune" gives "Station",
     * a blank line, then "Tune"), and the stream text lists online status, current and unique
     * listeners, peak, maximum and bitrate on five lines. Without info only the item title is kept
     * and the stream section is left empty so it is hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcastText;
        // TrackInfo.empty() marks a lookup that produced nothing. It is compared by identity,
        // not by content.
        if (info != null && info != TrackInfo.empty())
        {
            // The platform line separator is used so the joined lines break in the TextView as
            // separate lines.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A status of 0 selects the offline text, any other value the online text.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? com.mivorio.dev396765.app375028.R.string.metadata_status_online
                            : com.mivorio.dev396765.app375028.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.mivorio.dev396765.app375028.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(com.mivorio.dev396765.app375028.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(com.mivorio.dev396765.app375028.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(com.mivorio.dev396765.app375028.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty, so setTrackInfo() hides their rows for every
        // result built here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the in-flight track info lookup.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Starts each new result at the top; only a restored dialog reuses a saved offset, through the
     * bundle.
     */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void setTrackInfo()
    {
        // Each section below follows one rule: heading, divider and text get visibility 0
        // (VISIBLE) when the text is non-empty and 8 (GONE) otherwise, so empty sections take no
        // space. Views missing from the layout are skipped.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.title_text);
            if (titleText != null)
            {
                // An empty or null title shows the track_has_no_title string rather than a blank
                // heading.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(com.mivorio.dev396765.app375028.R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(0);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(0);
                }
            } else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(8);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(8);
                }
            }
            View albumHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(0);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            } else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(8);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(8);
                }
            }
            View yearHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(0);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(0);
                }
            } else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(8);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(8);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            } else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(8);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // The saved scroll offset is applied only when the description is shown,
                    // because that is the only section that makes the dialog long enough to
                    // scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Scrolling is posted so it runs after the newly set text has been laid
                        // out; before layout the ScrollView has no content height to scroll into.
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    // Returning here skips the trailing return; either way nothing else follows
                    // the description section.
                    return;
                }
            } else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(8);
                }
            }
            return;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument (-1
     * for OK); the cancel listener covers back and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service reports playing and
     * its playlist is this one, otherwise play. Buttons are looked up lazily and skipped when
     * absent.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause;
        if (playing && isPlayingThisPlaylist())
        {
            showPause = true;
        } else
        {
            showPause = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.mivorio.dev396765.app375028.R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(8);
            } else
            {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev396765.app375028.R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * False without a bound cache service or with a null or empty file name; otherwise checks the
     * path the cache service gives for the name on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null every non-null
     * uri passes.
     */
    private boolean isUrlNotKnownBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system write-settings screen for this package after a confirm dialog.
     * The request is stored first because it is finished in onActivityResult, which checks
     * canWriteSettings again and then goes on through checkAndSetAudio and its storage permission
     * step.
     */
    private void requestWriteSettingsAndSet(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingPosition = position;
        showConfirmDialog(getString(com.mivorio.dev396765.app375028.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                // -1 is the OK button; the settings screen result comes back with
                // REQUEST_CODE_SET_CUSTOM_SETTINGS.
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
                    startActivityForResult(intent, REQUEST_CODE_SET_CUSTOM_SETTINGS);
                    return;

                default:
                    pendingRequestType = -1;
                    pendingPosition = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist gets the new one directly at the end; the index
            // carry-over below applies only when the service already holds one.
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers assign playlist before calling, so playlist and newPlaylist are one
                // object here; when the service's playlist matches it, only the playback state is
                // copied.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing a different playlist is left untouched: the method returns
                    // before handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept only when it still points at the item being
                    // played; otherwise the current item is searched in the new list, first by
                    // identity and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // Example: the service has index -1 and its current item's uri
                                // sits at position 7 of the new list, so the new list's current
                                // index becomes 7.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list show the same playing or paused row after the
                // swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with LENGTH_SHORT (0) and then
     * reused, so repeated taps update one toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the control bar. -1 means no colour was supplied: the text colour of the toolbar theme
     * is used, and if that theme attribute does not resolve toolbarColor keeps its previous value.
     * The accent is the theme's secondary colour for toolbarColor, or toolbarColor itself when no
     * theme resolves.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app375028.R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else
        {
            toolbarColor = color;
        }
        toolbarAccentColor = toolbarColor;
        int themeResId = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app375028.R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour;
        // text views get the colour directly.
        ImageView playView = (ImageView) findViewById(com.mivorio.dev396765.app375028.R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev396765.app375028.R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.mivorio.dev396765.app375028.R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(com.mivorio.dev396765.app375028.R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(com.mivorio.dev396765.app375028.R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for the track at position. Checks run in order: storage mounted,
     * playlist present, valid index, not a live stream, and for ringtones (type 1) a phone type
     * other than none; each failure shows a long toast (1 is LENGTH_LONG) and stops. type must be
     * 1, 2 or 4 because getAudioTypeName throws for any other value.
     */
    private void setAudioAs(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    // A live stream has no file to copy, so it cannot become a sound; the toast
                    // names the sound type from getAudioTypeName.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.mivorio.dev396765.app375028.R.string.unable_to_set_live_stream, getAudioTypeName(type)), 1).show();
                        return;
                    }
                    // Ringtones are refused when isNonGsmPhone is false, which happens when the
                    // device reports no phone type.
                    if (!isNonGsmPhone() && type == 1)
                    {
                        Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the type; it reports
                    // back through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver
                    // is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(com.mivorio.dev396765.app375028.R.string.unable_to_set_no_external_storage, getAudioTypeName(type)), 1).show();
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(com.mivorio.dev396765.app375028.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index through the service. The index is set on the activity's playlist
     * first, and that same object is handed to the service, so list and player agree. Nothing is
     * sent when the adapter has no item there or no service object is held; only the index moves
     * then.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play action goes through startService so playback keeps running as a started
            // service after this activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying rewrite the status text for
            // the new track.
            trackTitleView = null;
            // If the connection was lost, the same intent is used to bind again and
            // onServiceConnected then refreshes the display; otherwise the display is refreshed
            // now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * The text is stored before the view lookup, so it is saved in the bundle even when the view
     * is not present.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(com.mivorio.dev396765.app375028.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, such as 3, throws IllegalArgumentException, which is why checkAndSetAudio turns
     * request type 3 into type 4 before calling setAudioAs.
     */
    private String getAudioTypeName(int type)
    {
        int nameResId;
        if (type != 4)
        {
            switch (type)
            {
            case 1:
                nameResId = com.mivorio.dev396765.app375028.R.string.ringtone;
                break;

            case 2:
                nameResId = com.mivorio.dev396765.app375028.R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else
        {
            nameResId = com.mivorio.dev396765.app375028.R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Lower-cases the activity type, giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the PlaylistManager service. A
     * descriptor with the fixed id, automatic source, stored shuffle mode, repeat OFF and this
     * class as owner is published as the manager's current playlist before the service starts, so
     * the service works on it. The four parallel arrays (files, titles, descriptions, types) are
     * passed by resource id, and the result is saved to the JSON file after expanding.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1608753991_f96986e816_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Shoutcastradio_1608753991_f96986e816/radio_playlist_46";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1608753991_f96986e816_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_files);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_titles);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_types);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608753991_f96986e816_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh indicator runs until PLAYLIST_EXPANDED, or an ERROR broadcast with
        // ERROR_EXPANDING, hides it.
        showRefreshItem();
    }

    /**
     * Shows the current playlist and starts any pending autoplay. The first call creates the
     * adapter with this activity as item-click and context-menu listener; later calls swap the
     * playlist into the existing adapter. The saved scroll position is restored either way.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev396765.app375028.R.layout.audio_list_row_shoutcastradio_1608753991_f96986e816));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by saveListState.
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist; a paused or playing session of
                // this same playlist is not restarted. Example: autoPlayTrack 3 while the service
                // is paused on this playlist plays nothing, yet autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                // With no autoplay request at all the method ends here and pendingAutoPlay keeps
                // its value.
                if (!pendingAutoPlay)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file in private mode (0), shared by any code that opens the same name;
     * it holds the shuffle and repeat settings, while getPreferences holds this activity's list
     * position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
    }

    /**
     * The stored PLAYLIST_MODE name wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            // Defaults to 0, so a first start shows the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list position and the playlist's playback state and current track in this
     * activity's private preferences. The position is the first fully visible row; -1 (no row
     * fully visible) is stored as 0.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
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
     * Stops the blink and forces visibility 0 (VISIBLE), so the time is not left hidden if the
     * blink stopped on its hidden phase.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs this one. Buttons, receivers and
     * the now-playing display all use it to ignore playback of other playlists.
     */
    boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 the write-settings permission is granted at install time, so only newer
        // releases need the runtime check.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar and time text back to the start, looking up the seek bar if it is not
     * cached yet.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(com.mivorio.dev396765.app375028.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    boolean isNonGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // 0 is TelephonyManager.PHONE_TYPE_NONE, so this is true for any device that reports a
        // phone type, and also when no TelephonyManager is available.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the "mounted" state counts; read-only or removed storage returns false.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a progress indicator. If the menu has not been created
     * yet, the request is remembered in startProgressWhenReady and onCreateOptionsMenu carries it
     * out.
     */
    private void showRefreshItem()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else
        {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the indicator and drops any deferred request, so a later menu build does not start
     * it again.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Refreshes the control bar from the service, only when the service is on this playlist. The
     * status text is set only when trackTitleView is null, that is after onStop or playTrack
     * cleared it, so texts from broadcasts are not overwritten. While playing, the progress loop
     * is restarted.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing first keeps a single progress loop running, however often this is
                    // called.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist as the manager's current playlist before starting the SAVE
     * action, so the service saves this object.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1608753991_f96986e816_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608753991_f96986e816_playlist.json");
        Shoutcastradio_1608753991_f96986e816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608753991_f96986e816");
    }

    /**
     * Builds the row context menu. Each item's group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, because onContextItemSelected
                // needs it for pendingItem.
                menu.add(6, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(com.mivorio.dev396765.app375028.R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that report a phone type, matching the check in
            // setAudioAs.
            if (ringtoneEnabled && isNonGsmPhone())
            {
                menu.add(1, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev396765.app375028.R.string.Shoutcastradio_1608753991_f96986e816_activity_title);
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

    /**
     * Class names of possible parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev396765.app375028.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles only the write-settings screen. If permission is now granted and a request is
     * pending it continues through checkAndSetAudio, which may still ask for storage permission;
     * if it is still denied the pending request is dropped. Every result is passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_CODE_SET_CUSTOM_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingPosition != -1)
                {
                    checkAndSetAudio(pendingRequestType, pendingPosition);
                }
            } else
            {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control-bar clicks by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == com.mivorio.dev396765.app375028.R.id.play)
        {
            // Play hands the activity's playlist to the service and starts at its current index,
            // or 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608753991_f96986e816");
            }
        } else
        if (id == com.mivorio.dev396765.app375028.R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == com.mivorio.dev396765.app375028.R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == com.mivorio.dev396765.app375028.R.id.prev)
        {
            // Previous and next drive the service only when it is on this playlist; otherwise they
            // move the local index and redraw the list without playing anything.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_no_playlist, 1).show();
        } else
        if (id == com.mivorio.dev396765.app375028.R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_no_playlist, 1).show();
        } else
        if (id == com.mivorio.dev396765.app375028.R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev396765.app375028.R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev396765.app375028.R.string.audio_shuffle_is_off));
        } else
        if (id == com.mivorio.dev396765.app375028.R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist it counts
            // as OFF, so the first press turns on one-track repeat.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev396765.app375028.R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev396765.app375028.R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev396765.app375028.R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, with the item id as the row position. Handled
     * groups return true; other groups and item id -1 go to super. Groups 11, 14 and 15 also log a
     * play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the track and shows the progress dialog; onPrepareDialog then starts the
        // lookup for it.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    pendingItem = track;
                    showDialog(DIALOG_LOAD_TRACK_INFO);
                }
            }
            return true;
        }
        boolean logPlay = false;
        switch (groupId)
        {
        case 1:
            if (ringtoneEnabled)
            {
                // Sound groups first need the write-settings permission; with it, checkAndSetAudio
                // handles storage permission, and without it the settings screen is opened first.
                if (canWriteSettings())
                {
                    checkAndSetAudio(1, itemId);
                    break;
                }
                requestWriteSettingsAndSet(1, itemId);
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    checkAndSetAudio(2, itemId);
                    break;
                }
                requestWriteSettingsAndSet(2, itemId);
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    checkAndSetAudio(3, itemId);
                    break;
                }
                requestWriteSettingsAndSet(3, itemId);
            }
            break;

        case 4:
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        String text = buildListeningText(track);
                        // Empty share text falls back to the listening_to string with the app
                        // name.
                        String shareText = text.length() == 0
                                ? getString(com.mivorio.dev396765.app375028.R.string.listening_to, AppInfo.getAppName(this, appNameId))
                                : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_no_playlist, 1).show();
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;

        // Group 11 downloads the track and plays it when the download ends. A play intent for
        // AudioService carries the index, player type, playlist id, the manager prefix, the title
        // when present, and a PendingIntent that reloads the saved playlist; it is then wrapped in
        // a PendingIntent for the download to fire.
        case 11:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                {
                    // Separate request codes from RequestCodes.next keep the two PendingIntents
                    // distinct, since PendingIntents with equal intents and request codes are the
                    // same one.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;
                    Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1608753991_f96986e816_PlaylistManager.getIntentPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                    }
                    Intent loadIntent = Shoutcastradio_1608753991_f96986e816_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1608753991_f96986e816_playlist.json");
                    playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null)
                    {
                        // A bound cache service takes the request directly; otherwise the same
                        // request goes as a DOWNLOAD intent that starts the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(track.uri, false, true, autoplayIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        logPlay = true;
                    } else
                    {
                        Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_unable_to_start_audio_service, 1).show();
                    }
                }
            }
            break;

        // Group 12 downloads without playing, through the bound service when there is one or by a
        // DOWNLOAD intent otherwise.
        case 12:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                {
                    if (audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        break;
                    }
                    audioCacheService.downloadFile(track.uri);
                }
            }
            break;

        // Group 13 cancels a download, only when the cache service is bound.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;

        // Groups 14 and 15 both play the row.
        case 14:
        case 15:
            playTrack(itemId);
            logPlay = true;
            break;

        // Pause and stop (groups 16 and 17) act only when the row is the current track of the
        // playlist the service is playing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Group 18 resets the row's stored progress to 0; if the row is the one playing, playback
        // is stopped first. The list is redrawn only when something changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Group 19 deletes the cached file, through the bound service or by a DELETE intent.
        case 19:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        break;
                    }
                    audioCacheService.deleteCacheFile(track.uri);
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        if (logPlay)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608753991_f96986e816");
        }
        return true;
    }

    /**
     * Builds the screen, restores saved state and gets a playlist. Controls are inflated into the
     * music_controls stub and wired to onClick; saved dialog, status and refresh state come back
     * from the bundle; autoPlayTrack is taken from the intent only on a fresh start. The playlist
     * is requested from PlaylistManager when expandable, or built from resources at once, and
     * nothing new is started while the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev396765.app375028.R.string.Shoutcastradio_1608753991_f96986e816_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(com.mivorio.dev396765.app375028.R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(com.mivorio.dev396765.app375028.R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id rather than taking the
            // stub's.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(8);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.mivorio.dev396765.app375028.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev396765.app375028.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(com.mivorio.dev396765.app375028.R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev396765.app375028.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the result dialog was open or a lookup was in flight,
        // and makes the playlist load below use a zero age limit.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // Reading the extra only when bundle is null keeps a rotation from replaying the
            // launch track.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is busy, its broadcast will deliver the playlist, so this only
        // restores the expandable flags and the refresh indicator.
        if (!Shoutcastradio_1608753991_f96986e816_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_types, com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // Loading ends in a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which
                // triggers expandPlaylist.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Shoutcastradio_1608753991_f96986e816/radio_playlist_46";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_files,
                        com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_titles,
                        com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_descriptions,
                        com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else
        {
            // With a bundle the flags were already restored above; only a fresh start computes
            // them.
            if (bundle == null)
            {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_types, com.mivorio.dev396765.app375028.R.array.Shoutcastradio_1608753991_f96986e816_track_files);
            }
            if (Shoutcastradio_1608753991_f96986e816_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev396765.app375028.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the toolbar theme's text colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs; preparation, which starts lookups and fills views, happens
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView because setTrackInfo() and
            // onSaveInstanceState look up its children.
            trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev396765.app375028.R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(com.mivorio.dev396765.app375028.R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // OK and cancel both clear the flag so the dialog is not treated as
                            // open in saved state.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case DIALOG_LOAD_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(com.mivorio.dev396765.app375028.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Cancel stops a running lookup with interruption and removes the dialog so
                    // the next request builds and prepares a fresh one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_LOAD_TRACK_INFO);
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
     * Inflates the options menu. Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with its
     * icon, or removed. The refresh item is kept only when refreshActionNeeded, and a deferred
     * indicator request is carried out here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev396765.app375028.R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(com.mivorio.dev396765.app375028.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.mivorio.dev396765.app375028.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.mivorio.dev396765.app375028.R.id.share);
        }
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(com.mivorio.dev396765.app375028.R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev396765.app375028.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev396765.app375028.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any lookup so its result never reaches a destroyed activity; the service
        // reference is dropped as well, since unbinding already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Refresh saves the list position and then rebuilds the playlist
     * through expandPlaylist. Share builds its text from the service when it has a track,
     * otherwise from the playlist's current item, falling back to the app name. Items not marked
     * handled go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
        case com.mivorio.dev396765.app375028.R.id.goto_current_track:
            Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.no_current_track, 1).show();
            handled = true;
            break;

        case com.mivorio.dev396765.app375028.R.id.refresh:
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608753991_f96986e816");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
            break;

        case com.mivorio.dev396765.app375028.R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.mivorio.dev396765.app375028.R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.mivorio.dev396765.app375028.R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.mivorio.dev396765.app375028.R.id.share:
            // Share text from the service is the listening_to string with the now-playing text,
            // skipped when that text is the no_track placeholder, followed by a space and the
            // current item's uri when it has one.
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track)))
                {
                    text = getString(com.mivorio.dev396765.app375028.R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a service track, the playlist's current item is used, but only when a
                // current index is set.
                text = buildListeningText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(com.mivorio.dev396765.app375028.R.string.listening_to, AppInfo.getAppName(this, appNameId))
                    : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        case com.mivorio.dev396765.app375028.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case com.mivorio.dev396765.app375028.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case com.mivorio.dev396765.app375028.R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving on every pause keeps the list position and current track even if the process is ended
     * while in the background.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs on each showDialog. For the result dialog it fills the views from the trackInfo fields.
     * For the progress dialog it starts the lookup that suits pendingItem: live streams use
     * StreamInfoTask unless the uri matches lastBadHtml, which shows empty info at once; asset
     * tracks use AssetInfoTask; other tracks use RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            setTrackInfo();
        } else
        if (id == DIALOG_LOAD_TRACK_INFO)
        {
            // With no pending item, an error runnable is posted and the failure is logged instead
            // of a lookup.
            final AudioItem track = pendingItem;
            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    if (isUrlNotKnownBad(track.uri))
                    {
                        pendingItem = track;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Shoutcastradio_1608753991_f96986e816_StreamInfoListener(this, track));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            track.uri
                        });
                        return;
                    }
                    showTrackInfo(track, TrackInfo.empty());
                    return;
                }
                pendingItem = track;
                Shoutcastradio_1608753991_f96986e816_MetadataCallback tagsListener = new Shoutcastradio_1608753991_f96986e816_MetadataCallback(this, track);
                if (track.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                        // or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // If the asset cannot be opened, the lookup is cleared and a fallback
                        // runnable is posted so the progress dialog does not hang.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Shoutcastradio_1608753991_f96986e816_TrackInfoFallback(this, track));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagsListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    track.uri
                });
                return;
            }
            if (handler != null)
            {
                handler.post(new Shoutcastradio_1608753991_f96986e816_TrackInfoError(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the request types from checkAndSetAudio, mapped to sound types
     * 1, 2 and 4. An empty grantResults array means the request was interrupted, and nothing is
     * set. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAudioAs(pendingPosition, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAudioAs(pendingPosition, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
            {
                setAudioAs(pendingPosition, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status rebuilds the playlist,
     * and a SAVED status reloads it with the 24-hour limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1608753991_f96986e816_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The flag is set when the activity is being recreated for a configuration change; onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is open; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the services, registers the receivers and refreshes the control bar. The player type
     * preference is read first.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending; onStop
        // resets both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; onServiceConnected then
        // starts a cache sync.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered through LocalBroadcastManager, so only broadcasts sent within
        // this process reach them; each is registered only when its field is null, matching
        // onStop, which unregisters and nulls it.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart in the same parts. An expandable playlist is saved first unless the manager
     * is already saving or expanding.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1608753991_f96986e816_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress loop ends here; onStart's updateNowPlaying starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        // Clearing these makes the next updateNowPlaying look the views up again and rewrite the
        // status text.
        trackTitleView = null;
        seekBar = null;
        // The indicator is collapsed because the menu's state is not kept while stopped; onCreate
        // or onRestart starts it again when the manager is still expanding.
        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the background unchanged; the text colour is always applied, and -1
     * there selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev396765.app375028.R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev396765.app375028.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded playlist is taken from the manager's
     * current playlist, given repeat OFF and the stored shuffle mode, synced with the service and
     * shown; loaded playlists are also saved. A failed load falls back to expanding from
     * resources, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The attach check compares the service's playlist with the old playlist before it
                // is replaced: no service, or a service holding a different playlist, keeps it
                // detached. A service with no playlist gets the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1608753991_f96986e816_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the list update so that any autoplay in
                    // updatePlaylistView sees the carried-over index and state.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so one is rebuilt from the resource arrays.
            if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Shoutcastradio_1608753991_f96986e816_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expanded playlist is not saved here because expandPlaylist asked the service
                // to save it after expanding.
                hideRefreshItem();
                return;
            }
            if (!"com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app375028.Shoutcastradio_1608753991_f96986e816.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the control bar. Every broadcast is ignored unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // Stopped resets progress and clears the status, unless it already shows the
                // no_track placeholder.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track)))
                    {
                        setStatusText("");
                    }
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows play and starts the blink; Playing and Preparing stop it.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list and resyncs cache states so row indicators
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
                return;
            }
            // The position extra defaults to 0 and updates the seek bar when present and the time
            // text.
            if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text while stopped
                // becomes blank, unless the status already reads no_track.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                } else
                {
                    nowPlaying = getString(com.mivorio.dev396765.app375028.R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the status text unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Cancels any running sync before starting a new one, so only the latest can post its result.
     * The task reaches this activity's fields through its activity reference.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Set before execute; the background work reads playlist, services and the cache file
         * check through it.
         */
        Shoutcastradio_1608753991_f96986e816 activity;

        /**
         * Reconciles each track's cache entry on a background thread. A cached flag is cleared
         * when storage is unmounted or the file is gone; a DOWNLOADED entry not yet flagged
         * becomes cached or falls back to NONE. With a service, queued downloads are started when
         * allowed, stale PLAYING or STREAMING entries become STOPPED, and the current track gets
         * the player's state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = isExternalStorageMounted();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, comparing with AudioItem.empty()
                    // makes isCurrent false for every track, so none is marked as playing.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so a newer sync stops this one
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Example: cached flag set, storage mounted, file missing: the
                                    // flag is cleared and changed becomes true, so onPostExecute
                                    // redraws the list.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when NetworkState allows
                                // downloads and the track is a downloadable non-live file.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                                {
                                    // A row still shown as playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (playingThis && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the file checks run, and entries that need no change
                    // skip the changed flag.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the sync finished without
         * cancellation and changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
