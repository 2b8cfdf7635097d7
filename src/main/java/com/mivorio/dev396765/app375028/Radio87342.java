/*
 * Runs a radio-style playlist screen that keeps its own Playlist in step with a bound AudioService
 * and an AudioCacheService, and mirrors playback state into the play, pause and time controls. The
 * playlist comes either from the Radio87342_PlaylistManager service, requested by intents and
 * answered by local broadcasts to PlaylistManagerReceiver, or straight from resource arrays when
 * it is not expandable. onStart binds both services and registers the receivers, onStop saves,
 * unbinds and unregisters, and the connection callbacks reconcile the activity's playlist with the
 * service's one and run any pending auto-play. Context-menu actions set a track as ringtone,
 * notification or alarm sound through a two-step permission flow, share it, manage its cache
 * entry, or look up and show its track info in managed dialogs. CacheSyncTask walks the playlist
 * off the UI thread to bring cache entries in line with storage and playback.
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
 * An activity providing audio playback functionality.
 */
public class Radio87342 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
  /**
   * Managed-dialog id for the track info dialog; its view is refreshed from the trackInfo fields
   * in onPrepareDialog every time it is shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Managed-dialog id for the indeterminate progress dialog; preparing it is what starts the track
   * info lookup for pendingItem.
   */
  private static final int DIALOG_WORKING = 3;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult. It differs
   * from the sound type codes 1 to 3 that setSoundWithPermission passes to requestPermissions.
   */
  private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

  private static boolean enabled = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable delegates to it.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Last toolbar colour reported by onToolbarSwatchReady, used as the background of the music
   * controls.
   */
  private int toolbarSwatch;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be saved
   * in onSaveInstanceState and compared with the no_track string when playback stops.
   */
  private String statusText;

  /**
   * Set when audioConnection connects and nulled only in onDestroy; binding is asynchronous, so
   * every use checks for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;

  private boolean cacheBound;
  /**
   * Set when cacheConnection connects. CacheSyncTask does nothing while it is null, and the
   * context-menu cache actions fall back to intents sent to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The running cache sync pass; startCacheSync cancels it before starting a new one, and onStop
   * cancels and drops it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Track info dialog content, inflated in onCreateDialog; updateTrackInfoText and
   * onSaveInstanceState read its views.
   */
  private View trackInfoView;

  /**
   * Scroll offset of the track info description, saved and restored across recreation and applied
   * after layout in updateTrackInfoText; resetTrackInfoDialog sets it back to 0 for a new lookup.
   */
  int trackInfoScrollY;
  /**
   * These strings are what the track info dialog shows. setTrackInfoFields fills them from a
   * lookup, and onSaveInstanceState and onCreate carry them across recreation, so the dialog can
   * be redrawn without repeating the lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. While it is non-null a lookup is in flight; it is saved as a
   * parcelable, and after recreation it makes onCreate load the playlist with a zero max age.
   */
  AudioItem pendingItem;
  /**
   * Lookup task started in onPrepareDialog; cancelling the working dialog or destroying the
   * activity cancels it, while showTrackInfo only drops the reference.
   */
  TrackInfoTask pendingTask;
  /**
   * Volatile so a value written on another thread is seen on the UI thread. A stream whose uri
   * equals it gets no new stream info lookup, and the analytics label in showTrackInfo depends on
   * it.
   */
  volatile String lastBadHtml;

  /**
   * Whether the track resources describe an expandable playlist; it decides between manager
   * loading and building from resources, and whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;
  private boolean startAtFirstTrack;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records a request to show refresh progress that arrived before the options menu existed;
   * onCreateOptionsMenu honours it once refreshItem is known.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps its refresh item; saved and restored with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up; OK and cancel clear it, and updateTrackInfoText does
   * nothing while it is false.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader infoLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 means not yet resolved; onCreate replaces it with the app name resource id used in share
   * text.
   */
  int stationId = -1;

  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position carried across the
   * asynchronous permission prompts; -1 in both means nothing is pending, and every outcome resets
   * them.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType sourceMode = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * Starting colours only; applyThemeColor, first called from onCreate, replaces them.
   */
  private int themeColor = -536870913;
  private int accentColor = -536870913;

  /**
   * serviceBound turns true once audioConnection connects; bindRequested stops a second
   * bindService while one is pending. onStop resets both so the next onStart binds again.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * These flags gate both the context menu entries and the handling of the matching groups in
   * onContextItemSelected.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  /**
   * Blink phase of the time view; each blinkTimer tick applies it and then flips it.
   */
  private boolean timeVisible = false;
  /**
   * Created while the activity is constructed, so it is tied to the main looper; lookup callbacks
   * post UI work through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used once,
   * by whichever of refreshAdapter or onServiceConnected first has both a playlist and a service,
   * and then reset.
   */
  private int autoPlayTrack = -1;

  /****************************************************************************************
   * Service connections.
   ****************************************************************************************/

  private ServiceConnection audioConnection = new ServiceConnection() {

    // Reconciles playlists once the service is known. If the service holds a non-empty playlist
    // with the same tracks, the activity adopts that object, so both share its current index and
    // state, and the adapter is pointed at it. If the service holds none or an empty one, the
    // activity's playlist is pushed into it. A different non-empty service playlist is left alone.
    // Pending auto-play runs last because it needs the service.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Title, time and buttons can only be read from the service now, so they are refreshed at
      // once.
      updatePlaybackState();
      // If the service is playing the playlist and it is in the paused
      // state, stop the blink timer.
      if (audioService != null && isPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }
      // If we have a playlist, consider this to be the source of
      // truth for the playlist that the audio service should use.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Use the service playlist if the track lists are the same.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Update the list view to reflect the now-current service
            // playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // If auto play is set on this track, play it now. We have to
        // wait until this point because we can't be guaranteed a valid
        // audioService before now.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startAtFirstTrack = false;
          return;
        }
        if (startAtFirstTrack) {
          playTrack(0);
          startAtFirstTrack = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Binds the cache service, selects the audio cache file and asks it to load this screen's cache
   * data. The sync pass starts from here because CacheSyncTask skips all work while
   * audioCacheService is null.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.requestLoad("Radio87342_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Only the bound flag and the loader are cleared; audioCacheService keeps its reference.
      infoLoader = null;
    }
  };

  /**
   * Each tick first applies timeVisible and then inverts it, so successive ticks alternate the
   * time view between visible and invisible. It is started on Playing, Preparing and Stopped and
   * stopped on Paused.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE
            : View.INVISIBLE);
        // toggle visibility
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Polls the service position once per run and reposts itself after 1000 ms only while the
   * service reports playing, so the loop ends by itself when playback stops; onStop also removes
   * it. A position of -1 means none is known and shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        // With a seek bar the loop is posted on it, otherwise on the time view; both carry the
        // same runnable, so removeCallbacks on the time view does not cancel a loop posted on the
        // seek bar.
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Call next Runnable in one second if audio service is still
          // playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        // Call next Runnable in one second if audio service is still
        // playing.
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Makes an audio name suitable for analytics by changing the case to
   * lower and appending "_event".
   */
  private static String buildEventName() {
    String s = "Radio".toLowerCase();
    s += "_event";
    return s;
  }

  /**
   * Builds the share text for an item. With a title, any non-empty artist, album and year follow
   * it in brackets, comma separated: title "Song", artist "Band", no album, year "1999" gives
   * "Song (Band, 1999)". When the item has a url, a space and its uri are appended. Without a
   * title only the uri is used. The result is always passed through the listening_to format, so a
   * null item yields that format around an empty string.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          text = title + " (";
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
        } else {
          text = title;
        }
        if (item.hasUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        String filePath = item.uri;
        if (filePath != null && filePath.length() > 0) {
          text = item.uri;
        }
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }

  /**
   * Second step of the set-sound flow, after write-settings access. The sound type doubles as the
   * runtime permission request code so onRequestPermissionsResult can map 1, 2 and 3 back to a
   * ringtone type with the saved position. When storage access is already granted the sound is set
   * at once and the pending values are cleared.
   */
  private void setSoundWithPermission(int soundType, int itemId) {
    pendingRequestCode = soundType;
    pendingItemId = itemId;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage write access is
    // missing.
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // Only display a rationale if the user has previously denied
      // permission. If the user selected "never ask again" on a
      // previous request, just request permission again without
      // displaying a rationale.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // Show the rationale and ask for permission.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK asks for the permission with the saved request code; any other button drops
                // the pending request.
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio87342.this,
                      new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                      pendingRequestCode);
                  break;
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingItemId = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
              }
            }
                );
      } else {
        // Permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            soundType);
      }
    } else {
      // Permission has already been granted.
      switch (soundType) {
      // Maps the context-menu groups 1, 2 and 3 to the RingtoneManager types; any other value only
      // clears the pending state.
      case 1:
        setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(itemId, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestCode = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved json playlist with the given maximum age.
   * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver; onCreate passes one day, or 0 while track info is showing or pending.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent(
        "com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.action.LOAD", null,
        this, Radio87342_PlaylistManager.class);
    loadIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87342_playlist.json");
    loadIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Ends a lookup by showing its result. The pending references are dropped first, then on the UI
   * thread the working dialog is removed, the fields are filled, the scroll offset is reset so new
   * info starts at the top, and the track info dialog is shown. The analytics label depends on
   * whether the item's uri differs from lastBadHtml, so item must not be null.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo info) {
    clearTrackInfo();
    if (handler != null) {
      // post to the handler to run this code on the UI thread
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_WORKING);
          setTrackInfoFields(item, info);
          resetTrackInfoDialog();
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // track title analytics event
          String label = isDifferentFromLastBad(item.uri)
              ? "Valid 7.html"
              : "Invalid 7.html";
          Analytics.logEvent("Radio", "Show Track Info", label);
        }
      });
    }
  }

  /**
   * Ends the in-flight track info lookup.
   */
  void clearTrackInfo() {
    // Only drops the references; unlike the working dialog's cancel listener, the task itself is
    // not cancelled.
    pendingTask = null;
    pendingItem = null;
  }

  void resetTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Fills the track info dialog's views from the trackInfo fields.
   */
  void updateTrackInfoText() {
    if (!showingTrackInfo || trackInfoView == null) {
      return;
    }
    TextView textView;
    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
    if (textView != null) {
      String title = trackInfoTitle;
      // Use a default title if none is available.
      if (title == null || title.length() <= 0) {
        title = getString(R.string.track_has_no_title);
      }
      textView.setText(title);
    }
    View heading = trackInfoView.findViewById(R.id.artist_heading);
    View line = trackInfoView.findViewById(R.id.artist_line);
    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
    String artist = trackInfoArtist;
    if (artist != null && artist.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(artist);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    heading = trackInfoView.findViewById(R.id.album_heading);
    line = trackInfoView.findViewById(R.id.album_line);
    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
    String album = trackInfoAlbum;
    if (album != null && album.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(album);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    heading = trackInfoView.findViewById(R.id.year_heading);
    line = trackInfoView.findViewById(R.id.year_line);
    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
    String year = trackInfoYear;
    if (year != null && year.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(year);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    line = trackInfoView.findViewById(R.id.shoutcast_line);
    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    String shoutcast = trackInfoShoutcast;
    if (shoutcast != null && shoutcast.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(shoutcast);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    heading = trackInfoView.findViewById(R.id.description_heading);
    line = trackInfoView.findViewById(R.id.description_line);
    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
    String description = trackInfoDescription;
    if (description != null && description.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(description);
        textView.setVisibility(View.VISIBLE);
        // The scroll is posted so it runs after the new description has been laid out; scrolling
        // straight away could use the old content height.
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
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Fills the dialog fields from a lookup. info is compared with TrackInfo.empty() by reference.
   * With real info the title gains two line separators and the song title, and the stream block
   * has five lines: status (non-zero status reads as online), current and unique listeners, peak,
   * maximum and bitrate. Artist, album and year are always cleared and the description comes from
   * the item.
   */
  private void setTrackInfoFields(AudioItem item, TrackInfo info) {
    String shoutcast;
    if (info != null && info != TrackInfo.empty()) {
      String newLine = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title
            + newLine + newLine
            + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      shoutcast = getString(info.status != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)
          + newLine
          + getString(R.string.metadata_current_listeners,
                      info.currentListeners,
                      info.uniqueListeners)
          + newLine
          + getString(R.string.metadata_peak_listeners,
                      info.peakListeners)
          + newLine
          + getString(R.string.metadata_max_listeners,
                      info.maxListeners)
          + newLine
          + getString(R.string.metadata_bitrate,
                      info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to both the local and the service playlist, which may be different objects,
   * then persists it under PLAYLIST_MODE, which getPlayMode reads back.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist newPlaylist = audioService != null
        ? audioService.getPlaylist() : null;
    if (newPlaylist != null) {
      newPlaylist.shuffleMode = newMode;
    }
    // commit() writes synchronously, so getPlayMode sees the new mode at once.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE",
          newMode.name());
        editor.commit();
      }
    }
    // Menu callers pass null to change the mode silently; the indicator button passes a
    // confirmation text.
    if (msg != null && msg.length() > 0) {
      showMessage(msg);
    }
  }

  /**
   * Sets the repeat mode on the service and on the activity's playlist and stores its name under
   * REPEAT_MODE. Playlists loaded or expanded by PlaylistManagerReceiver start with RepeatMode.OFF
   * in this class.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE",
          newMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showMessage(msg);
    }
  }

  /**
   * Presents a dialog to ask the user to grant a permission.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same click listener is attached to both buttons, so callers must switch on which button
    // was pressed.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The requested state is combined with isPlaylistPlaying, so while the service plays another
   * playlist this screen shows play. Exactly one of play and pause is visible whenever both
   * buttons are found, and they are looked up lazily.
   */
  private void updatePlayControls(boolean isPlaying) {
    isPlaying = isPlaying && isPlaylistPlaying();
    // update play button visibility
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    // update pause button visibility
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * Returns <code>true</code> if the cache file with the given name exists.
   */
  private boolean isCachedFileExisting(String fileName) {
    // False when the cache service is not bound or the name is null or empty; otherwise the file
    // at the path the service gives for that name must exist.
    return audioCacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private boolean isDifferentFromLastBad(String url) {
    // A null url counts as not different, so an item without a uri is treated like the last bad
    // one.
    return url != null
        && !url.equals(lastBadHtml);
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Settings.System.canWrite exists from API 23; on older releases the permission is granted at
    // install time, so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * First step of the set-sound flow when write-settings access is missing. OK opens the system
   * write-settings screen for this package and onActivityResult resumes the flow with the saved
   * type and position; the other button or a cancel clears them.
   */
  private void requestWriteSettingsPermission(final int soundType,
      final int itemId) {
    pendingRequestCode = soundType;
    pendingItemId = itemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Open the WRITE_SETTINGS permissions screen.
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
              startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
              break;
            default:
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingItemId = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemId = -1;
          }
        }
        );
  }

  /**
   * Synchronizes the audio service with the given playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's playlist matches the current one, the index search is skipped and
        // only the state is copied.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Find the index of the track the service is currently using.
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it is set and still points at the item the
          // service is playing.
          if (index == -1
              || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Creates a toast containing the passed message.
   */
  private void showMessage(String msg) {
    // One Toast is reused, so rapid messages replace the text shown instead of queueing.
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Given -1, the colour is taken from the toolbar theme's text colour; if that theme attribute
   * does not resolve, the previous themeColor is kept. The accent defaults to themeColor and is
   * replaced by the theme's secondary colour when the attribute resolves. Play, pause and stop
   * icons are tinted with SRC_IN and the title and time text get themeColor.
   */
  private void applyThemeColor(int c) {
    if (c == -1) {
      int themeAttr = ThemeUtils.resolveAttr(this,
        R.attr.toolbar_theme);
      if (themeAttr != 0) {
        Context themeId = ThemeUtils.getThemedContext(this,
          themeAttr);
        themeColor = ThemeUtils.getTextColor(themeId);
      }
    } else {
      themeColor = c;
    }
    accentColor = themeColor;
    int themeAttr = ThemeUtils.resolveAttr(this,
      R.attr.toolbar_theme);
    if (themeAttr != 0) {
      Context themeId = ThemeUtils.getThemedContext(this,
        themeAttr);
      accentColor = ThemeUtils.getSecondaryColor(themeId,
        themeColor);
    }
    ImageView v = (ImageView) findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView) findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView t = (TextView) findViewById(R.id.track_title);
    if (t != null) {
      t.setTextColor(themeColor);
    }
    t = (TextView) findViewById(R.id.time_current);
    if (t != null) {
      t.setTextColor(themeColor);
    }
    v = (ImageView) findViewById(R.id.stop);
    if (v != null) {
      v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, position valid, item not a
   * live stream, and for ringtones a telephony radio; each failure shows a long toast. On success
   * the item, the playlist folder and the type go to SetRingtoneService, which reports back
   * through the broadcasts SetRingtoneReceiver listens for.
   */
  private void setAsSound(int position, int ringtoneType) {
    if (isStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = this.playlist.isValidIndex(position)
            ? this.playlist.getItem(position)
            : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
          } else if (!hasTelephony()
                     && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      //
      // external storage is not available
      //
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
                      getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The time view is looked up lazily, because onCreate does not fetch it and the controls come
   * from an inflated stub.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Starts playback of a track.
   * 
   * @param position
   *            The position of the track in the playlist.
   */
  private void playTrack(int position) {
    // Moves the playlist index, takes the item from the adapter at the same position, and sends a
    // play intent with that index through startService. trackTitleView is nulled because
    // updatePlaybackState only rewrites the title when that field is null. If the service is not
    // bound yet, binding here makes onServiceConnected refresh the UI. With no adapter item or no
    // service only the playlist index moves.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter 
        = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null
        ? (AudioItem) adapter.getItem(position)
            : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
      startService(playIntent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        // bind to audio service
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackState();
      }
    }
  }

  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Callers pass only RingtoneManager's ringtone, notification and alarm types; anything else
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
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
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  /**
   * Cancels a queued or current track download or stream.
   * @param position Position of the track in the queue. 
   */
  private void cancelDownload(int position) {
    // The cache service identifies downloads by the item's uri.
    if (playlist != null && audioCacheService != null) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        audioCacheService.cancelDownload(item.uri);
      }
    }
  }

  /**
   * Expands the playlist.
   */
  private void expandPlaylist() {
    // Installs a new playlist built with this screen's id, automatic source, the current shuffle
    // mode and repeat off as the manager's current playlist, then asks the manager to expand it
    // from the four track resource arrays and save the result to the json file. The outcome
    // arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, both of which hide the refresh
    // progress shown here.
    Intent expandIntent = new Intent("com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Radio87342_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Radio87342/radio_playlist_5";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlayMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio87342_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio87342_track_files);
    expandIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio87342_track_titles);
    expandIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio87342_track_descriptions);
    expandIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio87342_track_types);
    expandIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
        "Radio87342_playlist.json");
    expandIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(expandIntent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
   * the saved scroll position. A pending auto-play starts only if the service is stopped, or
   * paused on a different playlist, so reopening the screen does not restart what is already
   * playing. Without a playlist or service the flags stay set for onServiceConnected.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio87342);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()); 
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSamePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        // autoPlayTrack is consumed even when the service state stopped it from starting.
        autoPlayTrack = -1;
      } else if (startAtFirstTrack) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()); 
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSamePlaylist))
        {
          playTrack(0);
        }
      } else {
        return;
      }
      startAtFirstTrack = false;
    }
  }

  /**
   * Shared preferences file with a fixed name holding PLAYLIST_MODE and REPEAT_MODE; the list
   * position uses getPreferences instead, which is private to this activity.
   */
  private SharedPreferences getPrefs() {
    final String name = "com.mivorio.dev396765.app375028.AudioActivity";
    return getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * The saved PLAYLIST_MODE wins; without one the playlist's, then the service's mode is used.
   */
  private Playlist.ShuffleMode getPlayMode() {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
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
   * Scroll to the last known position of the top item in the
   * list.
   */
  private void restoreScrollPosition() {
    // Reads the index saved by saveListState; 0 when nothing was saved.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int pos = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
  }

  /**
   * Stores the first fully visible row, the playlist's playback state name and its current index
   * (which may be -1). With no fully visible row, position 0 is stored.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0; // keep position 0 if not visible
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState",
                playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Returns <code>true</code> if the playlist is playing in the audio
   * service.
   */
  private void startCacheSync() {
    // Restarts the cache sync pass: a running task is cancelled with interruption, and the new one
    // gets this activity before execute, because doInBackground reads everything through that
    // field.
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }
    cacheTask = new CacheSyncTask();
    cacheTask.activity = this;
    cacheTask.execute();
  }

  private boolean isPlaylistPlaying() {
    // Compares track lists with isSameAs, not object identity, so an equal playlist held by the
    // service counts as this screen's.
    return audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks
    // ringtones.
    return tm == null
        || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    // Only MEDIA_MOUNTED counts; a read-only mount is reported as not mounted.
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Expanding the refresh item's action view shows progress. Before the options menu exists the
   * request is only flagged, and onCreateOptionsMenu applies it.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenActionReady = false;
    } else {
      startProgressWhenActionReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Acts only while the service plays this playlist. The title is written only when trackTitleView
   * is null, which holds after onStop, after playTrack and on the first call. When playing, the
   * progress loop is removed and posted again so two loops never run at once.
   */
  private void updatePlaybackState() {
    if (audioService != null && isPlaylistPlaying()) {
      // Get the current item.
      if (audioService.hasTrack()) {
        // Update track title.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        // Update current time display.
        int pos = audioService.getPosition();
        String timeText = "0:00";
        if (pos != -1) {
          timeText = TimeFormatter.format(pos);
        }
        setTimeText(timeText);
        // Update timer, if necessary.
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        // No current item.
        setTimeText("0:00");
      }
      // Update play/pause buttons.
      updatePlayControls(audioService.isPlaying());
    }
  }

  /**
   * Saves the playlist.
   */
  private void savePlaylist() {
    // The playlist is handed to the manager through its static setter before the service starts,
    // since the intent carries only the file name.
    Intent saveIntent = new Intent(
        "com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.action.SAVE", null,
        this, Radio87342_PlaylistManager.class);
    saveIntent.putExtra(
        "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87342_playlist.json");
    Radio87342_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /******************************************************************
   * Playlist adapter callbacks
   ******************************************************************/

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    buildEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio87342");
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The group id encodes the action and the item id the playlist position: 6 info, 1 ringtone, 2
    // notification, 3 alarm, 4 share. onContextItemSelected decodes them. Ringtone also needs a
    // telephony radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (allowRingtone && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotificationSound) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarmSound) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /******************************************************************
   * MivorioActivity settings
   ******************************************************************/

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio87342_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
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
    // Reachability is decided by the static checker for the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /******************************************************************
   * Receiver classes
   ******************************************************************/

  /**
   * Implements a broadcast receiver for audio service state and
   * progress change events.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED drives the
     * buttons, blink timer, seek bar and title, then redraws the rows and restarts the cache sync
     * so row indicators follow the new state. POSITION_CHANGED moves the time display,
     * NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows the service's message as the title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(intentAction)) {
        String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName)) {
        case Playing:
          updatePlaybackState();
          updatePlayControls(true);
          if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          break;
        // Preparing resets progress and time to zero and shows pause, as if already playing.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // show pause button, hide play button
          updatePlayControls(true);
          if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Paused:
          updatePlayControls(false);
          if (blinkTimer != null) {
            blinkTimer.stop();
          }
          break;
        // The seek bar is looked up again here because onStop clears the field.
        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          // show play button, hide pause button
          updatePlayControls(false);
          if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
          }
          // A real track title is blanked on stop, while the no_track text is left in place.
          if (statusText != null && !statusText.equals(
              getString(R.string.no_track)))
          {
            setTrackTitle("");
          }
          break;
        default:
          break;
        }
        // Refresh the list rows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        startCacheSync();
      }
      else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(intentAction)) {
        if (seekBar != null) {
          int position = intent.getIntExtra(
              "com.mivorio.dev396765.app375028.extra.SEEK_POSITION",
              0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra(
              "com.mivorio.dev396765.app375028.extra.SEEK_POSITION",
              0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
        // If there is no track, use a default message.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          // An empty text shows the no_track string; a real text is blanked when the service is
          // already stopped, so a late update cannot bring back the title of a stopped track.
          nowPlaying = getString(R.string.no_track);
        } else {
          // If the audio service is stopped and the status text has
          // a valid value, clear the title.
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
          {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(intentAction)) {
        String message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Handles the cache service broadcasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles broadcasts from the playlist manager service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's current playlist with repeat off
     * and the saved shuffle mode, sync it into the service and refresh the list.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR carrying
     * ERROR_EXPANDING hides the refresh progress. PLAYLIST_SAVED needs no action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isPlaylistLoaded =
          "com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      if (isPlaylistLoaded) {
        // Decided before the playlist is replaced: the service is updated only if it exists and
        // either has no playlist or the same tracks as the old one, so a service playing something
        // else keeps it.
        boolean updateService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        // Update repeat and shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the swap, so without a saved mode the old playlist's shuffle mode carries
        // over.
        Playlist.ShuffleMode shuffleMode = getPlayMode();
        Playlist newPlaylist = Radio87342_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          // A freshly loaded playlist is saved again right away; the expanded branch below skips
          // this because expanding was asked to save.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackState();
          if (audioService != null && isPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          }
        }
        return;
      }
      if ("com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        //
        // Local storage file does not exist. Expand and load the playlist.
        //
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        // Update repeat and shuffle mode in the expanded playlist.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayMode();
        Playlist newPlaylist = Radio87342_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
        return;
      }
      if (!"com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.ERROR".equals(action)) {
        //
        // Handle errors reported by the playlist manager.
        //
        String status = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /******************************************************************
   * Overridden Activity methods
   ******************************************************************/

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Access is checked with canWriteSettings rather than resultCode; when granted, the flow moves
    // on to the storage permission step with the saved type and position.
    if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Write settings permission was granted. Perform the
        // requested operation.
        if (pendingRequestCode != -1 && pendingItemId != -1) {
          setSoundWithPermission(pendingRequestCode, pendingItemId);
        }
      } else {
        // Write settings permission was not granted. Clear the
        // requests.
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Called when a view has been clicked.
   * 
   * @param v
   *            The view that was clicked.
   */
  @Override
  public void onClick(View v) {
    // Play sends the playlist's current index, or 0 without a playlist, and pause and stop go
    // straight to the service. Previous and next ask the service while it plays this playlist;
    // otherwise they only move the local index and redraw the rows. The shuffle indicator toggles
    // between SEQUENTIAL and SHUFFLE with a confirmation toast.
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent playIntent = new Intent(audioService.getPlayAction(),
                                         null,
                                         this,
                                         audioService.getClass());
          // The index comes from the playlist, which may differ from the row the user last tapped.
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra(
              "com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra(
              "com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          buildEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio87342");
        }
      }
      else if (id == R.id.pause) {
        // Pause playback.
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop) {
        // Stop playback.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass()));
        } else if (playlist != null) {
          // Move the current index back and refresh the adapter.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this,
              R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(),
              null, this, audioService.getClass()));
        } else if (playlist != null) {
          // Move the current index forward and refresh the adapter.
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this,
              R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getPlayMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // The mode is read from the playlist, or taken as OFF when there is none, and advances one step.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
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
        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    int position = item.getItemId();
    if (position != -1) {
      int group = item.getGroupId();
      switch (group) {
      case 1:
        if (allowRingtone) {
          // Write-settings access comes first; setSoundWithPermission then handles storage access.
          if (canWriteSettings()) {
            setSoundWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
        
      case 2:
        if (allowNotificationSound) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
        
      case 3:
        if (allowAlarmSound) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
        
      case 4:
        if (allowShare) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = describeTrack(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    AppInfo.getAppName(this, stationId));
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // onPrepareDialog reads pendingItem to choose and start the lookup, so it must be set
            // before showDialog.
            pendingItem = audioItem;
            showDialog(DIALOG_WORKING);
          }
        }
        break;

      case 11:
        //
        // Download the selected track and play it from the cache.
        //
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes.next();
            // PendingIntents that differ only in extras would otherwise be treated as the same
            // one.
            int reqCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
                Radio87342_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
            }
            // The play intent carries a PendingIntent that reloads this playlist, so the service
            // can recover it when it starts after the download.
            Intent loadIntent = Radio87342_PlaylistManager.createLoadIntent(this,
                "Radio87342_playlist.json");
            playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pending = PendingIntent.getService(this, reqCode, playIntent, 0);
            // With the cache service bound the download is requested directly, otherwise through a
            // DOWNLOAD intent with autoplay; either way the play PendingIntent is handed over to
            // be fired later.
            if (pending != null) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(audioItem.uri, false, true, pending);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
                    audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
                    pending);
                startService(downloadIntent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio87342");
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        //
        // Add to the download queue.
        //
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Queues the download without autoplay, directly when bound and through the cache
              // service intent otherwise.
              if (audioCacheService == null) {
                Intent downloadIntent = 
                    new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra(
                    "com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra(
                    "com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                audioCacheService.downloadFile(audioItem.uri);
              }
            }
          }
        }
        break;
        
      case 13:
        cancelDownload(position);
        break;
        
      case 14:
      case 15:
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87342");
        break;
        
      case 16:
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (isSamePlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
        
      case 17:
        if (audioService != null && playlist != null) {
          boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (isSamePlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent stopIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
        
      case 18:
        // Resets the saved playback progress to 0. For the current row playback is stopped first;
        // other rows need the cache service for anything to change, and the list is redrawn only
        // after a change.
        if (audioService != null && playlist != null) {
          boolean needRefresh = false;
          boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (isSamePlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(
                  playlist.getUri(position), 0);
            }
            needRefresh = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(
                  playlist.getUri(position), 0);
              needRefresh = true;
            }
          }
          if (needRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
        
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCacheFile(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent(
                  "com.mivorio.dev396765.app375028.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              deleteIntent.putExtra(
                  "com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Called when the activity is created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls and list, restores the dialog and status state, then either starts a
    // playlist load through the manager, builds the playlist from resources, or waits for a
    // manager already busy.
    super.onCreate(savedInstanceState);
    // initialize instance variables
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // set up custom toolbar
    setToolbarTitle(R.string.Radio87342_activity_title);
    // Set the music_controls ViewStub to inflate the music controls
    // layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // set up buttons
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (stationId == -1) {
      stationId = AppInfo.getAppNameResId(this);
    }
    boolean gettingTrackInfo;
    // A saved pendingItem means a lookup was cut off by recreation, which also makes the load
    // below pass a zero max age.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState
          .getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState
          .getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState
          .getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState
          .getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState
          .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt(
          "TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Set the track title.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenActionReady = savedInstanceState.getBoolean(
          "StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean(
          "NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean(
          "PlaylistIsExpandable"
          );
    } else {
      gettingTrackInfo = false;
    }
    // Get intent information.
    Intent intent = getIntent();
    if (intent != null) {
      // Auto-play is read only on a fresh start, so recreation does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      intent.getBooleanExtra("fromNotification", false);
    }
    startAtFirstTrack = false;
    // While the manager is loading, its broadcast will deliver the playlist, so only the refresh
    // action is set up here.
    if (!Radio87342_PlaylistManager.isLoading(this)) {
      // Check to see if we have an expandable playlist. If so, we show refresh button.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio87342_track_types,
          R.array.Radio87342_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long timeout = DateUtils.DAY_IN_MILLIS;
        // One day normally; 0 while track info is showing or pending.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? timeout : 0L);
      } else {
        // Playlist is not expandable. Set up the adapter.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio87342/radio_playlist_5";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Radio87342_track_files,
            R.array.Radio87342_track_titles,
            R.array.Radio87342_track_descriptions,
            R.array.Radio87342_track_types
            );
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlayMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshAdapter();
      }
    } else {
      // Playlist manager is busy.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio87342_track_types,
            R.array.Radio87342_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio87342_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Use volume controls for music.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // load the ad
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Save screen orientation.
    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Rotation seen at creation, kept in lastRotation.
      lastRotation = display.getRotation();
    }
    // Set the default theme color.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO:
      // Inflate the dialog for track info.
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(
          R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                int which)
            {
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

    case DIALOG_WORKING:
      ProgressDialog pd = new ProgressDialog(this);
      dialog = pd;
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      pd.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_WORKING);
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
   * Called when the options menu is created.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
      // Always show the share action in the toolbar.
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
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Called when ad controller instructs the app to load the ad.
   */
  @Override
  public void onDelayedAdLoad() {
    // Loads the banner into the same container that onCreate uses.
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Called when the activity is destroyed.
   */
  @Override
  public void onDestroy() {
    // Cancel any pending task.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean wasHandled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      wasHandled = true;
      break;

    case R.id.refresh:
    {
      // Save the list view position.
      saveListState();
      // Expand the playlist.
      expandPlaylist();
      buildEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio87342");
      Analytics.logEvent("Radio", "Refresh", null);
      wasHandled = true;
      break;
    }
            
    case R.id.repeat_mode_all:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        wasHandled = true;
      }
      break;
            
    case R.id.repeat_mode_off:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        wasHandled = true;
      }
      break;
            
    case R.id.repeat_mode_single:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        wasHandled = true;
      }
      break;
            
    case R.id.share:
    {
      // Share text priority: the service's now-playing text plus the current item's uri, then the
      // playlist's current item, then the station name.
      String text = "";
      if (audioService != null && audioService.hasTrack()) {
        // First try the audio service. See if it knows anything
        // about what's playing that it might contribute.
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null &&
            nowPlaying.length() > 0 &&
            !nowPlaying.equals(getString(R.string.no_track)))
        {
          text = getString(R.string.listening_to,
              nowPlaying);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.hasUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += current.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // If we have a current playlist, see if we can use that.
        AudioItem current = playlist.getCurrentItem();
        text = describeTrack(current);
      }
      // If we couldn't get any track info, just say we're listening
      // to the station.
      if (text.length() == 0) {
        text = getString(R.string.listening_to,
            AppInfo.getAppName(this, stationId));
      }
      // Share the text.
      Intent i = new Intent("android.intent.action.SEND");
      i.setType("text/plain");
      i.putExtra("android.intent.extra.TEXT", text);
      startActivity(i);
      wasHandled = true;
      break;
    }

    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
      break;
            
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
      break;
            
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
      }
      wasHandled = true;
      break;

    default:
      break;
    }
    if (!wasHandled) {
      wasHandled = super.onOptionsItemSelected(item);
    }
    return wasHandled;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here lets restoreScrollPosition return to the same row after the next adapter
    // refresh.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO:
      // Set dialog title and message.
      updateTrackInfoText();
      break;

    case DIALOG_WORKING:
      if (pendingItem != null) {
        final AudioItem item = pendingItem;
        if (item.type.isLiveStream()) {
          // Handle an audio-stream item. Don't get info if we already
          // got a failed pattern match on this item.
          if (isDifferentFromLastBad(item.uri)) {
            pendingItem = item;
            StreamInfoTask task = new StreamInfoTask(new Radio87342_StreamInfoListener(this, item));
            pendingTask = task;
            task.execute(new String[] { item.uri });
            break;
          }
          showTrackInfo(item, TrackInfo.empty());
          break;
        }
        pendingItem = item;
        Radio87342_MetadataCallback callback = new Radio87342_MetadataCallback(this, item);
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          pendingTask = task;
          try {
            String path = item.uri;
            // A non-empty playlist folder prefixes the asset path: folder "radio" and uri "a.mp3"
            // open "radio/a.mp3".
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              path = folder + "/" + path;
            }
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          } catch (IOException e) {
            // If openFd fails, the lookup is dropped and a fallback is posted instead of a result.
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              // post to the handler to run this code on the UI thread
              handler.post(new Radio87342_TrackInfoFallback(this, item));
            }
          }
          break;
        }
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
        pendingTask = task;
        task.execute(new String[] { item.uri });
      } else {
        if (handler != null) {
          // post to the handler to run this code on the UI thread
          handler.post(new Radio87342_TrackInfoError(this));
        }
        Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
      break;

    default:
      break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults)
  {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == 0) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0
            && grantResults[0] == 0) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0
            && grantResults[0] == 0) {
          setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio87342_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long timeout = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(timeout);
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

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    sourceMode = PodcastPreferences.getPlayerType(this);
    // Bind to the audio service if necessary.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START",
          null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
      bindService(playIntent, audioConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Start listening for audio service activity.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app375028.Radio87342.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Ensure user interface is up to date.
    updatePlaybackState();
  }

  @Override
  public void onStop() {
    super.onStop();
    // If the playlist is expandable, update the local storage file.
    if (playlistExpandable && !Radio87342_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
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
    // The progress loop ends here; onStart's updatePlaybackState starts it again.
    if (currentTimeView != null)
      currentTimeView.removeCallbacks(progressUpdater);
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int windowColor) {
    if (toolbarColor != -1) {
      toolbarSwatch = toolbarColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatch);
      }
    }
    applyThemeColor(windowColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /******************************************************************
   * Inner classes
   ******************************************************************/

  final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
    /**
     * Must be set before execute; all work reads the activity through it.
     */
    Radio87342 activity;

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Boolean doInBackground(Void... params) {
      boolean updateAdapter = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean storageMounted = isStorageMounted();
        boolean mobile = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isPlaylistPlaying = activity.playlist.isSameAs(
              activity.audioService.getPlaylist()
              );
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // instead of the service's item.
          AudioItem currentServiceItem = isPlaylistPlaying
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked on every iteration, so cancelling ends the walk early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              boolean isInService = item.isSameAs(currentServiceItem);
              // Update the item flag if necessary.
              if (activity.audioCacheService.hasItem(path)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                if (cacheItem.cached) {
                  // A flag stays set only while storage is mounted with the cached file present.
                  if (!(storageMounted && activity.isCachedFileExisting(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(path, false);
                    updateAdapter = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageMounted && activity.isCachedFileExisting(cacheItem.fileName)) {
                    // Update flag.
                    activity.audioCacheService.setItemFlag(path, true);
                  } else {
                    // Change to default status (which is NONE).
                    activity.audioCacheService.setItemStatus(path,
                        CacheItem.CacheState.NONE);
                  }
                  updateAdapter = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (mobile &&
                      status == CacheItem.CacheState.QUEUED)
                {
                  // Restart download if necessary.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING ||
                    status == CacheItem.CacheState.STREAMING)
                    && (!isPlaylistPlaying || !isInService)) {
                  // A PLAYING or STREAMING item that is no longer the
                  // player's current item is stopped.
                  activity.audioCacheService.setItemStatus(path,
                      CacheItem.CacheState.STOPPED);
                  updateAdapter = true;
                }
              }
              // Update the status of the service's current item.
              if (isPlaylistPlaying && isInService) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(path,
                        CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(path,
                        CacheItem.CacheState.PLAYING);
                  }
                  updateAdapter = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(path,
                      CacheItem.CacheState.PAUSED);
                  updateAdapter = true;
                }
              }
            }
          }
        } else {
          // Without the service only the file and flag checks run; playback states are left as
          // they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String path = item.uri;
              // Update the item flag if necessary.
              if (activity.audioCacheService.hasItem(path)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                if (cacheItem.cached) {
                  if (!(storageMounted && activity.isCachedFileExisting(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(path, false);
                    updateAdapter = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageMounted && activity.isCachedFileExisting(cacheItem.fileName)) {
                    // Update flag.
                    activity.audioCacheService.setItemFlag(path, true);
                  } else {
                    // Change to default status (which is NONE).
                    activity.audioCacheService.setItemStatus(path,
                        CacheItem.CacheState.NONE);
                  }
                  updateAdapter = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return updateAdapter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Boolean updateAdapter) {
      // The list is redrawn only when the pass was not cancelled and reported a change.
      if (!isCancelled()) {
        if (updateAdapter && activity.recyclerView != null) {
          // Refresh the list so that the button indicators show their
          // current state.
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  /**
   * Handles broadcasts from the ringtone service.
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

}
