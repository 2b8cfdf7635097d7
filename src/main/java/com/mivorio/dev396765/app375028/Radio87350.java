/*
 * Shows a radio station's track list and drives playback through a bound AudioService, with a
 * second binding to AudioCacheService for per-track download state. The list either comes straight
 * from resource arrays or goes through Radio87350_PlaylistManager, which loads, expands and saves
 * it and answers with local broadcasts that PlaylistManagerReceiver turns into the shown list and
 * the service's list. onStart binds both services and registers the receivers, and onStop undoes
 * all of it. The connections fill audioService and audioCacheService asynchronously, so those
 * fields are null until binding completes. AudioServiceReceiver keeps title, time, buttons and row
 * states in step with the player, while a context menu per track offers track info dialogs, sound
 * settings behind write-settings and storage permissions, sharing and cache actions.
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
 * Acts as its own click, row-click and row-context-menu listener, so the control buttons and the
 * playlist adapter all call back into this instance.
 */
public class Radio87350 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * Static, so one checker is shared by every instance of the activity; isParentReachable asks it
   * with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Background color applied to the music_controls layout by onToolbarSwatchReady; it stays unset
   * until a swatch value other than -1 arrives.
   */
  private int swatchColor;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved as
   * StatusText and restored in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
   * compare it with the no_track string.
   */
  private String statusText;
  /**
   * Player service object taken from the binder in playerConnection; null before the first
   * connection and again after onDestroy.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between cacheConnection's onServiceConnected and either onServiceDisconnected or the
   * unbind in onStop; onStart binds the cache service only while this is false.
   */
  private boolean cacheBound;
  /**
   * Download cache service from the binder; when it is null, the context menu's cache actions send
   * intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds the running CacheSyncTask; startCacheSync cancels it before starting a new one, so only
   * one sync task is referenced at a time, and onStop cancels and drops it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated content of track info dialog 2; updateTrackInfo fills its views and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description scroll view in dialog 2; resetTrackInfoDialog sets it to 0
   * for new content, onSaveInstanceState captures it, and updateTrackInfo reapplies it after
   * layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the text dialog 2 displays; updateTrackInfo hides each section
   * whose string is null or empty, and all six survive recreation through the saved instance
   * state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup dialog 3 runs for: set before showDialog(3), read by onPrepareDialog,
   * parcelled as GettingTrackInfo so a recreated activity can restart the lookup, and cleared when
   * a result or error arrives.
   */
  AudioItem pendingTrackItem;
  /**
   * The lookup started in onPrepareDialog; it is cancelled by the progress dialog's cancel
   * listener and by onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * String reported by the last failed stream lookup whose error code was -3 or -1;
   * isDifferentFromLastBad compares a stream's uri against it so that a matching uri gets empty
   * info rather than another StreamInfoTask. It is saved as LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist is handled through Radio87350_PlaylistManager (load, expand, save)
   * instead of being built directly from the resource arrays; it selects the onCreate path and
   * enables saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first track is played once the playlist and the service are both available; it
   * is cleared after it has been acted on.
   */
  private boolean autoPlayOnLoad;
  /**
   * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item from the options menu, or null when the menu is not built or the refresh
   * item was removed; the refresh animation expands and collapses its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation request made before refreshMenuItem existed, so
   * onCreateOptionsMenu can start it later; saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible; updateTrackInfo does nothing while it is false,
   * and the dialog's OK and cancel listeners clear it.
   */
  boolean showingTrackInfo;
  /**
   * The list the adapter displays; it can be a different object from the service's playlist, which
   * is why isSameAs comparisons decide whether player controls go to the service or only move this
   * list's index.
   */
  private Playlist playlist;
  private TrackInfoLoader pendingLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Single Toast reused by showToast for every message.
   */
  private Toast statusToast = null;
  /**
   * -1 until onCreate fills it from AppInfo.getAppNameResId; used to build the fallback share text
   * from the app name.
   */
  int stationIndex = -1;
  /**
   * pendingRequestType is the context menu action (1 ringtone, 2 notification, 3 alarm) and
   * pendingRequestValue the playlist index, kept while a permission dialog, permission request or
   * settings screen is outstanding; -1 in both means nothing is pending.
   */
  private int pendingRequestType = -1;
  private int pendingRequestValue = -1;
  /**
   * Read from PodcastPreferences in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private int toolbarColor = -536870913;
  private int toolbarAccentColor = -536870913;
  /**
   * serviceBound is true while playerConnection is connected; bindRequested keeps onStart from
   * binding again while a bind is still in flight, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These four flags decide which context menu entries are added and which selected entries are
   * acted on; all start true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true the share menu item is pinned to the action bar, otherwise onCreateOptionsMenu
   * removes it.
   */
  private boolean shareOnActionBar = true;
  /**
   * Next visibility the blinker applies to the time label; it flips on each blink, so the label
   * alternates between visible and invisible.
   */
  private boolean timeVisible = false;
  /**
   * Created with the constructing thread's looper, the main thread for an activity, so the dialog
   * work posted through it runs there.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra on a fresh start, otherwise -1; whichever of
   * playerConnection or refreshPlaylistView handles it first with the needed objects present
   * consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to the player service; onStart and playTrackAt bind with it.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
      // The binder is cast to ServiceBinder and the service object is taken from its serviceRef;
      // the steps below still test audioService for null before using it.
      ServiceBinder localServiceBinder = (ServiceBinder)paramIBinder;
      Radio87350.this.audioService = (AudioService)localServiceBinder.serviceRef.get();
      Radio87350.this.serviceBound = true;
      // Refreshes title, time and buttons now that the service can be queried; it has no effect
      // unless the service already plays this playlist.
      Radio87350.this.updatePlaybackUi();
      // A service already paused on this playlist restarts the blinking time label, matching what
      // the Paused broadcast does.
      if ((Radio87350.this.audioService != null) && (Radio87350.this.isPlayingPlaylist()) && (Radio87350.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (Radio87350.this.blinker != null) {
          Radio87350.this.blinker.start();
        }
      }
      if ((Radio87350.this.playlist != null) && (Radio87350.this.audioService != null)) {
        Playlist localPlaylist1 = Radio87350.this.audioService.getPlaylist();
        // An empty service takes this playlist without starting; if the service already holds the
        // same list, its instance is adopted instead so the current index and playback state shown
        // come from the service. A different non-empty service playlist is left alone.
        if ((localPlaylist1 == null) || (localPlaylist1.size() == 0))
        {
          Radio87350.this.audioService.setPlaylist(Radio87350.this.playlist);
          Radio87350.this.audioService.playerType = 3;
          Radio87350.this.audioService.setAutoStart(false);
        }
        else if (Radio87350.this.playlist.isSameAs(localPlaylist1))
        {
          Radio87350.this.playlist = localPlaylist1;
          Radio87350.this.audioService.playerType = 3;
          Radio87350.this.audioService.setAutoStart(false);
          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Radio87350.this.recyclerView.getAdapter();
          if (localPlaylistAdapter != null) {
            localPlaylistAdapter.setPlaylist(localPlaylist1);
          }
        }
        // autoPlayTrack takes priority over autoPlayOnLoad, and both are cleared so the request
        // plays once. These branches do not check whether the service is busy, unlike the
        // stopped-or-paused test in refreshPlaylistView.
        if (Radio87350.this.autoPlayTrack >= 0)
        {
          Radio87350.this.playTrackAt(Radio87350.this.autoPlayTrack);
          Radio87350.this.autoPlayTrack = -1;
          Radio87350.this.autoPlayOnLoad = false;
        }
        else if (Radio87350.this.autoPlayOnLoad)
        {
          Radio87350.this.playTrackAt(0);
          Radio87350.this.autoPlayOnLoad = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
      Radio87350.this.serviceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService, bound in onStart while cacheBound is false.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
      ServiceBinder localServiceBinder = (ServiceBinder)paramIBinder;
      Radio87350.this.audioCacheService = (AudioCacheService)localServiceBinder.serviceRef.get();
      Radio87350.this.cacheBound = true;
      // The cache file names are set on the service before startCacheSync compares the playlist
      // entries with the cache.
      Radio87350.this.audioCacheService.setCurrentCache("audio_cache.dat");
      Radio87350.this.audioCacheService.requestLoad("Radio87350_cache.dat");
      Radio87350.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
      Radio87350.this.cacheBound = false;
      Radio87350.this.pendingLoader = null;
    }
  };
  // Toggles the elapsed time label on and off while playback is paused.
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run() {
      if (Radio87350.this.currentTimeView != null) {
        Radio87350.this.currentTimeView.setVisibility(Radio87350.this.timeVisible ? 0 : 4);
        Radio87350.this.timeVisible = !Radio87350.this.timeVisible;
      }
    }
  });
  /**
   * Polls the service position once per second while it plays and ends by not rescheduling once
   * playback stops; a position of -1 shows 0:00. updatePlaybackUi restarts it and onStop removes
   * it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run() {
      if (Radio87350.this.audioService != null)
        if (Radio87350.this.seekBar != null) {
          // With a seek bar, the bar and the time label both move and the bar posts the next tick;
          // a position of -1 is still handed to setProgress.
          int i = Radio87350.this.audioService.getPosition();
          if (i != -1) {
            Radio87350.this.seekBar.setProgress(i);
            Radio87350.this.setCurrentTime(TimeFormatter.format(i));
          } else {
            Radio87350.this.seekBar.setProgress(i);
            Radio87350.this.setCurrentTime("0:00");
          }
          if (Radio87350.this.audioService.isPlaying())
            Radio87350.this.seekBar.postDelayed(Radio87350.this.progressUpdater, 1000L);
        }
        else {
          // Without a seek bar only the label changes, and the time view posts the next tick.
          int i = Radio87350.this.audioService.getPosition();
          if (i != -1) {
            Radio87350.this.setCurrentTime(TimeFormatter.format(i));
          } else {
            Radio87350.this.setCurrentTime("0:00");
          }
          if (Radio87350.this.audioService.isPlaying())
            Radio87350.this.currentTimeView.postDelayed(Radio87350.this.progressUpdater, 1000L);
        }
    }
  };

  /**
   * Builds the share text for an item. With a title, the non-empty artist, album and year go in
   * parentheses in that order, comma separated, and the uri is appended when hasUrl is true;
   * without a title only a non-empty uri is used. Example: title Song, artist A, no album, year
   * 1999 gives "Song (A, 1999)". The result always goes through the listening_to format.
   */
  private String buildTrackDescription(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if ((title == null) || (title.length() <= 0))
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          nowPlaying = item.uri;
      }
      else
      {
        nowPlaying = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist;
        if ((artist != null) && (artist.length() > 0))
          hasArtist = true;
        else
          hasArtist = false;
        boolean hasAlbum;
        if ((album != null) && (album.length() > 0))
          hasAlbum = true;
        else
          hasAlbum = false;
        boolean hasYear;
        if ((year != null) && (year.length() > 0))
          hasYear = true;
        else
          hasYear = false;
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          // With only an album the text becomes "Song (Album)"; with album and year it becomes
          // "Song (Album, 1999)".
          nowPlaying = nowPlaying + " (";
          if (hasArtist)
          {
            nowPlaying = nowPlaying + artist;
            if (hasAlbum)
              nowPlaying = nowPlaying + ", " + album;
            if (hasYear)
              nowPlaying = nowPlaying + ", " + year;
          }
          else if (hasAlbum)
          {
            nowPlaying = nowPlaying + album;
            if (hasYear)
              nowPlaying = nowPlaying + ", " + year;
          }
          else if (hasYear)
            nowPlaying = nowPlaying + year;
          nowPlaying = nowPlaying + ")";
        }
        // The uri follows after a single space, for example "Song (A) " and then the uri.
        if (item.hasUrl())
        {
          if (nowPlaying.length() > 0)
            nowPlaying = nowPlaying + " ";
          nowPlaying = nowPlaying + item.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { nowPlaying });
  }

  /**
   * Step for ringtone, notification and alarm requests once write-settings access is present. It
   * stores the request and, without storage permission, either shows a rationale dialog or asks
   * directly using the request type as the request code, so onRequestPermissionsResult can tell
   * the three apart. With permission already granted it sets the sound at once.
   */
  private void handlePermissionAndSetRingtone(int paramInt1, int paramInt2) {
    this.pendingRequestType = paramInt1;
    this.pendingRequestValue = paramInt2;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch (paramAnonymousInt)
            {
            // -1 is the positive button and -2 the negative one; only OK asks for the permission,
            // and any other answer abandons the request.
            case -1:
              ActivityCompat.requestPermissions(Radio87350.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio87350.this.pendingRequestType);
              break;
            default:
              Radio87350.this.pendingRequestType = -1;
              Radio87350.this.pendingRequestValue = -1;
              break;
            case -2:
              Radio87350.this.pendingRequestType = -1;
              Radio87350.this.pendingRequestValue = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            Radio87350.this.pendingRequestType = -1;
            Radio87350.this.pendingRequestValue = -1;
          }
        });
        // The pending values stay in place for onRequestPermissionsResult to use.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    // The request type becomes the sound type passed to setAudioAsRingtone: 1 stays 1, 2 stays 2
    // and 3 becomes 4, the values getRingtoneTypeName accepts.
    switch (paramInt1)
    {
    case 1:
      setAudioAsRingtone(paramInt2, 1);
      break;
    case 2:
      setAudioAsRingtone(paramInt2, 2);
      break;
    case 3:
      setAudioAsRingtone(paramInt2, 4);
    }

    // Cleared after the work is started so a later permission result finds nothing pending.
    this.pendingRequestType = -1;
    this.pendingRequestValue = -1;
  }

  /**
   * Asks the playlist manager service to load the saved playlist file; the age limit is passed
   * along and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate
   * passes 0 while track info is being restored and 86400000, one day in milliseconds, otherwise;
   * onRestart passes one day.
   */
  private void loadPlaylist(long paramLong) {
    Intent localIntent = new Intent("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.action.LOAD", null, this, Radio87350_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87350_playlist.json");
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Writes the shuffle mode to both the activity's and the service's playlist, since they can be
   * different objects, and stores it as PLAYLIST_MODE, which getShuffleMode reads first. commit
   * writes synchronously. A null or empty message shows no toast, which is how the options menu
   * calls it.
   */
  private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
      this.playlist.shuffleMode = paramShuffleMode;
    Playlist servicePlaylist = null;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = paramShuffleMode;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * Same pattern for repeat: the service gets it through setRepeatMode, the activity list through
   * its field, and the mode name is stored as REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * One click listener serves both buttons and tells them apart by the button argument; dismissing
   * by back or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Shows pause only when the caller reports playing and the service plays this playlist;
   * otherwise play is shown. 8 is View.GONE and 0 is View.VISIBLE. The buttons are looked up on
   * first use and cached.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    int i;
    if ((paramBoolean) && (isPlayingPlaylist()))
      i = 1;
    else
      i = 0;
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      if (i != 0) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (i != 0) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
  }

  /**
   * A null string returns false, so a null uri is treated like the last bad one; while lastBadHtml
   * is null any non-null uri returns true.
   */
  private boolean isDifferentFromLastBad(String paramString) {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * Called with the result of a stream lookup. The work is posted to the handler so the dialogs
   * change on its thread: the progress dialog is removed, the title and server status text are
   * built, the other fields are cleared, and dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    stopTrackInfoTask();
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run() {
          Radio87350.this.removeDialog(3);
          String shoutcast;
          // TrackInfo.empty() is compared by reference, so both it and null lead to the plain
          // title with no server block.
          if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
          {
            String newline = System.getProperty("line.separator");
            // Example: item title Station and song title Tune give "Station", two line separators,
            // then "Tune".
            if (trackInfo.getSongTitle().length() > 0)
              Radio87350.this.trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
            else
              Radio87350.this.trackInfoTitle = item.title;
            // A nonzero status selects the online text, zero the offline text.
            String status = Radio87350.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = Radio87350.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners) });
            String peakListeners = Radio87350.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackInfo.peakListeners) });
            String maxListeners = Radio87350.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackInfo.maxListeners) });
            String bitrate = Radio87350.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackInfo.bitrate) });
            // Five lines joined by the platform line separator: status, current listeners with
            // unique listeners, peak, maximum and bitrate.
            shoutcast = status + newline + listeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
          }
          else
          {
            Radio87350.this.trackInfoTitle = item.title;
            shoutcast = "";
          }
          Radio87350.this.trackInfoShoutcast = shoutcast;
          Radio87350.this.trackInfoArtist = "";
          Radio87350.this.trackInfoAlbum = "";
          Radio87350.this.trackInfoYear = "";
          Radio87350.this.trackInfoDescription = item.description;
          Radio87350.this.resetTrackInfoDialog();
          Radio87350.this.showingTrackInfo = true;
          Radio87350.this.showDialog(2);
          // The analytics label records whether the stream's uri differs from lastBadHtml.
          Analytics.logEvent("Radio", "Show Track Info", Radio87350.this.isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  /**
   * Ends the running track-info lookup.
   */
  void stopTrackInfoTask() {
    // Only the two references are cleared; cancel(true) on the task happens separately, in
    // onDestroy and in the progress dialog's cancel listener.
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
  }

  /**
   * Called before dialog 2 shows new content so the description starts at the top.
   */
  void resetTrackInfoDialog() {
    this.trackInfoScrollY = 0;
  }

  /**
   * Null or empty text shows nothing; one Toast is created on first use and later messages replace
   * its text. 0 is Toast.LENGTH_SHORT.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.statusToast == null)
        this.statusToast = Toast.makeText(this, "", 0);
      if (this.statusToast != null)
      {
        this.statusToast.setText(paramString);
        this.statusToast.show();
      }
    }
  }

  /**
   * statusText is set before the view lookup so the text is kept for saving even when the view is
   * absent.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * Returns "radio_event", the lowercased type name followed by "_event".
   */
  private static String getAnalyticsEvent()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Looks up the time label on first use and caches it; the blinker and the progress loop use the
   * same cached view.
   */
  private void setCurrentTime(String paramString) {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * Marks the index current in the activity list, reads the row item from the adapter and, only if
   * both the item and the service exist, gives the service this playlist and sends a play intent
   * with the index. Clearing trackTitleView makes the next updatePlaybackUi reload the title from
   * the service. If the service is not bound yet, the same intent binds it and the connection
   * refreshes the screen.
   */
  private void playTrackAt(int paramInt) {
    AudioItem localAudioItem = null;
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (localPlaylistAdapter != null)
      localAudioItem = localPlaylistAdapter.getItem(paramInt);
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoStart(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        // 1 is Context.BIND_AUTO_CREATE.
        bindService(localIntent, this.playerConnection, 1);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
   * value, 3 included, throws IllegalArgumentException, so callers pass the translated type rather
   * than the request type.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int i;
    switch (paramInt)
    {
    case 1:
      i = R.string.ringtone;
      break;
    case 2:
      i = R.string.notification_sound;
      break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(paramInt));
    case 4:
      i = R.string.alarm_sound;
    }
    return getString(i);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * entry is not a live stream, and that a ringtone (type 1) is only set on a device with
   * telephony; each failure shows a long toast. When all pass, SetRingtoneService receives the
   * item, the playlist folder and the sound type.
   */
  private void setAudioAsRingtone(int paramInt1, int paramInt2) {
    AudioItem localAudioItem = null;
    if (isExternalStorageMounted())
      if (this.playlist != null)
      {
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramInt2) }), 1).show();
          }
          else if ((!hasTelephony()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else
          {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) }), 1).show();
  }

  /**
   * Named preference file used for the shuffle and repeat modes; the list position uses
   * getPreferences(0), which is private to this activity class.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
  }

  // The saved PLAYLIST_MODE comes first; without one the playlist's, then the service's mode is used.
  private Playlist.ShuffleMode getShuffleMode() {
    // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode localShuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Scrolls to the stored listIndex, or to row 0 when none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
   * playlist's playback state name and current index when a playlist exists.
   */
  private void saveListPosition() {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True only when the service exists and holds a playlist isSameAs the activity's list; controls
   * and broadcasts are routed to the service on this test.
   */
  private boolean isPlayingPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so the check passes; from 23 on
   * it asks Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as telephony present; otherwise phone type 0,
   * TelephonyManager.PHONE_TYPE_NONE, means no telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * "mounted" is Environment.MEDIA_MOUNTED, so read-only or absent storage fails the check.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets
   * startProgressWhenReady so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Also clears the deferred request, so a menu built afterwards does not start an animation for
   * finished work.
   */
  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the service plays this playlist. The title is loaded only while
   * trackTitleView is null, which holds after onStop or playTrackAt. Removing pending callbacks
   * before posting keeps a single progress loop running.
   */
  private void updatePlaybackUi() {
    if ((this.audioService != null) && (isPlayingPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleView == null)
          setTrackTitle(this.audioService.getNowPlayingText());
        int i = this.audioService.getPosition();
        if (i != -1)
          setCurrentTime(TimeFormatter.format(i));
        else
          setCurrentTime("0:00");
        if ((this.audioService.isPlaying()) && (this.currentTimeView != null))
        {
          this.currentTimeView.removeCallbacks(this.progressUpdater);
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * -1 as the first value means no swatch, leaving the controls background as it is; the second
   * value goes to applyThemeColors, where -1 means derive the color from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1)
    {
      this.swatchColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.swatchColor);
    }
    applyThemeColors(paramInt2);
  }

  /**
   * With -1 the foreground color is the text color of the toolbar_theme attribute's themed
   * context; an unresolved attribute (0) keeps the previous toolbarColor. The accent starts equal
   * to it and takes the theme's secondary color when the attribute resolves. The play, pause and
   * stop icons are tinted with SRC_IN and both text labels colored with toolbarColor.
   */
  private void applyThemeColors(int paramInt) {
    if (paramInt == -1)
    {
      int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (i != 0)
        this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
    }
    else
    {
      this.toolbarColor = paramInt;
    }
    this.toolbarAccentColor = this.toolbarColor;
    int j = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (j != 0)
      this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, j), this.toolbarColor);
    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null)
      localImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    localImageView = (ImageView)findViewById(R.id.pause);
    if (localImageView != null)
      localImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView = (TextView)findViewById(R.id.track_title);
    if (localTextView != null)
      localTextView.setTextColor(this.toolbarColor);
    localTextView = (TextView)findViewById(R.id.time_current);
    if (localTextView != null)
      localTextView.setTextColor(this.toolbarColor);
    localImageView = (ImageView)findViewById(R.id.stop);
    if (localImageView != null)
      localImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * The playlist is placed in the manager's static slot before the service starts, since the SAVE
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent localIntent = new Intent("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.action.SAVE", null, this, Radio87350_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87350_playlist.json");
    Radio87350_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * Creates the adapter on the first call and swaps the playlist into it on later ones, then
   * restores the saved scroll position. Pending auto-play runs only when the service is stopped,
   * or paused on a different playlist; a service playing anything, or paused on this list, is left
   * alone. Example: autoPlayTrack 2 with the service paused on another playlist plays track 2.
   * autoPlayTrack is reset either way.
   */
  private void refreshPlaylistView(){
      if(this.recyclerView==null)
        return;
      if(this.recyclerView.getAdapter()==null){
          this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio87350));
      } else {
          PlaylistAdapter adapter=(PlaylistAdapter)this.recyclerView.getAdapter();
          if(adapter!=null)
              adapter.setPlaylist(this.playlist);
      }
      this.restoreListPosition();
      if((this.playlist==null)||(this.audioService==null))
          return;
      boolean autoPlay=false;
      if(this.autoPlayTrack>=0){
          boolean playingPlaylist=this.playlist.isSameAs(this.audioService.getPlaylist());
          if(this.audioService.isStopped())
              autoPlay=true;
          else if((this.audioService.isPaused())&&(!playingPlaylist))
              autoPlay=true;
          if(autoPlay)
              this.playTrackAt(this.autoPlayTrack);
          this.autoPlayTrack=-1;
      } else {
          // Without a pending request nothing else happens; autoPlayOnLoad is already false on
          // this path.
          if(!this.autoPlayOnLoad)
              return;
          boolean playingPlaylist=this.playlist.isSameAs(this.audioService.getPlaylist());
          if(this.audioService.isStopped())
              autoPlay=true;
          else if((this.audioService.isPaused())&&(!playingPlaylist))
              autoPlay=true;
          if(autoPlay)
              this.playTrackAt(0);
      }
      this.autoPlayOnLoad=false;
  }

  /**
   * Builds a playlist shell with this activity's id, the effective shuffle mode, repeat off and
   * the owner class, places it in the manager's static slot, and asks the manager to expand it
   * from the four resource arrays and save the result. The refresh animation runs until a
   * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist() {
    Intent localIntent = new Intent("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87350_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.id = "Radio87350/radio_playlist_0";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistExpander.ownerClassName = getClass().getName();
    Radio87350_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87350_track_files);
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87350_track_titles);
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87350_track_descriptions);
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87350_track_types);
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87350_playlist.json");
    localIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

  // Carries the service's current track position over to a newly loaded copy of its playlist.
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    // Hands a newly loaded or expanded playlist to the service while keeping its position. When
    // the service list matches the activity's current list, only the playback state is copied.
    // Otherwise a service list that is not isSameAs the new one ends the method before the
    // handover. Else the service's index is reused if its entry is the item the service is on; if
    // not, that item is searched in the new list by item, then by uri. Example: service index 4
    // whose entry differs from the current item, found at 6 in the new list, gives index 6.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int i = servicePlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(servicePlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = newPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = newPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          if (newPlaylist.isValidIndex(i))
            newPlaylist.setCurrentIndex(i);
        }
        // The new list takes the service's playback state, so rows and buttons match what is
        // playing.
        newPlaylist.playbackState = this.audioService.getState();
      }
      // With no service playlist the new list is handed over directly.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Cancels any running sync and starts a new one; the task reads this activity's fields through
   * its activity reference.
   */
  private void startCacheSync() {
    if (this.cacheTask != null)
      this.cacheTask.cancel(true);
    this.cacheTask = new CacheSyncTask();
    this.cacheTask.activity = this;
    this.cacheTask.execute();
  }

  /**
   * False when the cache service is absent or the name is null or empty; otherwise checks whether
   * a file exists at the path the cache service gives for that name.
   */
  private boolean cachedFileExists(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio87350_activity_title);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Passes the key "material" to the shared checker.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * 50 is the request code requestWriteSettingsPermission uses. If write access was granted on the
   * settings screen, the pending request continues to the storage permission step; otherwise it is
   * dropped. The result is then passed to super in every case.
   */
  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingRequestValue != -1))
          handlePermissionAndSetRingtone(this.pendingRequestType, this.pendingRequestValue);
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingRequestValue = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  /**
   * Play hands this playlist to the service and starts it at the list's current index, or 0
   * without a playlist. Pause and stop send the matching action. Previous and next go to the
   * service when it plays this list; otherwise only the activity list's index moves and the rows
   * are redrawn.
   */
  @Override
  public void onClick(View paramView) {
    if (paramView == null)
      return;
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        int j = 0;
        if (this.playlist != null)
          j = this.playlist.getCurrentIndex();
        localIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", j);
        // The player type is sent in the intent as well as being set on the service field.
        localIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
        startService(localIntent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87350");
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else if (i == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        Intent localIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        Intent localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from getShuffleMode,
      // announcing the new state with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (i == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the mode counts
      // as OFF, so the first press selects ONE_TRACK.
      Playlist.RepeatMode localRepeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (localRepeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onItemClick(int paramInt) {
    if (paramInt < 0)
      return;
    playTrackAt(paramInt);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio87350");
  }

  /**
   * Each entry's group id names the action and its item id carries the playlist index, which
   * onContextItemSelected reads back. Group 6 (track info) is only offered for an existing item,
   * and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt) {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(paramInt)))
      return;
    AudioItem localAudioItem = this.playlist.getItem(paramInt);
    if (localAudioItem != null)
    {
      paramContextMenu.setHeaderTitle(localAudioItem.title);
      paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
    }
    else {
      paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((this.ringtoneEnabled) && (hasTelephony()))
      paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
    if (this.notificationEnabled)
      paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
    if (this.alarmEnabled)
      paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
    if (this.shareEnabled)
      paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
  }

  /**
   * Item id -1 goes to super. Group 6 opens the track info lookup; groups 1 to 3 first ensure
   * write-settings access and then storage permission; group 4 shares; groups 11 to 19 act on the
   * download cache and the player for the row. Unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem) {
    int i = paramMenuItem.getItemId();
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    int groupId = paramMenuItem.getGroupId();
    if (groupId != 6)
    {
      switch (groupId)
      {
      case 1:
        // Without write-settings access the request waits for the settings screen;
        // handlePermissionAndSetRingtone then checks storage permission.
        if (this.ringtoneEnabled)
          if (canWriteSettings())
            handlePermissionAndSetRingtone(1, i);
          else
            requestWriteSettingsPermission(1, i);
        break;
      case 2:
        if (this.notificationEnabled)
          if (canWriteSettings())
            handlePermissionAndSetRingtone(2, i);
          else
            requestWriteSettingsPermission(2, i);
        break;
      case 3:
        if (this.alarmEnabled)
          if (canWriteSettings())
            handlePermissionAndSetRingtone(3, i);
          else
            requestWriteSettingsPermission(3, i);
        break;
      case 4:
        if (this.shareEnabled)
        {
          Intent localShareIntent = null;
          if (this.playlist != null)
          {
            AudioItem localAudioItem = this.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String str = buildTrackDescription(localAudioItem);
              // An empty description falls back to the app name looked up through stationIndex.
              if (str.length() == 0)
                str = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.stationIndex) });
              localShareIntent = new Intent("android.intent.action.SEND");
              localShareIntent.setType("text/plain");
              localShareIntent.putExtra("android.intent.extra.TEXT", str);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (localShareIntent != null)
            startActivity(localShareIntent);
        }
        break;
      // Download and then play: the pending play intent names the track index, player type,
      // playlist id, the manager's preference prefix and the title, and carries a second pending
      // intent that reloads the playlist file. Each gets its own code from RequestCodes.next(),
      // since PendingIntents whose intents differ only in extras and share a request code are
      // treated as the same. A bound cache service gets the request directly; otherwise a DOWNLOAD
      // intent with AUTOPLAY true carries it.
      case 11:
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
          {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = localAudioItem.title;
            Intent localPlayIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
            localPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", i);
            localPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null)
              localPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
            localPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio87350_PlaylistManager.getPrefsName());
            if ((title != null) && (!title.isEmpty()))
              localPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
            Intent localLoadIntent = Radio87350_PlaylistManager.createLoadIntent(this, "Radio87350_playlist.json");
            localPlayIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localLoadIntent, 0));
            PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, localPlayIntent, 0);
            if (localPendingIntent != null)
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.requestDownload(localAudioItem.uri, false, true, localPendingIntent);
              }
              else
              {
                Intent localDownloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", localAudioItem.uri);
                localDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                localDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", localPendingIntent);
                startService(localDownloadIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio87350");
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            }
          }
        }
        break;
      // Download only: AUTOPLAY is false on the intent path, and the bound service is asked
      // through downloadFile.
      case 12:
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
          {
            if (this.audioCacheService == null)
            {
              Intent localDownloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", localAudioItem.uri);
              localDownloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
              startService(localDownloadIntent);
            }
            else
            {
              this.audioCacheService.downloadFile(localAudioItem.uri);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null)
            this.audioCacheService.cancelDownload(localAudioItem.uri);
        }
        break;
      // Both groups play the row and log the play event.
      case 14:
      case 15:
        playTrackAt(i);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87350");
        break;
      // Pause is sent only if the row is the current track of the playlist the service holds.
      case 16:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.playerType = 3;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // Resets the row's saved progress to 0; if the row is the current track of the service's
      // playlist, playback stops first. The rows are redrawn only when something changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed = false;
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            this.audioService.stopPlayback();
            if (this.audioCacheService != null)
              this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
            changed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getUri(i), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
            if (localAdapter != null)
              localAdapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached file, through the bound service or, without it, through a DELETE
      // intent.
      case 19:
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);
          if (localAudioItem != null)
          {
            if (this.audioCacheService == null)
            {
              Intent localDeleteIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localDeleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", localAudioItem.uri);
              startService(localDeleteIntent);
            }
            else
            {
              this.audioCacheService.deleteCacheFile(localAudioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(paramMenuItem);
      }
    }
    else if (this.playlist != null)
    {
      // The item is stored for onPrepareDialog, which starts the lookup when dialog 3 is shown.
      AudioItem localAudioItem = this.playlist.getItem(i);
      if (localAudioItem != null)
      {
        this.pendingTrackItem = localAudioItem;
        showDialog(3);
      }
    }
    // Handled groups report the item as consumed.
    return true;
  }

  /**
   * Stores the request and asks for confirmation; OK opens the system write-settings screen for
   * this package with request code 50, and onActivityResult continues from there. Cancel or
   * dismissal clears the pending request.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2) {
    this.pendingRequestType = paramInt1;
    this.pendingRequestValue = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        default:
          Radio87350.this.pendingRequestType = -1;
          Radio87350.this.pendingRequestValue = -1;
          break;
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
          Radio87350.this.startActivityForResult(localIntent, 50);
          break;
        case -2:
          Radio87350.this.pendingRequestType = -1;
          Radio87350.this.pendingRequestValue = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
        Radio87350.this.pendingRequestType = -1;
        Radio87350.this.pendingRequestValue = -1;
      }
    });
  }

  /**
   * Dialogs created here are reused by id, while onPrepareDialog runs on every showing. Dialog 2
   * is the track info dialog whose inflated view is kept in trackInfoView; closing it by OK or
   * cancel clears showingTrackInfo. Dialog 3 is the indeterminate progress dialog for the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
    case 2:
      LayoutInflater localLayoutInflater = LayoutInflater.from(this);
      this.trackInfoView = localLayoutInflater.inflate(R.layout.audio_track_info, null);
      localDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
          Radio87350.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          Radio87350.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localDialog = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3) builds a fresh
      // one; with no task running the cancel does nothing else.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          if (Radio87350.this.trackInfoTask != null)
          {
            Radio87350.this.trackInfoTask.cancel(true);
            Radio87350.this.trackInfoTask = null;
            Radio87350.this.pendingTrackItem = null;
            Radio87350.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      localDialog = super.onCreateDialog(paramInt);
    }
    return localDialog;
  }

  /**
   * Does nothing unless dialog 2 is meant to be showing and its view exists. The title falls back
   * to track_has_no_title. For each of artist, album, year, server status and description, the
   * heading, divider and text are shown together (0, View.VISIBLE) when the string is non-empty
   * and hidden together (8, View.GONE) otherwise.
   */
  void updateTrackInfo() {
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      TextView localTitleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (localTitleView != null)
      {
        String localTitle;
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          localTitle = this.trackInfoTitle;
        else
          localTitle = getString(R.string.track_has_no_title);
        localTitleView.setText(localTitle);
      }
      View localObject2 = this.trackInfoView.findViewById(R.id.artist_heading);
      View localObject1 = this.trackInfoView.findViewById(R.id.artist_line);
      TextView localTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (localObject2 != null)
          localObject2.setVisibility(0);
        if (localObject1 != null)
          localObject1.setVisibility(0);
        if (localTextView != null)
        {
          localTextView.setText(this.trackInfoArtist);
          localTextView.setVisibility(0);
        }
      }
      else
      {
        if (localObject2 != null)
          localObject2.setVisibility(8);
        if (localObject1 != null)
          localObject1.setVisibility(8);
        if (localTextView != null)
          localTextView.setVisibility(8);
      }
      localObject2 = this.trackInfoView.findViewById(R.id.album_heading);
      localObject1 = this.trackInfoView.findViewById(R.id.album_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (localObject2 != null)
          localObject2.setVisibility(0);
        if (localObject1 != null)
          localObject1.setVisibility(0);
        if (localTextView != null)
        {
          localTextView.setText(this.trackInfoAlbum);
          localTextView.setVisibility(0);
        }
      }
      else
      {
        if (localObject2 != null)
          localObject2.setVisibility(8);
        if (localObject1 != null)
          localObject1.setVisibility(8);
        if (localTextView != null)
          localTextView.setVisibility(8);
      }
      localObject2 = this.trackInfoView.findViewById(R.id.year_heading);
      localObject1 = this.trackInfoView.findViewById(R.id.year_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (localObject2 != null)
          localObject2.setVisibility(0);
        if (localObject1 != null)
          localObject1.setVisibility(0);
        if (localTextView != null)
        {
          localTextView.setText(this.trackInfoYear);
          localTextView.setVisibility(0);
        }
      }
      else
      {
        if (localObject2 != null)
          localObject2.setVisibility(8);
        if (localObject1 != null)
          localObject1.setVisibility(8);
        if (localTextView != null)
          localTextView.setVisibility(8);
      }
      localObject2 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      localObject1 = this.trackInfoView.findViewById(R.id.shoutcast_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (localObject2 != null)
          localObject2.setVisibility(0);
        if (localObject1 != null)
          localObject1.setVisibility(0);
        if (localTextView != null)
        {
          localTextView.setText(this.trackInfoShoutcast);
          localTextView.setVisibility(0);
        }
      }
      else
      {
        if (localObject2 != null)
          localObject2.setVisibility(8);
        if (localObject1 != null)
          localObject1.setVisibility(8);
        if (localTextView != null)
          localTextView.setVisibility(8);
      }
      localObject2 = this.trackInfoView.findViewById(R.id.description_heading);
      localObject1 = this.trackInfoView.findViewById(R.id.description_line);
      localTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (localObject2 != null)
          localObject2.setVisibility(0);
        if (localObject1 != null)
          localObject1.setVisibility(0);
        if (localTextView != null) {
          localTextView.setText(this.trackInfoDescription);
          localTextView.setVisibility(0);
          // The scroll is posted so it runs after the new text has been laid out.
          final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (localScrollView != null)
            localScrollView.post(new Runnable()
            {
              @Override
              public final void run() {
                localScrollView.scrollTo(0, Radio87350.this.trackInfoScrollY);
              }
            });
        }
      }
      else {
        if (localObject2 != null)
          localObject2.setVisibility(8);
        if (localObject1 != null)
          localObject1.setVisibility(8);
        if (localTextView != null)
          localTextView.setVisibility(8);
      }
    }
  }

  /**
   * Dialog 2 is filled from the stored fields each time it shows. Dialog 3 starts the lookup for
   * pendingTrackItem: live streams use StreamInfoTask unless their uri matches lastBadHtml, which
   * shows empty info straight away; asset items read an asset file descriptor; other items use
   * RemoteTrackInfoTask. Without a pending item a failure runnable is posted and the error logged.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      updateTrackInfo();
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = this.pendingTrackItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          if (isDifferentFromLastBad(localAudioItem.uri))
          {
            this.pendingTrackItem = localAudioItem;
            StreamInfoTask localStreamInfoTask = new StreamInfoTask(new TrackInfoDownloadListener(this, localAudioItem));
            this.trackInfoTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, TrackInfo.empty());
          return;
        }
        this.pendingTrackItem = localAudioItem;
        TrackInfoMetadataCallback localTrackInfoLoader = new TrackInfoMetadataCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localTrackInfoLoader);
          this.trackInfoTask = localAssetInfoTask;
          try {
            String assetPath = localAudioItem.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null or empty folder uses
            // the uri as it is.
            String localPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + assetPath : assetPath;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(localPath) });
            return;
          }
          catch (IOException localIOException1) {
            localIOException1.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null)
              this.handler.post(new TrackInfoErrorRunnable(this, localAudioItem));
            return;
          }
        }
        RemoteTrackInfoTask localRemoteTrackInfoTask = new RemoteTrackInfoTask(localTrackInfoLoader);
        this.trackInfoTask = localRemoteTrackInfoTask;
        localRemoteTrackInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      if (this.handler != null)
      {
        this.handler.post(new TrackInfoFailedRunnable(this));
      }
      Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * Order matters: the controls stub is inflated before the buttons are looked up, the list is set
   * up before any playlist is shown, and saved state is read before choosing how to get the
   * playlist. If the manager is already loading or expanding, its broadcast brings the list; an
   * expandable list is loaded from file; otherwise the list is built from the resource arrays here
   * and shown at once.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio87350_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null)
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    if (this.stopButton != null)
      this.stopButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.stationIndex == -1)
      this.stationIndex = AppInfo.getAppNameResId(this);
    boolean restoringTrackInfo = false;
    // Restores the track info text, dialog state and refresh flags; a parcelled pending item also
    // counts as restoring track info.
    if (paramBundle != null)
    {
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // AutoPlayTrack is honored only on a fresh start, so recreation after a rotation does not
      // play the track again.
      this.autoPlayTrack = (paramBundle == null) ? localIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayOnLoad = false;
    if (Radio87350_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandability is computed here only on a fresh start; after recreation the saved flags are
      // kept.
      if (paramBundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87350_track_types, R.array.Radio87350_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio87350_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    else
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87350_track_types, R.array.Radio87350_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        long maxAge = 0L;
        // While track info is shown or being restored the load passes 0 instead of one day
        // (86400000 ms).
        if ((!this.showingTrackInfo) && (!restoringTrackInfo))
          maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.id = "Radio87350/radio_playlist_0";
        localPlaylistExpander = localPlaylistExpander.fromResources(this, R.array.Radio87350_track_files, R.array.Radio87350_track_titles, R.array.Radio87350_track_descriptions, R.array.Radio87350_track_types);
        localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistExpander.ownerClassName = getClass().getName();
        this.playlist = localPlaylistExpander.build();
        refreshPlaylistView();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, localLinearLayout);
    WindowManager localWindowManager = (WindowManager)getSystemService("window");
    Display localDisplay = localWindowManager.getDefaultDisplay();
    if (localDisplay != null)
      this.rotation = localDisplay.getRotation();
    // -1 derives the control colors from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * The request code is the pending request type, so codes 1, 2 and 3 map to sound types 1, 2 and
   * 4. An empty result array, which occurs when the request is interrupted, counts as denied. Both
   * pending values are cleared after any result, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
    switch (paramInt)
    {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAudioAsRingtone(this.pendingRequestValue, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAudioAsRingtone(this.pendingRequestValue, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        setAudioAsRingtone(this.pendingRequestValue, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }

    this.pendingRequestType = -1;
    this.pendingRequestValue = -1;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, localLinearLayout);
  }

  @Override
  public void onDestroy() {
    // Cancels the running lookup and drops the pending item and the service reference.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * For an expandable playlist, refreshes ads and reads the manager's stored status: EXPANDED
   * triggers a new expansion, SAVED reloads the file with a one-day limit, and other statuses do
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Radio87350_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the instance as retained for a configuration change; onPause resets the flag.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position is saved on every pause so restoreListPosition finds it.
    saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * When dialog 2 is not showing no scroll value is written, and onCreate then falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingTrackItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player with a START intent unless it is bound or a bind is pending, binds the cache
   * service if needed, and registers three local receivers; each receiver is created only when its
   * field is null, so a repeated onStart does not register twice. updatePlaybackUi has an effect
   * only if audioService is already set and plays this playlist.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent localIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
      bindService(localIntent, this.playerConnection, 1);
    }
    if (!this.cacheBound)
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
   * what onStart set up: the sync task, both bindings and the three receivers, nulling each field
   * so onStart sets it up again. The progress loop stops, the title and seek bar views are dropped
   * so they are looked up and refreshed on return, and the refresh animation collapses.
   */
  @Override
  public void onStop() {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio87350_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The progress loop ends here; onStart's updatePlaybackUi starts it again.
    if (this.currentTimeView != null)
      this.currentTimeView.removeCallbacks(this.progressUpdater);
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item is kept only when needRefreshAction is
   * set; its stored reference lets the refresh animation run, and a request made before the menu
   * existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu) {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
    if (this.shareOnActionBar)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }

  /**
   * Handled items return true; the shuffle items return false so super sees them too, and unknown
   * items go to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    boolean bool = false;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      bool = true;
      break;
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio87350");
      Analytics.logEvent("Radio", "Refresh", null);
      bool = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      break;
    case R.id.share:
    {
      // Share text: the service's now-playing text unless it is empty or equals no_track, plus the
      // current item's uri when hasUrl is true; without a service track, the playlist's current
      // item is described; an empty result falls back to the app name.
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlayingText = this.audioService.getNowPlayingText();
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, new Object[] { nowPlayingText });
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUrl()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = buildTrackDescription(this.playlist.getCurrentItem());
      }
      String extraText = shareText;
      if (extraText.length() == 0)
        extraText = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.stationIndex) });
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", extraText);
      startActivity(localIntent);
      bool = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      bool = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      bool = true;
      break;
    default:
      bool = false;
    }

    return (bool) || (super.onOptionsItemSelected(paramMenuItem));
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu) {
    return super.onPrepareOptionsMenu(paramMenu);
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
   * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
   * with repeat off and the effective shuffle mode, sync it with the service and show it; LOADED
   * also saves it again and refreshes the player UI. NOT_LOADED starts an expansion, and an
   * EXPANDED broadcast or an ERROR with status ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateService = false;
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before this.playlist is replaced, so the test compares the service with the list
        // shown until now.
        if ((Radio87350.this.audioService != null) && ((Radio87350.this.audioService.getPlaylist() == null) || (Radio87350.this.audioService.getPlaylist().isSameAs(Radio87350.this.playlist))))
          updateService = true;
        else
          updateService = false;
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode1 = Radio87350.this.getShuffleMode();
        // The loaded list comes from the manager's static slot, not from the broadcast intent.
        Playlist loadedPlaylist = Radio87350_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Radio87350.this.playlist = loadedPlaylist;
          Radio87350.this.playlist.repeatMode = localRepeatMode;
          Radio87350.this.playlist.shuffleMode = localShuffleMode1;
          Radio87350.this.syncPlaylistWithService(Radio87350.this.playlist);
          Radio87350.this.refreshPlaylistView();
          Radio87350.this.savePlaylist();
          if (updateService)
          {
            Radio87350.this.audioService.setPlaylist(Radio87350.this.playlist);
            Radio87350.this.audioService.playerType = 3;
          }
          Radio87350.this.updatePlaybackUi();
          // As in the service connection, a service paused on this list restarts the blinking time
          // label.
          if ((Radio87350.this.audioService != null) && (Radio87350.this.isPlayingPlaylist()) && (Radio87350.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (Radio87350.this.blinker != null)
              Radio87350.this.blinker.start();
          }
        }
      }
      else if ("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio87350.this.expandPlaylist();
      }
      else if ("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Radio87350.this.audioService != null) && ((Radio87350.this.audioService.getPlaylist() == null) || (Radio87350.this.audioService.getPlaylist().isSameAs(Radio87350.this.playlist))))
          updateService = true;
        else
          updateService = false;
        Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode2 = Radio87350.this.getShuffleMode();
        Playlist expandedPlaylist = Radio87350_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Radio87350.this.playlist = expandedPlaylist;
          Radio87350.this.playlist.repeatMode = localRepeatMode;
          Radio87350.this.playlist.shuffleMode = localShuffleMode2;
          Radio87350.this.syncPlaylistWithService(Radio87350.this.playlist);
          Radio87350.this.refreshPlaylistView();
          if (updateService)
          {
            Radio87350.this.audioService.setPlaylist(Radio87350.this.playlist);
            Radio87350.this.audioService.playerType = 3;
          }
        }
        Radio87350.this.stopRefreshAnimation();
      }
      else if ((!"com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev396765.app375028.Radio87350.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus name.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
          switch (localPlaylistStatus)
          {
          case ERROR_EXPANDING:
            Radio87350.this.stopRefreshAnimation();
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
    public void onReceive(Context paramContext, Intent paramIntent) {
    }
  }

  /**
   * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates buttons,
   * blinker, time and title for the new state, then redraws the rows and starts a cache sync so
   * row states follow the player. POSITION_CHANGED moves the seek bar and label,
   * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!Radio87350.this.isPlayingPlaylist())
        return;
      if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        default:
          break;
        case Preparing:
          // Preparing: title from the service, pause button shown, blinking stopped with the label
          // visible, and the position reset to 0.
          if (Radio87350.this.audioService != null)
            Radio87350.this.setTrackTitle(Radio87350.this.audioService.getNowPlayingText());
          Radio87350.this.updatePlayPauseButtons(true);
          if ((Radio87350.this.blinker != null) && (Radio87350.this.currentTimeView != null))
          {
            Radio87350.this.blinker.stop();
            Radio87350.this.currentTimeView.setVisibility(0);
          }
          if (Radio87350.this.seekBar != null)
            Radio87350.this.seekBar.setProgress(0);
          Radio87350.this.setCurrentTime("0:00");
          break;
        case Playing:
          // Playing: updatePlaybackUi restarts the one-second progress loop.
          Radio87350.this.updatePlaybackUi();
          Radio87350.this.updatePlayPauseButtons(true);
          if ((Radio87350.this.blinker != null) && (Radio87350.this.currentTimeView != null))
          {
            Radio87350.this.blinker.stop();
            Radio87350.this.currentTimeView.setVisibility(0);
          }
          break;
        // Paused: the play button is shown and the time label starts blinking.
        case Paused:
          Radio87350.this.updatePlayPauseButtons(false);
          if (Radio87350.this.blinker != null)
            Radio87350.this.blinker.start();
          break;
        case Stopped:
          // Stopped: the seek bar is looked up if needed and reset, and the title is cleared
          // unless it already reads no_track.
          if (Radio87350.this.seekBar == null)
            Radio87350.this.seekBar = (SeekBar)Radio87350.this.findViewById(R.id.seekbar);
          if (Radio87350.this.seekBar != null)
            Radio87350.this.seekBar.setProgress(0);
          Radio87350.this.setCurrentTime("0:00");
          Radio87350.this.updatePlayPauseButtons(false);
          if ((Radio87350.this.blinker != null) && (Radio87350.this.currentTimeView != null))
          {
            Radio87350.this.blinker.stop();
            Radio87350.this.currentTimeView.setVisibility(0);
          }
          if ((Radio87350.this.statusText != null) && (!Radio87350.this.statusText.equals(Radio87350.this.getString(R.string.no_track))))
            Radio87350.this.setTrackTitle("");
          break;
        }
        RecyclerView.Adapter localAdapter = Radio87350.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        Radio87350.this.startCacheSync();
      }
      else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action))
      {
        int position;
        if (Radio87350.this.seekBar != null)
        {
          // A missing extra gives position 0.
          position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
          Radio87350.this.seekBar.setProgress(position);
          String timeText = TimeFormatter.format(position);
          Radio87350.this.setCurrentTime(timeText);
        }
        else
        {
          position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
          String timeText = TimeFormatter.format(position);
          Radio87350.this.setCurrentTime(timeText);
        }
      }
      else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped and the title reads something
        // other than no_track, the incoming text is replaced by an empty string.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = Radio87350.this.getString(R.string.no_track);
        }
        else
        {
          if ((Radio87350.this.audioService != null) && (Radio87350.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio87350.this.statusText != null) && (!Radio87350.this.statusText.equals(Radio87350.this.getString(R.string.no_track))))
            nowPlayingText = "";
        }
        Radio87350.this.setTrackTitle(nowPlayingText);
      }
      else if ((!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Radio87350.this.setTrackTitle(errorMessage);
      }
    }
  }

  // Brings the cache states of the playlist entries in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; doInBackground reads the activity's fields through it
     * on a worker thread.
     */
    Radio87350 activity;

    /**
     * For each playlist entry known to the cache: a cached flag whose file is missing, or with
     * storage unmounted, is cleared; a DOWNLOADED entry gets the flag if its file exists, else
     * goes back to NONE. With a service, QUEUED downloadable non-stream entries start downloading
     * when the network allows, PLAYING or STREAMING entries that are not the current track become
     * STOPPED, and the current track of this playlist gets STREAMING, PLAYING or PAUSED. Returns
     * whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject) {
      Playlist activityPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((activityPlaylist != null) && (this.activity.audioCacheService != null)) {
        boolean storageAvailable = isExternalStorageMounted();
        boolean networkAvailable = NetworkState.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service plays another list the empty item stands in; isCurrent is only used
          // together with playingThis.
          AudioItem localCurrentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop checks isCancelled for each entry, so a cancel from startCacheSync or onStop
          // ends it early.
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(j);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.isSameAs(localCurrentItem);
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem localCacheItem1 = this.activity.audioCacheService.getCacheItem(uri);
                if (localCacheItem1.cached)
                {
                  if (!((storageAvailable) && (this.activity.cachedFileExists(localCacheItem1.fileName))))
                  {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem1.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.activity.cachedFileExists(localCacheItem1.fileName)))
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  else
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState localCacheState2 = localCacheItem1.state;
                if ((networkAvailable) && (localCacheState2 == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
                    this.activity.audioCacheService.downloadFile(localAudioItem.uri);
                }
                else if (((localCacheState2 == CacheItem.CacheState.PLAYING) || (localCacheState2 == CacheItem.CacheState.STREAMING)) && ((!playingThis) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((playingThis) && (isCurrent))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.CacheState localCacheState1;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    localAudioCacheService = this.activity.audioCacheService;
                    localCacheState1 = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = this.activity.audioCacheService;
                    localCacheState1 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A stopped current track keeps its state, and continue skips setting changed.
                  if (!this.activity.audioService.isPaused())
                    continue;
                  localAudioCacheService = this.activity.audioCacheService;
                  localCacheState1 = CacheItem.CacheState.PAUSED;
                }
                localAudioCacheService.setItemStatus(uri, localCacheState1);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player only the file checks run.
          int count = this.activity.playlist.size();
          changed = false;
          for (int k = 0; (k < count) && (!isCancelled()); k++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(k);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem localCacheItem2 = this.activity.audioCacheService.getCacheItem(uri);
                if (localCacheItem2.cached)
                {
                  if ((storageAvailable) && (this.activity.cachedFileExists(localCacheItem2.fileName)))
                    continue;
                  this.activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.activity.cachedFileExists(localCacheItem2.fileName)))
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  else
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Rows are redrawn only when the sync changed something and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object paramObject) {
      Boolean localBoolean = (Boolean)paramObject;
      if ((isCancelled()) || (!localBoolean.booleanValue()) || (this.activity.recyclerView == null))
        return;
      RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Listener for StreamInfoTask. A result goes to showTrackInfo, which posts the dialog work; an
   * error with code -3 or -1 records its string in lastBadHtml so the same stream is not looked up
   * again.
   */
  static final class TrackInfoDownloadListener implements TrackLoader.LoadListener {
    final Radio87350 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Radio87350 activity, AudioItem audioItem) {
      owner = activity;
      item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
      owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
      if (errorCode == -3 || errorCode == -1) owner.lastBadHtml = badHtml;
    }
  }

  /**
   * Callback for asset and remote lookups. It removes the progress dialog, clears the lookup
   * references, copies artist, album and year from the metadata or blanks them when it is null,
   * and shows dialog 2.
   */
  static final class TrackInfoMetadataCallback implements MetadataCallback {
    final Radio87350 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Radio87350 activity, AudioItem audioItem) {
      owner = activity;
      item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata d) {
      owner.removeDialog(3);
      owner.stopTrackInfoTask();

      owner.trackInfoTitle = item.title;

      if (d != null) {
        owner.trackInfoArtist = d.artist;
        owner.trackInfoAlbum = d.album;
        owner.trackInfoYear = d.year;
      } else {
        // Clear all the track info fields
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";

      owner.trackInfoDescription = item.description;

      // While showingTrackInfo is still false this returns without effect; showDialog(2) then
      // fills the views through onPrepareDialog.
      owner.updateTrackInfo();

      // And finally display all those lovely details
      owner.showingTrackInfo = true;

      // The scroll reset happens before showDialog so onPrepareDialog restores offset 0.
      owner.resetTrackInfoDialog();
      owner.showDialog(2);

      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
  }

  /**
   * Posted when the asset cannot be opened; it shows dialog 2 with only the item title and
   * description.
   */
  static final class TrackInfoErrorRunnable implements Runnable {
    final Radio87350 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio87350 activity, AudioItem audioItem) {
      owner = activity;
      item = audioItem;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.stopTrackInfoTask();
      owner.resetTrackInfoDialog();

      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;

      owner.updateTrackInfo();
      owner.showingTrackInfo = true;
      owner.showDialog(2);

      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
  }
}
