/*
 * Runs a playlist screen for audio and radio streams. It builds the playlist from resource arrays,
 * or has Radio117330_PlaylistManager load, expand and save it, and shows it in a RecyclerView.
 * Play, pause, stop, skip, download and delete commands go out as intents to AudioService and
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them. Playback broadcasts update the title, elapsed time,
 * seek bar and play/pause buttons, while playlist-manager broadcasts replace currentPlaylist and
 * hand it to the service through syncPlaylist. Setting a track as a phone sound and fetching track
 * info both run as multi-step flows that keep their progress in fields between callbacks.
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
 * Implements the button, row-click and row-context-menu callbacks itself, so onCreate registers
 * this object on the control buttons and refreshList passes it to the PlaylistAdapter as both
 * listeners.
 */
public class Radio117330 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

  /**
   * Intent action and extra names are matched by exact string equality. Any change must match on
   * both the side that builds an intent and the side that reads it, including the AudioService
   * intents built in this class.
   */
  private static final String COM_MIVORIO_DEV396765_APP375028_AUDIO_ACTION_START = "com.mivorio.dev396765.app375028.audio.action.START";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app375028.extra.TRACK_INDEX";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app375028.extra.PLAYER_TYPE";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_FROM_URI = "com.mivorio.dev396765.app375028.extra.FROM_URI";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_AUTOPLAY = "com.mivorio.dev396765.app375028.extra.AUTOPLAY";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_TITLE = "com.mivorio.dev396765.app375028.extra.TITLE";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app375028.extra.PLAYLIST_ID";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT";
  /**
   * These five actions make up the filter that onStart registers for AudioServiceReceiver, and the
   * receiver's branches compare against them in the same form.
   */
  private static final String COM_MIVORIO_DEV396765_APP375028_BROADCAST_STATE_CHANGED = "com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED";
  private static final String COM_MIVORIO_DEV396765_APP375028_BROADCAST_POSITION_CHANGED = "com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED";
  private static final String COM_MIVORIO_DEV396765_APP375028_BROADCAST_TRACK_CHANGED = "com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED";
  private static final String COM_MIVORIO_DEV396765_APP375028_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String COM_MIVORIO_DEV396765_APP375028_BROADCAST_ERROR = "com.mivorio.dev396765.app375028.broadcast.ERROR";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_SEEK_POSITION = "com.mivorio.dev396765.app375028.extra.SEEK_POSITION";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_STATE = "com.mivorio.dev396765.app375028.extra.STATE";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT";
  private static final String COM_MIVORIO_DEV396765_APP375028_EXTRA_ERROR_MESSAGE = "com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE";

  private static final String COM_MIVORIO_DEV396765_APP375028_AUDIO_ACTION_PLAY = "com.mivorio.dev396765.app375028.audio.action.PLAY";
  /**
   * getPrefs uses this named file for the shuffle and repeat choices. restoreListScroll and
   * saveListState instead use getPreferences, the activity's default file, so the list position
   * and player state live in a separate file.
   */
  private static final String SAVED_PREFS_NAME = "com.mivorio.dev396765.app375028.AudioActivity";
  /**
   * Keys inside the getPreferences file written by saveListState; only AUDIO_LIST_INDEX is read
   * back, by restoreListScroll.
   */
  private static final String AUDIO_LIST_INDEX = "listIndex";
  private static final String AUDIO_PLAYER_STATE = "playerState";
  private static final String AUDIO_CURRENT_TRACK = "currentTrack";
  /**
   * Playlist file name passed to the playlist manager in the LOAD, EXPAND and SAVE intents, so all
   * three operate on the same stored copy.
   */
  private static final String PLAYLIST_JSON = "Radio117330_playlist.json";

  /**
   * Assigned as the playlist id on both build paths (resource build in onCreate and
   * expandPlaylist), which is what lets isSameAs comparisons treat the two results as one
   * playlist.
   */
  private static final String PLAYLIST_ID = "Radio117330/radio_playlist_44";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  private static final String COM_MIVORIO_DEV396765_APP375028_AUDIO_CACHE_ACTION_DOWNLOAD = "com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD";
  private static final String COM_MIVORIO_DEV396765_APP375028_AUDIO_CACHE_ACTION_DELETE = "com.mivorio.dev396765.app375028.AudioCache.action.DELETE";
  /**
   * Two cache datastores: cacheConnection makes the first the current cache and asks the cache
   * service to load the second.
   */
  private static final String COM_MIVORIO_DEV396765_APP375028_AUDIO_CACHE_DATASTORE_FILE = "audio_cache.dat";
  private static final String COM_ANDROMO_DEV396765_APP375028_RADIO_117330_PLAYLIST_MANAGER_DATASTORE_FILE = "Radio117330_cache.dat";

  /**
   * Request code for the system write-settings screen; onActivityResult recognises the return by
   * this value.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  private static boolean showNotice = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable queries
   * it.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  private int toolbarColor;

  /**
   * Stays -1 until onCreate resolves it through AppInfo; share text uses it to fall back to the
   * app name.
   */
  int appId = -1;

  /**
   * True when the resource arrays say the playlist must be expanded. It decides whether onCreate
   * loads from the manager, whether onStop saves and whether onRestart reloads, and it survives
   * recreation through the saved instance state.
   */
  private boolean playlistExpandable;
  /**
   * At most one cache sync task runs at a time, because startCacheSync cancels the previous one
   * before it creates the next.
   */
  private PlaylistCacheTask playlistCacheTask;
  /**
   * When true, the first track is played once, either by refreshList or when the audio service
   * connects, and then the flag is cleared.
   */
  private boolean autoPlayFirst;
  /**
   * Set true when a configuration-change instance is retained and reset to false on each onPause.
   */
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem;
  /**
   * The refresh spinner can be requested before the options menu exists. This flag records that
   * request so onCreateOptionsMenu can start the spinner once refreshItem is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for expandable
   * playlists and is saved across recreation.
   */
  private boolean needRefreshAction;
  private View trackInfoView;
  /**
   * showingTrackInfo and the trackInfo* strings hold what the track info dialog shows.
   * onSaveInstanceState writes them out and onCreate restores them, so the dialog survives
   * rotation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3) because
   * onPrepareDialog(3) reads it to choose a lookup, and a non-null value is saved so a recreated
   * activity knows a lookup was pending.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewBadHtml: a live-stream URI equal to this value skips the stream query and
   * shows empty info instead.
   */
  volatile String lastBadHtml;

  /**
   * The activity's view of the playlist. onServiceConnected may swap it for the service's own
   * instance when both are the same playlist, after which index and mode changes affect both
   * sides.
   */
  private Playlist currentPlaylist;

  /**
   * Taken from the binder when the service connects and set to null only in onDestroy, so every
   * handler null-checks it before use.
   */
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private TrackInfoLoader trackInfoLoader;

  /**
   * The last title passed to setTrackTitle, kept even when the view is absent. It is saved across
   * recreation and compared with the no_track string in the receiver.
   */
  private String statusText;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means no request is pending. Types 1, 2 and 3 stand for ringtone, notification and alarm,
   * and the same number is the runtime permission request code.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Reused so that a new message replaces the toast already on screen instead of queueing behind
   * it.
   */
  private Toast toast = null;

  /**
   * Starting tint for the controls until applyThemeColor replaces it from the toolbar theme.
   */
  private int accentColor = 0xDFFFFFFF;
  private int accentColorVariant = 0xDFFFFFFF;

  /**
   * serviceBound turns true only in onServiceConnected. bindRequested stops onStart and playTrack
   * from binding a second time while a bind is still pending, and onStop resets both after it
   * unbinds.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;

  /**
   * Created during construction on the thread that builds the activity, so posted runnables run on
   * that thread's looper, the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once by
   * refreshList or onServiceConnected and then set back to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds the share text for an item. Example: title "Song", empty album, artist "Band", year
   * "1999" gives "Song (Band, 1999)". When hasUrl is true, a space and item.uri are appended, and
   * the whole is formatted into the listening_to string.
   */
  private String getListeningText(AudioItem item) {
    String trackInfo = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // The parenthesised part lists only the non-empty fields among album, artist and year,
        // comma-separated and in that order; with none of them, the title stands alone.
        if (hasAlbum || hasArtist || hasYear) {
          trackInfo = title + " (";
          if (hasAlbum) {
            trackInfo += album;
            if (hasArtist) {
              trackInfo += ", " + artist;
            }
            if (hasYear) {
              trackInfo += ", " + year;
            }
          } else {
            if (hasArtist) {
              trackInfo += artist;
              if (hasYear) {
                trackInfo += ", " + year;
              }
            } else if (hasYear) {
              trackInfo += year;
            }
          }
          trackInfo += ")";
        } else {
          trackInfo = title;
        }
        if (item.hasUrl()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }
          trackInfo += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          trackInfo = item.uri;
        }
      }
    }
    // trackInfo is still empty for a null item or an item with neither title nor uri, and the
    // resource string is formatted with it anyway.
    return getString(R.string.listening_to, trackInfo);
  }

  /**
   * Starts setting a track as a phone sound. The pending fields are stored first so that the
   * permission result callbacks, which receive only a request code, can find the track.
   */
  private void requestSetSound(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, a confirm dialog explains the request
      // first, and the permission request happens only on OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Uses the stored pendingPermissionType as the request code, so
                // onRequestPermissionsResult maps it back to a sound type.
                ActivityCompat.requestPermissions(Radio117330.this,
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    pendingPermissionType);
                break;
              }
              // Cancel, any other button and dismissing the dialog all clear the pending request,
              // so a later result cannot act on a stale track.
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The request code equals type (1 to 3), which matches the cases in
      // onRequestPermissionsResult; the pending fields stay set for that callback.
      ActivityCompat.requestPermissions(this,
          new String[]{
              Manifest.permission.WRITE_EXTERNAL_STORAGE
          },
          type);
      return;
    }
    // The permission is already held, so the sound is set right away. A type outside 1 to 3 does
    // nothing here.
    switch (type) {
      case 1: {
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
    }
    // Cleared only on this immediate path; on the permission paths the dialog or result callbacks
    // clear them.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the stored playlist file if it is no older than
   * maxAgeMillis. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and the latter makes PlaylistManagerReceiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.LOAD",
        null,
        this,
        Radio117330_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
        PLAYLIST_JSON);
    intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * Delivers a finished lookup. The in-flight references are cleared at once, and the UI work is
   * posted to the handler: it removes progress dialog 3, fills the track info fields and shows
   * dialog 2.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo info) {
    closeMetadataRetriever();
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String metadataText;
          // A non-null info other than the value from TrackInfo.empty() adds a song title and
          // status block. Example: item title "Station" and song title "Tune" give "Station", two
          // line separators, then "Tune".
          if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + newline + newline + info.getSongTitle()
                : item.title;
            // Status is online when info.status is non-zero. Listener counts, peak, maximum and
            // bitrate follow on separate lines joined by the platform line separator.
            metadataText =
                getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                        info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            metadataText = "";
          }
          trackInfoShoutcast = metadataText;
          // Artist, album and year are blanked so loadTrackInfoView hides those rows for this
          // item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The scroll offset is reset so a new item opens at the top. showingTrackInfo must be
          // true before showDialog(2), because loadTrackInfoView, run from onPrepareDialog, does
          // nothing while it is false.
          updateTrackInfoView();
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label depends on whether isNewBadHtml accepts the item's uri.
          Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" :
              "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Fills the track info dialog's views from the trackInfo fields.
   */
  void loadTrackInfoView() {
    // Does nothing until onCreateDialog(2) has inflated trackInfoView and a track is marked as
    // showing.
    if (showingTrackInfo && trackInfoView != null) {
      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
            trackInfoTitle : getString(R.string.track_has_no_title));
      }
      // Artist, album, year, shoutcast and description rows all follow one pattern. A non-empty
      // value makes the heading, divider and text visible and sets the text; an empty or null
      // value hides all three, and each view is null-checked on its own.
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(android.view.View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(android.view.View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(android.view.View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(android.view.View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(android.view.View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(android.view.View.GONE);
        }
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(android.view.View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(android.view.View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(android.view.View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(android.view.View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(android.view.View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(android.view.View.GONE);
        }
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(android.view.View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(android.view.View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(android.view.View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(android.view.View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(android.view.View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(android.view.View.GONE);
        }
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(android.view.View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(android.view.View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(android.view.View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(android.view.View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(android.view.View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(android.view.View.GONE);
        }
      }
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(android.view.View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(android.view.View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(android.view.View.VISIBLE);
          final ScrollView scrollView = (ScrollView)
              trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll happens after the dialog has laid out its text. It restores
            // trackInfoScrollY, which onSaveInstanceState captured, and it runs only when a
            // description is shown.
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
          descriptionHeading.setVisibility(android.view.View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(android.view.View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(android.view.View.GONE);
        }
      }
    }
  }

  /**
   * Ends the in-flight track info lookup.
   */
  void closeMetadataRetriever() {
    // Only drops the references; the task itself is not cancelled here, unlike in dialog 3's
    // cancel listener and in onDestroy.
    trackInfoTask = null;
    gettingTrackInfoItem = null;
  }

  void updateTrackInfoView() {
    // Only resets the remembered scroll offset, so the next loadTrackInfoView scrolls the
    // description back to the top.
    trackInfoScrollY = 0;
  }

  /**
   * Runs whenever the cache service connects and after every playback state broadcast. Cancelling
   * with interruption first means only the newest reconciliation can redraw the list.
   */
  private void startCacheSync() {
    if (playlistCacheTask != null)
      playlistCacheTask.cancel(true);
    playlistCacheTask = new PlaylistCacheTask();
    // The task reads the playlist and both services through this reference, so it must be set
    // before execute.
    playlistCacheTask.activity = this;
    playlistCacheTask.execute();
  }

  /**
   * Updates the activity's playlist and the service's playlist, which may be the same object, then
   * persists the mode by name. commit writes synchronously. Menu callers pass a null message, so
   * only the indicator button shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
    }
    Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences sharedPreferences = getPrefs();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service is updated through its setter, the activity's playlist through its field, and the
   * mode is persisted under REPEAT_MODE; a null or empty message suppresses the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPreferences = getPrefs();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share confirmListener, which tells them apart by the which argument. Back or an
   * outside touch reaches cancelListener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener confirmListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder dlgExit =
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener);
    dlgExit.create().show();
  }

  /**
   * Shows pause only when playing is true and the service holds this activity's playlist; in every
   * other case play is shown. The buttons are looked up lazily and cached in their fields.
   */
  private void updatePlayButtons(boolean playing) {
    boolean playingPlaylist = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Asks the cache service for the file path of the given string and checks that the file exists.
   * It returns false when the cache service is not bound or the string is null or empty.
   */
  private boolean hasCachedFile(String uri) {
    if (audioCacheService != null && uri != null && uri.length() > 0) {
      File file = new File(audioCacheService.getFilePath(uri));
      return file.exists();
    }
    return false;
  }

  private boolean isNewBadHtml(String html) {
    // With lastBadHtml still null, any non-null value counts as new; only a value equal to
    // lastBadHtml returns false.
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * Used when the app may not modify system settings. It stores the pending request, asks for
   * confirmation, then opens the system write-settings screen for this package. onActivityResult
   * resumes the request through requestSetSound.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            requestIntent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
            startActivityForResult(requestIntent, WRITE_SETTINGS_REQUEST);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
          }
          default: {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping the track it is on.
   * Callers set currentPlaylist to freshPl beforehand, so the matches test compares the service's
   * list with the fresh one.
   */
  private void syncPlaylist(Playlist freshPl) {
    if (audioService != null && freshPl != null) {
      Playlist currentSvcPlaylist = audioService.getPlaylist();
      if (currentSvcPlaylist != null) {
        Playlist.prepare();
        if (!currentSvcPlaylist.matches(currentPlaylist)) {
          // If the service's list is a different playlist altogether, it keeps it and nothing is
          // replaced.
          if (!currentSvcPlaylist.isSameAs(freshPl)) {
            return;
          }
          // Re-locates the service's current item in the fresh list. Example: the item was index 2
          // in the old list and is index 4 in the new one, so indexOf returns 4; if the objects
          // differ, indexOfUri matches by location.
          int newIndex = currentSvcPlaylist.getCurrentIndex();
          if (newIndex == -1 ||
              !AudioItem.areSame(currentSvcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              newIndex = freshPl.indexOf(audioItem);
              if (newIndex == -1) {
					/*
					 * Matching AudioItem objects didn't match, but they may still
					 * be the same song.  Let's try comparing file locations.
					 */
                newIndex = freshPl.indexOfUri(audioItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          // An index of -1 or one out of range is left unapplied, so the fresh list keeps its own
          // current index.
          if (freshPl.isValidIndex(newIndex)) {
            freshPl.setCurrentIndex(newIndex);
          }
        }
        // The fresh list inherits the service's playback state so the adapter and later checks see
        // the real status.
        freshPl.playbackState = audioService.getState();
      }
      audioService.setPlaylist(freshPl);
      audioService.playerType = 3;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * themeColorPrimary of -1 means no colour was supplied, so the text colour of the toolbar theme
   * is used. If that style attribute does not resolve, accentColor keeps its previous value.
   */
  private void applyThemeColor(int themeColorPrimary) {
    if (themeColorPrimary == -1) {
      int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        themeColorPrimary =
            ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
        accentColor = themeColorPrimary;
      }
    } else {
      accentColor = themeColorPrimary;
    }
    // The variant starts equal to the accent and is replaced by the theme's secondary colour when
    // the toolbar style resolves.
    accentColorVariant = accentColor;
    int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (styleId != 0) {
      accentColorVariant =
          ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
    }
    // SRC_IN tints the icon shapes with the accent colour while keeping their transparency.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in this order: storage mounted, playlist present, a valid index with an item, not a
   * live stream, and a phone service unless the type is not ringtone. Each failure shows its own
   * toast; success hands the item, folder and type to SetRingtoneService.
   */
  private void setAsSound(int position, int ringtoneType) {
    AudioItem selectedItem = null;
    if (isExternalStorageMounted()) {
      if (currentPlaylist != null) {
        if (currentPlaylist.isValidIndex(position)) {
          selectedItem = currentPlaylist.getItem(position);
        }
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", selectedItem);
            setIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER",
                currentPlaylist.folder);
            setIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setIntent);
          } else {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Caches the view on first use; when the layout has no time view, the text is dropped.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = ((TextView) findViewById(R.id.time_current));
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Plays a row. The index is taken from the adapter, so recyclerView must already be set, as
   * onCreate does; nothing happens until both an item and the service exist.
   */
  private void playTrack(int position) {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null
        ? adapter.getItem(position)
        : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_TRACK_INDEX, position);
      startService(intent);
      // Clearing the cached title view is what lets updateNowPlaying write the new title, because
      // it only sets the title when this field is null.
      trackTitleView = null;
      // If the service is not bound yet, binding here leads to onServiceConnected, which calls
      // updateNowPlaying itself.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  private void setTrackTitle(String title) {
    // The text is recorded before the view lookup, so it is saved across recreation even when no
    // title view exists.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException, which setAsSound would pass on to its caller.
   */
  private String getSoundTypeName(int ringtoneType) {
    String ringtoneText;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        ringtoneText = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        ringtoneText = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        ringtoneText = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
    }
    return ringtoneText;
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty playlist
   * carrying the id, the saved shuffle mode, repeat OFF and this class name is published first
   * through the static setter. The service replies with PLAYLIST_EXPANDED or an ERROR broadcast,
   * and both stop the spinner started here.
   */
  private void expandPlaylist() {
    Intent expandIntent =
        new Intent(
            "com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio117330_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
		new Playlist.PlaylistExpander(this);
    expander.id = PLAYLIST_ID;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio117330_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio117330_track_files);
    expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio117330_track_titles);
    expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio117330_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio117330_track_types);
    expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
        PLAYLIST_JSON);
    // Asks the manager to write the expanded result to PLAYLIST_JSON so a later loadPlaylist can
    // read it.
    expandIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(expandIntent);
    startRefreshProgress();
  }

  /**
   * Binds currentPlaylist to the list, creating the adapter the first time and swapping its
   * playlist afterwards, then restores the saved scroll position.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, currentPlaylist, R.layout.audio_list_row_radio117330));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(currentPlaylist);
      }
    }
    restoreListScroll();
    // Auto-play only runs once both a playlist and the service reference exist. If the service
    // connects later, onServiceConnected performs the same step.
    if (currentPlaylist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist =
            currentPlaylist.isSameAs(audioService.getPlaylist());
        // A pending track plays only when the service is stopped, or is paused on a different
        // playlist. It is cleared either way, so a later refresh cannot replay it.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;

      } else if (autoPlayFirst) {
        boolean samePlaylist =
            currentPlaylist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        // Returning here leaves autoPlayFirst untouched; it is cleared only after one of the
        // branches above has run.
        return;
      }
      autoPlayFirst = false;
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(SAVED_PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * A stored name goes through Enum.valueOf, which throws IllegalArgumentException for a name that
   * is not a constant. With nothing stored, the mode comes from currentPlaylist, then the service,
   * then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    String modeName = getPrefs().getString(PLAYLIST_MODE, null);
    Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
    if (shuffleMode == null) {
      if (currentPlaylist != null) {
        shuffleMode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void restoreListScroll() {
    // Mode 0 is MODE_PRIVATE; this file is the one saveListState writes, and an absent index
    // scrolls to row 0.
    SharedPreferences sharedPreferences = getPreferences(0);
    if (sharedPreferences != null) {
      int index = sharedPreferences.getInt(AUDIO_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Records the first fully visible row, or 0 when none is fully visible. It also stores the
   * playlist's playback state and index. It runs in onPause and before a refresh, and commit
   * writes synchronously.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt(AUDIO_LIST_INDEX, position);
          if (currentPlaylist != null) {
            editor.putString(AUDIO_PLAYER_STATE, currentPlaylist.playbackState.name());
            editor.putInt(AUDIO_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Making the view visible again is needed because a blink tick may have left the time text
   * INVISIBLE.
   */
  private void stopBlinking() {
    if (blinkController != null && timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True when the service reference exists and its playlist isSameAs currentPlaylist. It does not
   * check whether audio is actually playing.
   */
  private boolean isPlayingPlaylist() {
    boolean audioServicePlaying = audioService != null;
    return audioServicePlaying && currentPlaylist != null
        && currentPlaylist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 no special permission is needed, so this is always true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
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

  private boolean hasPhoneService() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone, so only a device that reports
    // PHONE_TYPE_NONE blocks the ringtone option.
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
  }

  /**
   * With the menu already created, the refresh action view expands now. Otherwise the request is
   * remembered and onCreateOptionsMenu starts it.
   */
  private void startRefreshProgress() {
    boolean startLater = true;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startLater = false;
    }
    startProgressWhenReady = startLater;
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /**
   * Does nothing unless the service holds this activity's playlist. The title is only written when
   * trackTitleView is null, as it is after playTrack or onStop. A position of -1 shows "0:00".
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          // This starts the one-second progress updater. An earlier post is removed first, so
          // repeated calls keep a single chain of updates.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      // Button state follows the service's real playing state, not only the receipt of a
      // broadcast.
      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is published through the static setter before the SAVE intent starts, because the
   * intent itself carries only the file name.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent(
        "com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.action.SAVE",
        null,
        this,
        Radio117330_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
        PLAYLIST_JSON);
    Radio117330_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

      // The binder exposes the service through serviceRef.get(), which may return null, and the
      // code below null-checks audioService for that reason.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

      serviceBound = true;

      updateNowPlaying();
      // Restarts the blinking time text when the activity returns to a paused track of its own
      // playlist.
      if (audioService != null && isPlayingPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (currentPlaylist != null && audioService != null) {
        Playlist currentSvcPlaylist = audioService.getPlaylist();
        // An empty or absent service playlist is replaced by ours without auto-starting playback.
        if (currentSvcPlaylist == null || currentSvcPlaylist.size() == 0) {
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else {
          // When both sides hold the same playlist, the activity adopts the service's instance, so
          // the current index and playback state shown match what is playing.
          if (currentPlaylist.isSameAs(currentSvcPlaylist)) {
            currentPlaylist = currentSvcPlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentSvcPlaylist);
            }
          }
        }
        // Runs the auto-play step that refreshList could not run while the service was unbound;
        // each flag plays at most once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag changes; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

      // Setting the current cache and requesting this playlist's datastore happen before
      // startCacheSync, so the sync task reads entries for this playlist.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentCache(COM_MIVORIO_DEV396765_APP375028_AUDIO_CACHE_DATASTORE_FILE);
      audioCacheService.requestLoad(COM_ANDROMO_DEV396765_APP375028_RADIO_117330_PLAYLIST_MANAGER_DATASTORE_FILE);
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // Cleared along with the flag; onStart binds again while cacheBound is false.
      trackInfoLoader = null;
    }
  };

  // Toggles the elapsed time text on each tick so it blinks while paused.
  private BlinkController blinkController = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // The flag flips after each tick. Starting from false, the ticks give INVISIBLE, VISIBLE,
      // INVISIBLE, and so on, until stopBlinking forces it visible.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeVisible ? android.view.View.VISIBLE :
            android.view.View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Declared after blinkController, but the runnable reads it only when it runs, so the field
   * order does not matter.
   */
  private boolean timeVisible = false;

  /**
   * Updates the seek bar and elapsed time once a second from the service's position. It reposts
   * itself only while the service is playing, so pausing or stopping ends the loop. It posts on
   * the seek bar when there is one, otherwise on the time view.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio117330");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int viewId) {
    if (currentPlaylist == null || !currentPlaylist.isValidIndex(viewId)) {
      return;
    }
    AudioItem selectedItem = currentPlaylist.getItem(viewId);
    if (selectedItem != null) {
      contextMenu.setHeaderTitle(selectedItem.title);
      contextMenu.add(6, viewId, 0,
          R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasPhoneService()) {
      contextMenu.add(1, viewId, 0,
          R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      contextMenu.add(2, viewId, 0,
          R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      contextMenu.add(3, viewId, 0,
          R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      contextMenu.add(4, viewId, 0,
          R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio117330_activity_title);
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
    // Reachability is decided by the shared static parentChecker for the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST: {
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            requestSetSound(pendingPermissionType, pendingTrackIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control buttons. Play, pause and stop become intents to the bound service's own
   * class, using action names the service supplies, and each is ignored while the service is
   * unbound.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        // Play hands the activity's playlist to the service, even a null one, and resumes at its
        // current index, or at 0 without a playlist.
        audioService.setPlaylist(currentPlaylist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int position = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
        intent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_TRACK_INDEX, position);
        intent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYER_TYPE, 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio117330");
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // When the service holds this playlist, skipping is delegated to it. Otherwise only the
      // local index moves and the list is redrawn, so nothing starts playing.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (currentPlaylist != null) {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (currentPlaylist != null) {
        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not the playlist
      // field.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist the
      // current mode counts as OFF.
      Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onCreateItemContextMenu; -1 means the item came from
    // another menu, so it goes to super.
    int viewId = item.getItemId();
    if (viewId == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 1: {
        if (ringtoneEnabled) {
          // Sound requests go through the write-settings screen first when the app may not modify
          // system settings, then through storage permission in requestSetSound.
          if (canWriteSettings()) {
            requestSetSound(1, viewId);
          } else {
            requestWriteSettings(1, viewId);
          }
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestSetSound(2, viewId);
          } else {
            requestWriteSettings(2, viewId);
          }
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestSetSound(3, viewId);
          } else {
            requestWriteSettings(3, viewId);
          }
        }
        break;
      }
      case 11: {
        if (currentPlaylist == null) {
          break;
        }
        AudioItem selectedItem = currentPlaylist.getItem(viewId);
        // Download-then-play applies only to downloadable, non-live items; live streams are
        // skipped silently.
        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
          // Two separate request codes keep the play and load PendingIntents distinct, since
          // PendingIntents that differ only in extras would otherwise match and overwrite each
          // other.
          int pendingIntentRequestCode = RequestCodes.next();
          Playlist playlist = currentPlaylist;
          String title = selectedItem.title;
          Intent playIntent = new Intent(COM_MIVORIO_DEV396765_APP375028_AUDIO_ACTION_PLAY, null,
              this,
              AudioService.class);
          playIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_TRACK_INDEX, viewId);
          playIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYER_TYPE, 3);
          if (playlist != null) {
            playIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYLIST_ID, playlist.id);
          }
          playIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYLIST_MANAGER_PREFIX,
              Radio117330_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_TITLE, title);
          }
          Intent loadIntent =
              Radio117330_PlaylistManager.buildLoadIntent(this, PLAYLIST_JSON);
          // The load intent travels inside the play intent as a PendingIntent, so whoever fires
          // the play intent can also reload this playlist from PLAYLIST_JSON.
          playIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYLIST_LOAD_INTENT,
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent pendingIntent =
              PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
          // With the cache service bound, the download is requested directly. Otherwise a DOWNLOAD
          // intent with the same uri and the autoplay PendingIntent starts the service.
          if (pendingIntent != null) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(selectedItem.uri, false, true, pendingIntent);
            } else {
              Intent queueIntent = new Intent(
                  COM_MIVORIO_DEV396765_APP375028_AUDIO_CACHE_ACTION_DOWNLOAD,
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              queueIntent.putExtra(
                  COM_MIVORIO_DEV396765_APP375028_EXTRA_FROM_URI, selectedItem.uri);
              queueIntent.putExtra(
                  COM_MIVORIO_DEV396765_APP375028_EXTRA_AUTOPLAY, true);
              queueIntent.putExtra(
                  COM_MIVORIO_DEV396765_APP375028_EXTRA_AUTOPLAY_INTENT, pendingIntent);
              startService(queueIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio117330");
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
          }
        }
        break;
      }
      case 12: {
        if (currentPlaylist == null) {
          break;
        }
        AudioItem selectedItem = currentPlaylist.getItem(viewId);
        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
          // A download without autoplay; the intent route is used only while the cache service is
          // unbound.
          if (audioCacheService == null) {
            Intent queueIntent =
                new Intent(COM_MIVORIO_DEV396765_APP375028_AUDIO_CACHE_ACTION_DOWNLOAD,
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            queueIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_FROM_URI,
                selectedItem.uri);
            queueIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_AUTOPLAY, false);
            startService(queueIntent);
          } else {
            audioCacheService.downloadFile(selectedItem.uri);
          }
        }
        break;
      }
      case 13: {
        // Cancelling needs the bound cache service; when it is unbound, the selection does
        // nothing.
        if (currentPlaylist != null && audioCacheService != null) {
          AudioItem selectedItem = currentPlaylist.getItem(viewId);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      }
      case 19: {
        if (currentPlaylist == null) {
          // Returning true directly gives the same result as breaking out, since the item counts
          // as handled.
          return true;
        }
        AudioItem selectedItem = currentPlaylist.getItem(viewId);
        if (selectedItem != null) {
          if (audioCacheService == null) {
            Intent deleteIntent =
                new Intent(COM_MIVORIO_DEV396765_APP375028_AUDIO_CACHE_ACTION_DELETE,
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            deleteIntent.putExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_FROM_URI,
                selectedItem.uri);
            startService(deleteIntent);
          } else {
            audioCacheService.deleteCacheFile(selectedItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrack(viewId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio117330");
        break;
      }
      case 16: {
        if (audioService != null && currentPlaylist != null) {
          boolean isNowPlaying =
              currentPlaylist.isSameAs(audioService.getPlaylist())
                  && currentPlaylist.isCurrentIndex(viewId);
          // Pause and stop only act when the row is the service's current track on this same
          // playlist.
          if (isNowPlaying) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 17: {
        if (audioService != null && currentPlaylist != null) {
          boolean isNowPlaying =
              currentPlaylist.isSameAs(audioService.getPlaylist())
                  && currentPlaylist.isCurrentIndex(viewId);
          if (isNowPlaying) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 18: {
        boolean playNow = false;
        if (audioService != null && currentPlaylist != null) {
          boolean isNowPlaying =
              currentPlaylist.isSameAs(audioService.getPlaylist())
                  && currentPlaylist.isCurrentIndex(viewId);
          // Restarting the current track stops playback and then resets its saved progress to 0.
          // For another track the progress is reset only when the cache service is bound, and the
          // list is redrawn only when something changed.
          if (isNowPlaying) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(currentPlaylist.getUri(viewId), 0);
            }
            playNow = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(currentPlaylist.getUri(viewId), 0);
              playNow = true;
            }
          }
          if (playNow) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 6: {
        if (currentPlaylist != null) {
          AudioItem selectedItem = currentPlaylist.getItem(viewId);
          if (selectedItem != null) {
            // The item is stored before showDialog(3) because onPrepareDialog(3) reads it to start
            // the lookup.
            gettingTrackInfoItem = selectedItem;
            showDialog(3);
          }
        }
        break;
      }
      case 4: {
        if (shareEnabled) {
          int messageId = -1;
          String shareText = "";
          Intent shareIntent = null;
          if (currentPlaylist != null) {
            AudioItem selectedItem = currentPlaylist.getItem(viewId);
            if (selectedItem != null) {
              shareText = getListeningText(selectedItem);
              // Falls back to the app name when getListeningText yields an empty string. Without a
              // playlist or an item, an error toast is shown instead of the share sheet.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              messageId = R.string.error_could_not_get_selected_item;
            }
          } else {
            messageId = R.string.error_no_playlist;
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          } else {
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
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
  public void onCreate(Bundle savedInstanceState) {

    // The superclass sets up the layout, so findViewById below can find the control stub and
    // recycler.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio117330_activity_title);

    ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
    if (controlView != null) {
      controlView.setLayoutResource(R.layout.radio_controls);
      // An inflated id of -1 (View.NO_ID) makes the inflated controls keep the id from their own
      // layout, which applyThemeColor and onToolbarSwatchReady then look up.
      controlView.setInflatedId(-1);

      View newView = controlView.inflate();
      if (newView == null) {
        controlView.setVisibility(View.GONE);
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

    if (appId == -1) {
      appId = AppInfo.getAppNameResId(this);
    }

    boolean restoredTrackInfo = false;
    // Restores the track info dialog state and the refresh flags. A pending lookup item also
    // counts as showing track info, which changes the load age chosen below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoredTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        restoredTrackInfo = true;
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
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {

      // Read only on a fresh creation, so a rotation does not play the requested track a second
      // time.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    // When the playlist manager is not already busy, an expandable playlist is loaded from file,
    // and a plain one is built from the resource arrays and shown at once.
    if (!Radio117330_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio117330_track_types, R.array.Radio117330_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. When the track info dialog is showing or
        // was being fetched, 0 is passed instead.
        long maxAgeMillis = !showingTrackInfo && !restoredTrackInfo
            ? 86400000L
            : 0L;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander = expander.fromResources(this,
            R.array.Radio117330_track_files,
            R.array.Radio117330_track_titles,
            R.array.Radio117330_track_descriptions,
            R.array.Radio117330_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        currentPlaylist = expander.build();
        refreshList();
      }

    } else {
      // The manager is still loading or expanding from an earlier instance, so only the flags are
      // recomputed, and only on a fresh start. The spinner is shown if an expansion is running,
      // and its result arrives later as a broadcast.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio117330_track_types, R.array.Radio117330_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio117330_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(
        this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Clearing showingTrackInfo on OK or cancel stops onSaveInstanceState and onCreate
                // from reopening the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the running lookup. It also removes the dialog,
            // so the next showDialog(3) creates a new one and starts a new lookup in
            // onPrepareDialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is kept and forced into the action bar with its icon; otherwise it is removed.
    if (shareMenuShown) {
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
    // Refresh exists only for expandable playlists. A spinner requested before the menu existed is
    // started now that refreshItem is set.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(
        this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // The lookup is cancelled and the service reference dropped so no later callback acts on a
    // destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean foundItem = false;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // The scroll position is saved first so it can be restored after the expanded playlist
        // replaces the list.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio117330");
        Analytics.logEvent("Radio", "Refresh",
            null);
        foundItem = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        foundItem = true;
        break;
      }
      case R.id.share: {
        String shareText = "";
        // When the service has a track, the share text is the now-playing text (unless empty or
        // the no_track text) plus the item's uri. Otherwise it comes from the playlist's current
        // item, and the app name is the final fallback.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0
              && !nowPlayingText.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem nowPlayingItem = audioService.getCurrentItem();
          if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += nowPlayingItem.uri;
          }
        } else if (currentPlaylist != null) {
          int selectedPosition = currentPlaylist.getCurrentIndex();
          if (selectedPosition != -1) {
            AudioItem selectedItem = currentPlaylist.getCurrentItem();
            shareText = getListeningText(selectedItem);
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        foundItem = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        foundItem = true;
        break;
      }
      // Repeat choices count as handled only when a playlist exists; otherwise the item falls
      // through to super.
      case R.id.repeat_mode_off: {
        if (currentPlaylist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          foundItem = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (currentPlaylist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          foundItem = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (currentPlaylist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          foundItem = true;
        }
        break;
      }
      // The two shuffle cases leave foundItem false, so after changing the mode the item is also
      // passed to super.onOptionsItemSelected.
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      }
    }
    if (!foundItem) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position is saved on every pause, so restoreListScroll can return to it after the
    // activity is recreated.
    saveListState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: {
        // Runs each time dialog 2 is shown, filling its views from the trackInfo fields.
        loadTrackInfoView();
        break;
      }

      // Starts the lookup for the stored item. A live stream with a new uri starts a
      // StreamInfoTask, and a uri equal to lastBadHtml shows empty info straight away. Other items
      // read metadata from an asset or a remote uri.
      case 3: {
        AudioItem audioItem = gettingTrackInfoItem;

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (isNewBadHtml(audioItem.uri)) {

              gettingTrackInfoItem = audioItem;
              final AudioItem theItem = audioItem;
              StreamInfoTask task = new StreamInfoTask(new TrackInfoLoadListener(this, theItem));
              trackInfoTask = task;
              task.execute(new String[]{theItem.uri});
            } else {

              TrackInfo staticTrackInfo = TrackInfo.empty();
              showTrackInfo(audioItem, staticTrackInfo);
            }
          } else {

            gettingTrackInfoItem = audioItem;
            final AudioItem theItem = audioItem;
            TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, theItem);
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String fileName = audioItem.uri;
                String playlistPath = currentPlaylist != null ? currentPlaylist.folder : null;
                // An asset path is prefixed with the playlist folder when there is one. Example:
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (playlistPath != null && !"".equals(playlistPath)) {
                  fileName = playlistPath + '/' + fileName;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoErrorRunnable(this, theItem));
                }
              }
            } else {
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{theItem.uri});
            }
          }
        } else {
          // With no item to look up, an error is posted and logged; gettingTrackInfoItem can be
          // null here after recreation or cancellation.
          if (handler != null) {
            handler.post(new UnableToGetTrackInfoRunnable(this));
          }
          Analytics.logEvent("Radio",
              "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Request codes 1 to 3 come from requestSetSound. A grant sets the sound for
    // pendingTrackIndex, a denial does nothing, and the pending request is cleared in every case.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed when the activity comes back from being stopped. An
    // EXPANDED status re-expands, SAVED reloads with a one-day age limit, and any other status
    // does nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Radio117330_PlaylistManager.readStatus(
          this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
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
    // Marks that a configuration-change instance is being retained; onPause clears the mark.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The bind completes later in onServiceConnected; bindRequested prevents a second bind while
    // it is pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent serviceIntent = new Intent(
          COM_MIVORIO_DEV396765_APP375028_AUDIO_ACTION_START, null, this, AudioService.class);
      serviceIntent.putExtra(
          COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYER_TYPE, 3);
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(COM_MIVORIO_DEV396765_APP375028_BROADCAST_STATE_CHANGED);
      intentFilter.addAction(COM_MIVORIO_DEV396765_APP375028_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      intentFilter.addAction(COM_MIVORIO_DEV396765_APP375028_BROADCAST_POSITION_CHANGED);
      intentFilter.addAction(COM_MIVORIO_DEV396765_APP375028_BROADCAST_TRACK_CHANGED);
      intentFilter.addAction(COM_MIVORIO_DEV396765_APP375028_BROADCAST_ERROR);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
            intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver,
            ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter =
          new IntentFilter("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
            playlistManagerFilter);
      }
    }
    // bindService returns before its callback, so this uses whatever audioService reference
    // remains from an earlier binding, which is null on the first start.
    updateNowPlaying();
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio117330_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (playlistCacheTask != null) {
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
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
    // The progress loop ends here; onStart's updateNowPlaying starts it again.
    if (timeCurrentView != null)
      timeCurrentView.removeCallbacks(progressUpdater);
    // Cached views are dropped so they are looked up again. A null trackTitleView also lets the
    // next updateNowPlaying rewrite the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int themeColorPrimary) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(themeColorPrimary);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Every playback broadcast is ignored unless the service holds this activity's playlist, so a
   * different playlist playing elsewhere never changes this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }

      if (COM_MIVORIO_DEV396765_APP375028_BROADCAST_STATE_CHANGED.equals(action)) {
        String playerStateName = intent.getStringExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_STATE);
        intent.getIntExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_PLAYER_TYPE, 0);
        // Enum.valueOf throws NullPointerException for a missing state extra and
        // IllegalArgumentException for an unknown name.
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
        switch (playerState) {

          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Stopped: {
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();
            // The title is cleared on stop, unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            updateNowPlaying();
            updatePlayButtons(true);
            stopBlinking();
            break;
          }
          case Paused: {
            updatePlayButtons(false);
            startBlinking();
            break;
          }
        }
        // Any state change redraws the rows and reruns the cache sync, so the per-item status
        // matches the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        startCacheSync();

      } else if (COM_MIVORIO_DEV396765_APP375028_BROADCAST_POSITION_CHANGED.equals(action)) {
        int seekPosition;
        if (seekBar != null) {
          seekPosition = intent.getIntExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          seekPosition = intent.getIntExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_SEEK_POSITION, 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if (COM_MIVORIO_DEV396765_APP375028_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        String text = intent.getStringExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_NOW_PLAYING_TEXT);
        // Empty text becomes the no_track string. New text arriving while the service is stopped
        // blanks the title instead, unless the title already shows no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);

      } else if (COM_MIVORIO_DEV396765_APP375028_BROADCAST_TRACK_CHANGED.equals(action)) {

      } else if (COM_MIVORIO_DEV396765_APP375028_BROADCAST_ERROR.equals(action)) {
        String errorMessage = intent.getStringExtra(COM_MIVORIO_DEV396765_APP375028_EXTRA_ERROR_MESSAGE);
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Reacts to playlist manager results: it adopts loaded or expanded playlists, falls back to
      // expansion when loading fails, and stops the spinner on expansion success or error.
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // mustPlay is computed before currentPlaylist is replaced, so it compares the service's
        // list with the old playlist; a service without a playlist also qualifies.
        boolean mustPlay = audioService != null &&
            (audioService.getPlaylist() == null ||
                (audioService.getPlaylist().isSameAs(currentPlaylist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatedPlaylist = Radio117330_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          currentPlaylist = updatedPlaylist;
          // Repeat is always reset to OFF on adoption, while shuffle comes from the saved
          // preference.
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncPlaylist(currentPlaylist);
          refreshList();
          // A loaded playlist is saved straight back to PLAYLIST_JSON through the manager.
          savePlaylistFile();
          if (mustPlay) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
          }
		  // Refreshes the now-playing display and restores the blinking time text for a paused
		  // track after the list has been replaced.
		  updateNowPlaying();
		  if (audioService != null && isPlayingPlaylist() &&
			  audioService.getState() == AudioService.PlaybackState.Paused) {
			startBlinking();
		  }
        }
      } else if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from resources, which also starts the
        // refresh spinner.
        expandPlaylist();
      } else if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean mustPlay = audioService != null &&
            (audioService.getPlaylist() == null ||
                (audioService.getPlaylist().isSameAs(currentPlaylist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatedPlaylist = Radio117330_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          currentPlaylist = updatedPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncPlaylist(currentPlaylist);
          refreshList();
          if (mustPlay) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops whether or not the manager produced a playlist.
        stopRefreshProgress();
      } else if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev396765.app375028.Radio117330.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Enum.valueOf throws for a status name that is not a PlaylistStatus constant; only
          // ERROR_EXPANDING gets handling.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              stopRefreshProgress();
              break;
            }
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
   * Reconciles the cache service's entries for each playlist item with the files on storage and
   * with the service's playback state, off the UI thread. It returns whether any entry changed, so
   * onPostExecute knows whether to redraw the list.
   */
  final class PlaylistCacheTask extends AsyncTask {

    Radio117330 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      Playlist pl = activity.currentPlaylist;
      if (pl != null && activity.audioCacheService != null) {
        // Storage and network state are sampled once per run, not per item.
        boolean storageMounted = isExternalStorageMounted();
        boolean tryToDownload = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean playingAudioItem = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds a different playlist, AudioItem.empty() is used here, so no row
          // is treated as the track now playing.
          AudioItem nowPlaying = playingAudioItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.currentPlaylist.size();
          // Checking isCancelled on each pass lets startCacheSync and onStop end a long scan
          // early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.currentPlaylist.getItem(i);
            if (audioItem != null) {
              String audioUri = audioItem.uri;
              boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
              if (activity.audioCacheService.hasItem(audioUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                if (cacheItem.cached) {
                  // A downloaded entry whose file is gone, or without storage, is marked not
                  // downloaded.
                  if (!(storageMounted && activity.hasCachedFile(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(audioUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageMounted && activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(audioUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when the network allows it and the item is
                // downloadable and not a live stream.
                if (tryToDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!playingAudioItem || !isNowPlaying) {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's status follows the service, streaming or playing while audio
              // runs and PAUSED when paused; this applies even to items with no cache entry.
              if (playingAudioItem && isNowPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run, since there is no playback state
          // to apply.
          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.currentPlaylist.getItem(i);
            if (audioItem != null) {
              String audioUri = audioItem.uri;
              if (activity.audioCacheService.hasItem(audioUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                if (cacheItem.cached) {
                  if (!(storageMounted && activity.hasCachedFile(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(audioUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageMounted && activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(audioUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.currentPlaylist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // The list is redrawn only when the scan changed an entry and the task was not cancelled.
      boolean updateList = ((Boolean)result).booleanValue();
      if (isCancelled()) {
        updateList = false;
      }
      if (updateList) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
