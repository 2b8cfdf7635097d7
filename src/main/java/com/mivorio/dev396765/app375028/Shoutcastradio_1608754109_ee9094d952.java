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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshPlaylistView passes this three times when it
 * builds the PlaylistAdapter.
 */
public class Shoutcastradio_1608754109_ee9094d952 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean sAutoPlayEnabled = true;
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable asks
    * it with the key "material".
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * At most one sync task is kept: startCacheSync cancels the previous task before starting a new
    * one, and onStop cancels it too.
    */
   private Shoutcastradio_1608754109_ee9094d952.CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Scroll offset of the track info dialog's ScrollView; onSaveInstanceState reads it from the
    * view, onCreate restores it (default 0), and updateTrackInfoViews scrolls back to it.
    */
   int trackInfoScrollY;
   /**
    * These strings hold what the track info dialog shows; they are written by setTrackInfo or
    * MetadataTrackInfoCallback and saved in the instance bundle so the dialog can be rebuilt after
    * recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being looked up; set from context menu group 6, consumed by
    * onPrepareDialog for dialog 3, and saved under "GettingTrackInfo" so a lookup in progress is
    * noticed after recreation.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
    * cancel it.
    */
   TrackInfoTask trackInfoLoader;
   /**
    * Holds the value the stream loader passed to onError for statuses -3 and -1; isNewBadHtml
    * compares item uris against it, and a matching stream gets an empty info dialog instead of a
    * new lookup.
    */
   volatile String lastBadHtml;
   /**
    * True when the track arrays need expanding by PlaylistManager; it decides whether onStop saves
    * the playlist and whether onRestart reloads or expands it.
    */
   private boolean playlistExpandable;
   /**
    * Cleared in onCreate and after any auto-play; when set, the service connection and
    * refreshPlaylistView start track 0.
    */
   private boolean autoPlayOnLoad;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retainedForConfigChange;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner was requested before the options menu existed, so
    * onCreateOptionsMenu can start it once refreshMenuItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
    * playlists and survives recreation through the bundle.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is meant to be on screen; both of its close paths clear it,
    * and updateTrackInfoViews does nothing while it is false.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private TrackInfoLoader trackInfoTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Starts at -1 and is resolved once in onCreate; AppInfo.getAppName uses it to build the share
    * text when no track text is available.
    */
   int logoRes = -1;
   /**
    * -1 means no ringtone request is waiting; otherwise it holds the request code 1, 2 or 3 across
    * the permission dialogs and the settings screen round trip.
    */
   private int pendingRequestCode = -1;
   /**
    * Holds the playlist position that was passed to requestRingtonePermission or
    * requestWriteSettingsPermission, not a ringtone type; onRequestPermissionsResult hands it to
    * setAsRingtone as the position.
    */
   private int pendingRingtoneType = -1;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   /**
    * One Toast is reused by showToast, so a new message replaces the text of the one already
    * showing instead of queueing another toast.
    */
   private Toast toast = null;
   private int primaryColor = -536870913;
   private int accentColor = -536870913;
   /**
    * serviceBound is true between onServiceConnected and either onServiceDisconnected or the
    * unbind in onStop.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called, so onStart does not issue a second bind while the first
    * connection is still pending; onStop clears it after unbinding.
    */
   private boolean serviceBindPending = false;
   /**
    * These flags gate which entries onCreateItemContextMenu adds and which groups
    * onContextItemSelected acts on; shareInOptionsMenu keeps or removes the share item in the
    * options menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInOptionsMenu = true;
   /**
    * Blink phase for titleBlinker; each tick flips it after applying it.
    */
   private boolean titleBlinkVisible = false;
   /**
    * Created when the activity is constructed, so posted runnables run on that thread's looper;
    * showTrackInfo and the error paths of onPrepareDialog post dialog work through it.
    */
   private final Handler handler = new Handler();
   /**
    * Read from the default display in onCreate.
    */
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
    * saved bundle; -1 means none, and it is reset to -1 once consumed so the track starts at most
    * once.
    */
   private int autoPlayTrack = -1;
   /**
    * Connection to AudioService: on connect it reconciles the activity's playlist with the
    * service's and then performs any pending auto-play.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder exposes the service through serviceRef; the null checks that follow cover a
         // null result from get().
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         updateNowPlayingUi();
         // If the service is paused on this playlist, the time display starts blinking to show the
         // paused state right away.
         if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // Nothing in this block runs until both a playlist and a service exist; if the playlist
         // arrives later, PlaylistManagerReceiver does the same hand-over.
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               // When the service already holds an equivalent list, the activity adopts the
               // service's object so both share one current index and playback state; a different
               // non-empty service playlist is left alone.
               if(playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }

            // An explicit auto-play track wins over autoPlayOnLoad, and both are cleared so a
            // later reconnect does not start playback again.
            if(autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayOnLoad = false;
               return;
            }

            if(autoPlayOnLoad) {
               playTrack(0);
               autoPlayOnLoad = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The cache service is told which cache file is current before it loads this screen's own
         // cache file, and the sync then reconciles rows against the loaded data.
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.setCurrentCache("audio_cache.dat");
         audioCacheService.requestLoad("Shoutcastradio_1608754109_ee9094d952_cache.dat");
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Dropping cacheServiceBound lets the next onStart bind the cache service again.
         cacheServiceBound = false;
         trackInfoTask = null;
      }
   };
   /**
    * Each tick shows the time view (0 is View.VISIBLE) or hides it while keeping its space (4 is
    * View.INVISIBLE), then flips the phase; stopBlinking stops the controller and forces the view
    * visible.
    */
   private BlinkController titleBlinker = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         if(currentTimeView != null) {
            TextView view;
            int visibility;
            if(titleBlinkVisible) {
               view = currentTimeView;
               visibility = 0;
            } else {
               view = currentTimeView;
               visibility = 4;
            }

            view.setVisibility(visibility);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });
   /**
    * Self-rescheduling progress loop: it updates the seek bar and time once and posts itself again
    * after 1000 ms only while the service reports playing, so the chain ends by itself on pause or
    * stop.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int position = audioService.getPosition();
               // A position of -1 means the service has no position; the time then reads "0:00"
               // while the seek bar is still given -1.
               if(position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               if(audioService.isPlaying()) {
                  // When a seek bar exists the next tick is posted on it; otherwise it is posted
                  // on the time view, which setTimeText has looked up by then.
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
               return;
            }

            int position = audioService.getPosition();
            if(position != -1) {
               setTimeText(TimeFormatter.format(position));
            } else {
               setTimeText("0:00");
            }

            if(audioService.isPlaying()) {
               currentTimeView.postDelayed(progressRunnable, 1000L);
            }
         }
      }
   };

   /**
    * Builds the "listening to" line for sharing: the title with any artist, album and year in
    * parentheses, then the uri for items that have a URL; with no title it falls back to the uri
    * alone.
    */
   private String describeNowPlaying(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
            // with only an album "B" it gives "Song (B)".
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // The result goes through R.string.listening_to in every case, including when text stayed
      // empty because the item was null or had neither title nor uri.
      return getString(R.string.listening_to, text);
   }

   /**
    * Second step of the ringtone flow: the request code and position are stored first so
    * permission callbacks can finish the job; without storage permission it shows a rationale or
    * asks the system, otherwise it calls setAsRingtone at once with type 1, 2 or 4 for codes 1, 2
    * or 3.
    */
   private void requestRingtonePermission(int requestCode, int position) {
      this.pendingRequestCode = requestCode;
      this.pendingRingtoneType = position;
      // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
      // other value starts the request path.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // showPermissionDialog gives this same listener to both buttons, so which tells
                  // them apart: -2 is the negative button and clears the pending request, -1 is
                  // the positive button and asks the system for the permission.
                  switch(which) {
                  case -2:
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                     return;
                  case -1:
                     // The system's answer arrives in onRequestPermissionsResult with the stored
                     // request code, which maps it back to the ringtone type.
                     ActivityCompat.requestPermissions(Shoutcastradio_1608754109_ee9094d952.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                     return;
                  default:
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                     return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            });
            return;
         }

         // No rationale is needed, so the permission is requested directly; the pending fields
         // stay set until onRequestPermissionsResult clears them.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      int type;
      switch(requestCode) {
      case 1:
         setAsRingtone(position, 1);
         break;
      case 2:
         type = 2;
         setAsRingtone(position, type);
         break;
      case 3:
         type = 4;
         setAsRingtone(position, type);
         break;
      default:
         break;
      }

      // Reached only when the permission is already held, so the request is complete and the
      // pending state is cleared.
      this.pendingRequestCode = -1;
      this.pendingRingtoneType = -1;
   }

   /**
    * Asks PlaylistManager to load the saved JSON playlist; maxAgeMillis travels as an extra, and
    * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading
    * to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1608754109_ee9094d952_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754109_ee9094d952_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Called by the stream loader's listener; the dialog work is posted to the handler so it runs
    * as a separate message on the handler's thread, after the current callback returns.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo info) {
      clearTrackInfo();
      if(handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed rather than dismissed so the next lookup builds a
               // fresh one; the fields are filled and the scroll reset before showDialog(2), whose
               // onPrepareDialog then copies them into the views.
               removeDialog(3);
               setTrackInfo(item, info);
               prepareTrackInfoDialog();
               showingTrackInfo = true;
               showDialog(2);
               // The analytics label depends on whether the stream's uri differs from the last
               // failing one.
               Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }
   }

   /**
    * Applies the shuffle mode to the activity's playlist and to the service's playlist (these may
    * be the same object), and stores its name under "PLAYLIST_MODE", which getShuffleMode reads
    * before anything else.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(playlist != null) {
         playlist.shuffleMode = mode;
      }

      Playlist servicePlaylist;
      if(audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }

      SharedPreferences preferences = getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so a getShuffleMode call straight afterwards sees the
            // new value.
            editor.commit();
         }
      }

      // Callers from the options menu pass null, so only the toggle button shows a toast.
      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Sets the repeat mode on the service and the activity's playlist and stores it under
    * "REPEAT_MODE"; playlists delivered later by PlaylistManager take getDefaultRepeatMode instead
    * of this stored value.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if(playlist != null) {
         playlist.repeatMode = mode;
      }

      SharedPreferences preferences = getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Fills the dialog fields for a stream: identity with TrackInfo.empty() counts as no info,
    * which leaves only the item title; artist, album and year are blanked so their sections are
    * hidden.
    */
   private void setTrackInfo(AudioItem item, TrackInfo info) {
      String shoutcast;
      if(info != null && info != TrackInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // Example: item title "Radio X" and song title "Tune" give "Radio X", a blank line, then
         // "Tune"; with an empty song title only "Radio X" remains.
         trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
         // Five lines: online or offline (status 0 reads offline), current and unique listeners,
         // peak, maximum and bitrate, joined with the platform line separator.
         shoutcast = new StringBuilder()
               .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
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
    * Ends the in-flight track info lookup.
    */
   void clearTrackInfo() {
      trackInfoLoader = null;
      pendingItem = null;
   }

   /**
    * A freshly shown dialog opens scrolled to the top; a restored offset is kept only until the
    * next lookup calls this.
    */
   void prepareTrackInfoDialog() {
      trackInfoScrollY = 0;
   }

   /**
    * Fills the track info dialog's views from the trackInfo fields.
    */
   void updateTrackInfoViews() {
      // Copies the dialog fields into the inflated view; each section's heading, divider and text
      // are shown (0, View.VISIBLE) when the string is non-empty and removed from layout (8,
      // View.GONE) when it is null or empty.
      if(showingTrackInfo && trackInfoView != null) {
         TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
         if(titleText != null) {
            // A missing title is replaced by R.string.track_has_no_title instead of leaving the
            // view blank.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
         }

         View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
         if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(0);
            }

            if(artistLine != null) {
               artistLine.setVisibility(0);
            }

            if(artistText != null) {
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(0);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(8);
            }

            if(artistLine != null) {
               artistLine.setVisibility(8);
            }

            if(artistText != null) {
               artistText.setVisibility(8);
            }
         }

         View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
         if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(0);
            }

            if(albumLine != null) {
               albumLine.setVisibility(0);
            }

            if(albumText != null) {
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(0);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(8);
            }

            if(albumLine != null) {
               albumLine.setVisibility(8);
            }

            if(albumText != null) {
               albumText.setVisibility(8);
            }
         }

         View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
         if(trackInfoYear != null && trackInfoYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(0);
            }

            if(yearLine != null) {
               yearLine.setVisibility(0);
            }

            if(yearText != null) {
               yearText.setText(trackInfoYear);
               yearText.setVisibility(0);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(8);
            }

            if(yearLine != null) {
               yearLine.setVisibility(8);
            }

            if(yearText != null) {
               yearText.setVisibility(8);
            }
         }

         View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
         if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(0);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(0);
            }

            if(shoutcastText != null) {
               shoutcastText.setText(trackInfoShoutcast);
               shoutcastText.setVisibility(0);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(8);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(8);
            }

            if(shoutcastText != null) {
               shoutcastText.setVisibility(8);
            }
         }

         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
         if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(0);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(0);
            }

            if(descriptionText != null) {
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(0);
               // The scroll restore is posted to the ScrollView's queue so it runs after the new
               // text has been laid out, since the target offset can exceed the old content
               // height.
               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
               return;
            }
         } else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(8);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(8);
            }

            if(descriptionText != null) {
               descriptionText.setVisibility(8);
            }
         }
         return;
      }
   }

   /**
    * Builds a plain OK and Cancel dialog; both buttons share the click listener, and back or an
    * outside touch goes to cancelListener.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button is shown only when playback is running on this activity's playlist; in every
    * other case the play button is shown, and the buttons are looked up lazily on first use.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && isPlayingThisPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if(playButton != null) {
         if(showPause) {
            playButton.setVisibility(8);
         } else {
            playButton.setVisibility(0);
         }
      }

      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if(pauseButton != null) {
         if(showPause) {
            pauseButton.setVisibility(0);
            return;
         }

         pauseButton.setVisibility(8);
      }
   }

   /**
    * False without a cache service or with a null or empty name; otherwise it checks whether the
    * file exists at the path the cache service reports.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * True for any non-null uri that differs from lastBadHtml, so while nothing has failed yet
    * every non-null uri counts as new.
    */
   private boolean isNewBadHtml(String uri) {
      return uri != null && !uri.equals(lastBadHtml);
   }

   /**
    * First step of the ringtone flow when settings cannot be written: after the user confirms, the
    * system write-settings screen for this package opens with request code 50, and
    * onActivityResult resumes with the pending values.
    */
   private void requestWriteSettingsPermission(int requestCode, int position) {
      this.pendingRequestCode = requestCode;
      this.pendingRingtoneType = position;
      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
               return;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
               // The pending fields stay set across the settings screen; onActivityResult clears
               // them if the permission is still missing.
               startActivityForResult(intent, 50);
               return;
            default:
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
               return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      });
   }

   /**
    * Hands a newly loaded playlist to the service while keeping the service's current track: the
    * current index is copied or searched for only when the service's list is not the activity's
    * current one but is equivalent to the new one.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepare();
            // If the service's list is neither the activity's current one nor equivalent to the
            // new one, the method returns without touching the service, so another screen's
            // playback is left alone.
            if(!servicePlaylist.matches(playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // The service's index is kept only if it still points at the item being played;
               // otherwise the item is searched in the new list by identity and then by uri.
               // Example: index 3 is stale but the item now sits at 5, so 5 is used.
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if(current != null) {
                     index = newPlaylist.indexOf(current);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or one outside the new list is not applied, leaving the new list's
               // own current index.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copying the service's state keeps the rows' playing, paused or stopped display
            // consistent with the actual playback.
            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Resolves the control colors: -1 means take the text color of the toolbar theme, and if that
    * theme attribute resolves to 0 the previous primaryColor is kept. The accent color is derived
    * from the theme, and the play, pause and stop icons plus the title and time text are tinted.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if(theme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            primaryColor = color;
         }
      } else {
         primaryColor = color;
      }

      accentColor = primaryColor;
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if(theme != 0) {
         accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
      }

      ImageView playView = (ImageView)findViewById(R.id.play);
      if(playView != null) {
         // SRC_IN keeps the icon's shape and replaces its pixels with the given color.
         playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(primaryColor);
      }

      TextView timeView = (TextView)findViewById(R.id.time_current);
      if(timeView != null) {
         timeView.setTextColor(primaryColor);
      }

      ImageView stopView = (ImageView)findViewById(R.id.stop);
      if(stopView != null) {
         stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Final step of the ringtone flow, checked in order: storage mounted, playlist present, valid
    * position, not a live stream, and a phone for type 1. Each failure shows a long toast; success
    * hands item, folder and type to SetRingtoneService, which answers by broadcast.
    */
   private void setAsRingtone(int position, int type) {
      if(isExternalStorageMounted()) {
         if(playlist != null) {
            AudioItem item;
            if(playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Type 1 is the ringtone, per getRingtoneTypeName, and is refused on devices
               // without phone hardware.
               if(!isCellularDevice() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * The time view is found lazily because onStop does not clear it but the layout may not hold it
    * yet on early calls.
    */
   private void setTimeText(String text) {
      if(currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if(currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * Starts a track: the index is set on the activity's playlist first so the service receives it,
    * and nothing happens unless the adapter has an item there and the service is connected.
    */
   private void playTrack(int index) {
      if(playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);
         // The service is started with its play action and the index as an extra, so playback does
         // not depend on the binding staying alive.
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the cached title view makes the next updateNowPlayingUi fetch the now-playing
         // text again, since it sets the title only while that view is null.
         trackTitleView = null;
         // If the connection was lost, the started intent is also used to bind, and
         // onServiceConnected refreshes the UI when it arrives.
         if(!serviceBound) {
            serviceBindPending = true;
            bindService(intent, audioServiceConnection, 1);
            return;
         }

         updateNowPlayingUi();
      }
   }

   /**
    * statusText keeps the last title text for onSaveInstanceState and for the Stopped checks in
    * AudioServiceReceiver.
    */
   private void setTitleText(String text) {
      statusText = text;
      if(trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if(trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   // Repeat mode applied to playlists loaded by the playlist manager.
   private static Playlist.RepeatMode getDefaultRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Maps the ringtone type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound;
    * any other value throws IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      int resId;
      if(type != 4) {
         switch(type) {
         case 1:
            resId = R.string.ringtone;
            break;
         case 2:
            resId = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
         }
      } else {
         resId = R.string.alarm_sound;
      }

      return getString(resId);
   }

   /**
    * Returns "radio_event"; callers here invoke it without using the result.
    */
   private static String analyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Asks PlaylistManager to build the playlist from the resource arrays: an empty shell with this
    * screen's id, modes and owner is stored as the manager's current playlist, then EXPAND is sent
    * with the array ids, and the manager saves the result itself because of SAVE_AFTER_EXPANDING.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1608754109_ee9094d952_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Shoutcastradio_1608754109_ee9094d952/radio_playlist_48";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Shoutcastradio_1608754109_ee9094d952_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1608754109_ee9094d952_track_files);
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1608754109_ee9094d952_track_titles);
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1608754109_ee9094d952_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1608754109_ee9094d952_track_types);
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754109_ee9094d952_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // The spinner runs until a PLAYLIST_EXPANDED broadcast, an ERROR broadcast with status
      // ERROR_EXPANDING, or onStop hides it.
      showRefreshSpinner();
   }

   /**
    * Shows the current playlist, creating the adapter on first use and swapping the list later,
    * restores the saved scroll position, and then runs any pending auto-play.
    */
   private void refreshPlaylistView() {
      if(recyclerView == null) {
         return;
      }

      if(recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1608754109_ee9094d952));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreScrollPosition();
      if(playlist != null && audioService != null) {
         if(autoPlayTrack >= 0) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            // The && binds tighter than ||, so playback starts when the service is stopped, or
            // paused on a different playlist; a pause on this same playlist is not overridden.
            if(audioService.isStopped() || audioService.isPaused() && !isSame) {
               playTrack(autoPlayTrack);
            }

            // The requested track is dropped whether or not it was played, so the request is not
            // retried on later refreshes.
            autoPlayTrack = -1;
         } else {
            if(!autoPlayOnLoad) {
               return;
            }

            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !isSame) {
               playTrack(0);
            }
         }

         autoPlayOnLoad = false;
      }
   }

   /**
    * A named preferences file in private mode (0) holds the shuffle and repeat modes, apart from
    * getPreferences, which holds this activity's list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
   }

   /**
    * Picks the shuffle mode: the stored preference first, then the activity's playlist, then the
    * service, and SEQUENTIAL when none exist; valueOf throws IllegalArgumentException if the
    * stored name matches no constant.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if(mode == null) {
         if(playlist != null) {
            mode = playlist.shuffleMode;
         } else if(audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Scrolls to the index stored by saveListState, or to row 0 when none was stored.
    */
   private void restoreScrollPosition() {
      SharedPreferences preferences = getPreferences(0);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
    * the playlist's playback state name and current index.
    */
   private void saveListState() {
      if(layoutManager != null) {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Stopping the blinker can leave the view in its hidden phase, so it is forced visible (0)
    * afterwards.
    */
   private void stopBlinking() {
      if(titleBlinker != null && currentTimeView != null) {
         titleBlinker.stop();
         currentTimeView.setVisibility(0);
      }
   }

   /**
    * True only when both objects exist and the service's playlist is equivalent to this
    * activity's, which gates the receivers, buttons and now-playing updates.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Before API 23 there is no runtime write-settings check, so the ringtone flow treats
      // settings as writable.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   private void resetProgress() {
      if(seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }

      if(seekBar != null) {
         seekBar.setProgress(0);
      }

      setTimeText("0:00");
   }

   /**
    * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so tablets without telephony return false;
    * a missing TelephonyManager is treated as a phone.
    */
   private boolean isCellularDevice() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   private static boolean isExternalStorageMounted() {
      // "mounted" is the value of Environment.MEDIA_MOUNTED.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Expands the refresh item's action view when the menu exists; otherwise it records the request
    * in startProgressWhenReady so onCreateOptionsMenu can start it.
    */
   private void showRefreshSpinner() {
      boolean pending;
      if(refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }

      startProgressWhenReady = pending;
   }

   /**
    * Also clears the deferred request so a later menu rebuild does not start the spinner again.
    */
   private void hideRefreshSpinner() {
      if(refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
   }

   private void startBlinking() {
      if(titleBlinker != null) {
         titleBlinker.start();
      }
   }

   /**
    * Refreshes the now-playing UI only when the service plays this playlist; it sets the title
    * when the title view is not cached yet, shows the position, and restarts the progress loop.
    */
   private void updateNowPlayingUi() {
      if(audioService != null && isPlayingThisPlaylist()) {
         if(audioService.hasTrack()) {
            if(trackTitleView == null) {
               setTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if(audioService.isPlaying() && currentTimeView != null) {
               // Removing pending callbacks before posting keeps a single progress chain when this
               // runs several times in a row.
               currentTimeView.removeCallbacks(progressRunnable);
               currentTimeView.postDelayed(progressRunnable, 1000L);
            }
         } else {
            setTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * The playlist is registered with the manager before SAVE is sent, since the intent carries
    * only the file name; a PLAYLIST_SAVED broadcast follows.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1608754109_ee9094d952_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Shoutcastradio_1608754109_ee9094d952_playlist.json");
      Shoutcastradio_1608754109_ee9094d952_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Negative positions are ignored; any other tap starts that track and logs a Play event.
    */
   @Override
   public final void onItemClick(int position) {
      if(position < 0) {
         return;
      }

      playTrack(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754109_ee9094d952");
   }

   /**
    * Each entry's group id selects the action and its item id is the row position, which
    * onContextItemSelected reads back; track info (group 6) needs a non-null item, and ringtone
    * (group 1) also needs phone hardware.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(ringtoneEnabled && isCellularDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Shoutcastradio_1608754109_ee9094d952_activity_title);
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

   /**
    * Delegates to the shared static checker with the key "material".
    */
   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 returns from the write-settings screen; the result code is not used, the
    * permission is checked again, and if granted the pending request continues to the
    * storage-permission step.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(canWriteSettings()) {
            if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
               requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
            }
         } else {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Routes the control buttons: play, pause and stop go to the service as started intents,
    * previous and next either drive the service or just move the local current index, and the
    * shuffle and repeat indicators cycle their modes.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(audioService != null) {
               // The activity's playlist is handed to the service again before playing, so the
               // play button always plays this screen's list at its current index, or index 0
               // without a playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
               startService(intent);
               analyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754109_ee9094d952");
               return;
            }
         } else if(id == R.id.pause) {
            if(audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               return;
            }
         } else if(id == R.id.stop) {
            if(audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               return;
            }
         } else {
            if(id == R.id.prev) {
               // While the service plays this playlist, previous goes through the service;
               // otherwise only the local current index moves and the rows are redrawn, without
               // starting playback.
               if(isPlayingThisPlaylist()) {
                  startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                  return;
               }

               if(playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if(id == R.id.next) {
               if(isPlayingThisPlaylist()) {
                  startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                  return;
               }

               if(playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if(id == R.id.indicator_shuffle) {
               // Toggles between SEQUENTIAL and SHUFFLE, based on the stored preference first, as
               // getShuffleMode resolves it.
               if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  return;
               }

               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               return;
            }

            if(id == R.id.indicator_repeat) {
               // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
               // there is no playlist.
               Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               switch(repeatMode) {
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
      }
   }

   /**
    * Dispatches context menu actions by group id, with the item id as the row position; group 6
    * opens the track info flow, and other groups handle ringtones, sharing, downloads, playback
    * and cache files.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // An item id of -1 carries no row position, so the item is left to the superclass.
      if(itemId != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            switch(groupId) {
            case 1:
               // Ringtone types are gated first by the write-settings permission, then by storage
               // permission inside requestRingtonePermission; the request code 1, 2 or 3 survives
               // both steps.
               if(ringtoneEnabled) {
                  if(canWriteSettings()) {
                     requestRingtonePermission(1, itemId);
                     break;
                  }

                  requestWriteSettingsPermission(1, itemId);
               }
               break;
            case 2:
               if(notificationSoundEnabled) {
                  if(canWriteSettings()) {
                     requestRingtonePermission(2, itemId);
                     break;
                  }

                  requestWriteSettingsPermission(2, itemId);
               }
               break;
            case 3:
               if(alarmSoundEnabled) {
                  if(canWriteSettings()) {
                     requestRingtonePermission(3, itemId);
                     break;
                  }

                  requestWriteSettingsPermission(3, itemId);
               }
               break;
            case 4:
               if(shareEnabled) {
                  Intent intent = null;
                  if(playlist != null) {
                     AudioItem selected = playlist.getItem(itemId);
                     if(selected != null) {
                        String text = describeNowPlaying(selected);
                        // When the text is empty, the share text falls back to "listening to" plus
                        // the app name.
                        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, logoRes)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case 11:
               if(playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                     // Download-then-play: a PendingIntent that plays this row in AudioService,
                     // with playlist id, manager action prefix, title and a second PendingIntent
                     // that reloads the playlist file, is given to the cache service to fire when
                     // the download completes.
                     int requestCode = RequestCodes.next();
                     Playlist currentPlaylist = playlist;
                     String title = selected.title;
                     Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
                     playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
                     if(currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1608754109_ee9094d952_PlaylistManager.getActionPrefix());
                     if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
                     }

                     Intent loadIntent = Shoutcastradio_1608754109_ee9094d952_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1608754109_ee9094d952_playlist.json");
                     // Each PendingIntent gets its own code from RequestCodes.next(); with flags 0
                     // the system would otherwise return an existing matching PendingIntent with
                     // its old extras.
                     playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if(service != null) {
                        if(audioCacheService != null) {
                           audioCacheService.requestDownload(selected.uri, false, true, service);
                        } else {
                           Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selected.uri);
                           downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", service);
                           startService(downloadIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754109_ee9094d952");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            case 12:
               if(playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  // Plain download: only downloadable items that are not live streams, directly
                  // through the bound service or through a started DOWNLOAD intent with AUTOPLAY
                  // false.
                  if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                     if(audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     } else {
                        audioCacheService.downloadFile(selected.uri);
                     }
                  }
               }
               break;
            case 13:
               // Cancelling needs the bound cache service; without it the selection does nothing.
               if(playlist != null && audioCacheService != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if(selected != null) {
                     audioCacheService.cancelDownload(selected.uri);
                  }
               }
               break;
            case 14:
            case 15:
               playTrack(itemId);
               analyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Shoutcastradio_1608754109_ee9094d952");
               break;
            case 16:
               // Pause and stop (group 17) act only when the service plays this playlist and the
               // row is its current item, so another screen's playback is not affected.
               if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            case 17:
               if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            case 18:
               // Resets the row's saved progress to 0; if the row is currently playing from this
               // playlist, playback is stopped first, and the rows are redrawn only when something
               // changed.
               if(audioService != null && playlist != null) {
                  boolean changed = false;
                  if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     audioService.stopPlayback();
                     if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                     }

                     changed = true;
                  } else if(audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                     changed = true;
                  }

                  if(changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               // Deletes the cached file directly when the cache service is bound, otherwise
               // through a started DELETE intent.
               if(playlist != null) {
                  AudioItem selected = playlist.getItem(itemId);
                  if(selected != null) {
                     if(audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                     } else {
                        audioCacheService.deleteCacheFile(selected.uri);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
            }
         } else if(playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if(selected != null) {
               pendingItem = selected;
               showDialog(3);
            }
         }

         // Every group id handled above reports the item as consumed even when its conditions
         // stopped the action.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Sets up the screen in order: the control stub and buttons, the list, state restored from the
    * bundle, one-time auto-play from the intent, the playlist source, then volume, ad banner,
    * display rotation and colors.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Shoutcastradio_1608754109_ee9094d952_activity_title);
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead of
         // taking the stub's id.
         stub.setInflatedId(-1);
         // If inflation yields no view, the stub is hidden (8, View.GONE) so it takes no space.
         if(stub.inflate() == null) {
            stub.setVisibility(8);
         }
      }

      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if(playButton != null) {
         playButton.setOnClickListener(this);
      }

      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if(pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if(stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }

      if(stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip relayout of itself when only adapter contents
      // change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if(logoRes == -1) {
         logoRes = AppInfo.getAppNameResId(this);
      }

      boolean trackInfoPending;
      if(bundle != null) {
         trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = bundle.getString("LastBad7Html");
         pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         // A lookup that was running at save time counts like an open dialog, which changes the
         // max age passed to loadPlaylist below.
         if(pendingItem != null) {
            trackInfoPending = true;
         }

         trackInfoTitle = bundle.getString("TrackInfoTitle");
         trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         trackInfoArtist = bundle.getString("TrackInfoArtist");
         trackInfoYear = bundle.getString("TrackInfoYear");
         trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         trackInfoDescription = bundle.getString("TrackInfoDescription");
         trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         statusText = bundle.getString("StatusText");
         if(statusText != null) {
            setTitleText(statusText);
         }

         startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = getIntent();
      if(intent != null) {
         // The auto-play extra is honoured only on a fresh start; after recreation the bundle
         // exists and it is ignored, so rotating does not restart playback.
         autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayOnLoad = false;
      // While the manager is not loading or expanding, an expandable playlist is loaded from its
      // saved JSON file. Otherwise it is built straight from the resource arrays.
      if(!Shoutcastradio_1608754109_ee9094d952_PlaylistManager.isLoadingOrExpanding(this)) {
         // Decides from the types and files arrays whether PlaylistManager must expand them.
         playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608754109_ee9094d952_track_types, R.array.Shoutcastradio_1608754109_ee9094d952_track_files);
         if(playlistExpandable) {
            needRefreshAction = true;
            // 86400000 ms is 24 hours; 0 is passed instead while the track info dialog is open or
            // pending.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Shoutcastradio_1608754109_ee9094d952/radio_playlist_48";
            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1608754109_ee9094d952_track_files, R.array.Shoutcastradio_1608754109_ee9094d952_track_titles, R.array.Shoutcastradio_1608754109_ee9094d952_track_descriptions, R.array.Shoutcastradio_1608754109_ee9094d952_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = getClass().getName();
            // A non-expandable list is built synchronously from the four resource arrays and shown
            // at once, with no broadcast involved.
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // While the manager is busy, the flags are recomputed only on a fresh start (the bundle
         // values are used otherwise), and the playlist arrives later by broadcast.
         if(bundle == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1608754109_ee9094d952_track_types, R.array.Shoutcastradio_1608754109_ee9094d952_track_files);
         }

         if(Shoutcastradio_1608754109_ee9094d952_PlaylistManager.isExpanding(this)) {
            showRefreshSpinner();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust the media volume on
      // this screen.
      setVolumeControlStream(3);
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         displayRotation = display.getRotation();
      }

      applyThemeColors(-1);
   }

   /**
    * Builds the managed dialogs: 2 is the track info dialog, whose inflated view is kept in
    * trackInfoView, and 3 is the indeterminate progress dialog of a lookup.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
               // Both the OK button and cancelling clear showingTrackInfo, so a later save does
               // not reopen the dialog.
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
               showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
               // Cancelling the progress dialog cancels the running lookup and removes the dialog
               // so the next showDialog(3) builds a new one.
               if(trackInfoLoader != null) {
                  trackInfoLoader.cancel(true);
                  trackInfoLoader = null;
                  pendingItem = null;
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
    * The share item is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed; the
    * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
    * requested earlier is started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      if(shareInOptionsMenu) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady) {
            showRefreshSpinner();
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
      // The banner is loaded again into the same container that onCreate uses.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running lookup and drops the service reference; unbinding already happened in
    * onStop.
    */
   @Override
   public void onDestroy() {
      if(trackInfoLoader != null) {
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }

      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Handles the options menu; the shuffle items return false after applying their mode, so the
    * superclass also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         // The go-to-current-track item only shows the no_current_track message.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         // The list position is stored before expanding, so refreshPlaylistView can scroll back to
         // it when the expanded list arrives.
         saveListState();
         expandPlaylist();
         analyticsEventName();
         getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1608754109_ee9094d952");
         Analytics.logEvent("Radio", "Refresh", null);
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(playlist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.share:
         String text = "";
         // Share text prefers the service's now-playing text, skipped when it equals the no_track
         // string, plus the current item's uri; without a service track it describes the
         // playlist's current item, and with nothing it names the app.
         if(audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem current = audioService.getCurrentItem();
            if(current != null && current.hasUrl()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + current.uri;
            }
         } else if(playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeNowPlaying(playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, logoRes)) : text;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         startActivity(intent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         setShuffleMode(shuffleMode, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         setShuffleMode(shuffleMode, null);
         handled = false;
         break;
      case R.id.stop:
         if(audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * The list position is stored on every pause, so restoreScrollPosition finds it after a reload
    * or refresh.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListState();
      retainedForConfigChange = false;
   }

   /**
    * Dialog 2 is filled from the fields; dialog 3 starts the lookup that suits pendingItem, and
    * each loader's callback eventually replaces the progress dialog with dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         updateTrackInfoViews();
      } else if(id == 3) {
         final AudioItem item = pendingItem;
         if(item != null) {
            // Live streams use StreamInfoTask unless their uri is the last failing one, in which
            // case empty info is shown without a request.
            if(item.type.isLiveStream()) {
               if(isNewBadHtml(item.uri)) {
                  pendingItem = item;
                  StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoLoadListener(this, item));
                  trackInfoLoader = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.uri});
                  return;
               }

               showTrackInfo(item, TrackInfo.empty());
               return;
            }

            pendingItem = item;
            MetadataTrackInfoCallback fileListener = new MetadataTrackInfoCallback(this, item);
            // Asset items are read through a file descriptor from the app's assets; other items
            // are looked up by uri with RemoteTrackInfoTask.
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(fileListener);
               trackInfoLoader = assetTask;
               try {
                  String uri = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                  // folder leaves "a.mp3".
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch(IOException e) {
                  // When the asset cannot be opened, the lookup state is cleared and an error task
                  // is posted to the handler instead of starting a loader.
                  e.printStackTrace();
                  trackInfoLoader = null;
                  pendingItem = null;
                  if(handler != null) {
                     handler.post(new ErrorTrackInfoTask(this, item));
                  }
                  return;
               }
            }

            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileListener);
            trackInfoLoader = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // Without a pending item an "unable" toast task is posted and the failure is logged to
         // analytics.
         if(handler != null) {
            handler.post(new UnableToastTask(this));
         }

         Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes a storage permission request: codes 1, 2 and 3 map to types 1, 2 and 4 with the
    * stored position, and only an answer whose first result is 0 (granted) sets the sound.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      int position;
      int type;
      switch(requestCode) {
      case 1:
         // An empty grantResults array, as when the request was interrupted, is treated as a
         // denial.
         if(grantResults.length > 0 && grantResults[0] == 0) {
            position = this.pendingRingtoneType;
            type = 1;
            setAsRingtone(position, type);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            position = this.pendingRingtoneType;
            type = 2;
            setAsRingtone(position, type);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            position = this.pendingRingtoneType;
            type = 4;
            setAsRingtone(position, type);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      // The pending request is cleared whatever the answer, including for codes handled by the
      // superclass.
      pendingRequestCode = -1;
      this.pendingRingtoneType = -1;
   }

   /**
    * Only expandable playlists are refreshed on return: EXPANDED status triggers a new expansion,
    * SAVED reloads with a 24-hour max age, and other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Shoutcastradio_1608754109_ee9094d952_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Marks that the instance is being retained for a configuration change; onPause clears the mark
    * again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedForConfigChange = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the lookup and dialog state; the dialog's scroll offset is read from its ScrollView
    * only while the dialog is showing, and onCreate defaults it to 0 otherwise.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if(pendingItem != null) {
         bundle.putParcelable("GettingTrackInfo", pendingItem);
      }

      bundle.putString("LastBad7Html", lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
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
      bundle.putBoolean("NeedRefreshAction", needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   /**
    * Binds AudioService with a START intent carrying player type 3 and flag 1 (BIND_AUTO_CREATE),
    * binds the cache service, and registers the three local receivers, which onStop unregisters
    * and nulls so each start makes new ones.
    */
   @Override
   public void onStart() {
      super.onStart();
      playerMode = PodcastPreferences.getPlayerType(this);
      // serviceBindPending prevents a second bind while an earlier one, such as the one from
      // playTrack, has not connected yet.
      if(!serviceBound && !serviceBindPending) {
         serviceBindPending = true;
         Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, 1);
      }
      if(!cacheServiceBound)
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

      if(audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if(ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if(playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if(playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // After a restart audioService still holds the reference from the earlier connection, since
      // only onDestroy clears it, so this can refresh the UI before the new connection arrives; on
      // first start audioService is null and nothing happens.
      updateNowPlayingUi();
   }

   /**
    * Undoes onStart: saves an expandable playlist unless the manager is already saving or
    * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and stops
    * the progress loop.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(playlistExpandable && !Shoutcastradio_1608754109_ee9094d952_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if(cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if(serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindPending = false;
      }
      if(cacheServiceBound) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
      }

      if(audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if(ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if(playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // The progress loop ends here; onStart's updateNowPlayingUi starts it again.
      if(currentTimeView != null)
         currentTimeView.removeCallbacks(progressRunnable);
      // The title view and seek bar are dropped so they are looked up again; the cleared title
      // view also makes updateNowPlayingUi reload the title on the next start.
      trackTitleView = null;
      seekBar = null;
      hideRefreshSpinner();
   }

   /**
    * A background color of -1 means none was supplied, so the controls' background is left alone;
    * the text color is passed on to applyThemeColors, which treats -1 as take the theme color.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if(backgroundColor != -1) {
         toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies PlaylistManager results: a loaded or expanded playlist replaces the activity's
    * playlist and is handed to the service, a failed load falls back to expanding, and an
    * expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean updateService = true;
         if(loaded) {
            // updateService is false when there is no service or the service holds a different
            // playlist, compared with the playlist held before this broadcast; a service with no
            // playlist still receives the new one.
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Shoutcastradio_1608754109_ee9094d952_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               // Loaded lists take the default repeat mode (OFF) and the stored shuffle mode, are
               // synced with the service, shown, and saved back through the manager.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               savePlaylist();
               if(updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updateNowPlayingUi();
               if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
            return;
         }

         if("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }

         // Same hand-over as for a loaded list, but without an explicit save, since expandPlaylist
         // asked the manager to save after expanding.
         if("com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Shoutcastradio_1608754109_ee9094d952_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               if(updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            hideRefreshSpinner();
            return;
         }

         // Only ERROR broadcasts reach the status check; valueOf throws IllegalArgumentException
         // for a status name that is not a PlaylistStatus constant.
         if(!"com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev396765.app375028.Shoutcastradio_1608754109_ee9094d952.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusExtra = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
            if(statusExtra != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
               switch(status) {
               case ERROR_EXPANDING:
                  hideRefreshSpinner();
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
      public void onReceive(Context context, Intent intent) {}
   }

   /**
    * Mirrors AudioService broadcasts into the controls, ignoring every broadcast while the service
    * is playing some other playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!isPlayingThisPlaylist()) {
            return;
         }

         if("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
            intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the new title and the pause button, stops blinking and resets the
            // progress display before playback starts.
            case Preparing:
               if(audioService != null) {
                  setTitleText(audioService.getNowPlayingText());
               }

               updatePlayPauseButtons(true);
               stopBlinking();
               if(seekBar != null) {
                  seekBar.setProgress(0);
               }

               setTimeText("0:00");
               break;
            case Stopped:
               resetProgress();
               updatePlayPauseButtons(false);
               stopBlinking();
               // On Stopped the title is blanked, except when it already shows the no_track text.
               if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTitleText("");
               }
               break;
            case Playing:
               // Playing goes through updateNowPlayingUi, which also restarts the one-second
               // progress loop.
               updateNowPlayingUi();
               updatePlayPauseButtons(true);
               stopBlinking();
               break;
            case Paused:
               updatePlayPauseButtons(false);
               startBlinking();
               break;
            default:
               break;
            }

            // Every state change redraws the rows and restarts the cache sync, so row cache states
            // follow the playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            startCacheSync();
            return;
         }

         if("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               // Without a SEEK_POSITION extra the position defaults to 0.
               int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
               return;
            }

            int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
            return;
         }

         if("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track string; non-empty text is blanked while the service
            // is stopped and the title does not already show no_track.
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = getString(R.string.no_track);
            }

            setTitleText(nowPlaying);
            return;
         }

         if(!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               setTitleText(errorMessage);
            }
         }
      }
   }

   /**
    * Cancels any running sync and starts a new one; the task's loops check isCancelled, so the old
    * one stops at its next item.
    */
   private void startCacheSync() {
      if(cacheSyncTask != null)
         cacheSyncTask.cancel(true);
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
   }

   /**
    * Background pass that makes each playlist row's cache entry match the files on disk and the
    * playback state, returning whether anything changed so onPostExecute can redraw the rows.
    */
   final class CacheSyncTask extends AsyncTask {
      Shoutcastradio_1608754109_ee9094d952 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         // Needs a playlist and a bound cache service; otherwise it reports no change.
         if(currentPlaylist != null && activity.audioCacheService != null) {
            boolean storageAvailable = isExternalStorageMounted();
            boolean online = NetworkState.isDownloadAllowed();
            if(activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // Outside the service's playlist, AudioItem.empty() is used as currentItem.
               AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if(activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // An entry marked cached loses the mark when storage is unmounted or its
                        // file is gone; a DOWNLOADED entry without the mark gets it back if the
                        // file exists, or is reset to NONE.
                        if(cacheItem.cached) {
                           if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                              activity.audioCacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(uri, true);
                           } else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // Queued entries start downloading once downloads are allowed, but only
                        // for downloadable items that are not live streams.
                        if(online && status == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.downloadFile(item.uri);
                           }
                        } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item takes STREAMING or PLAYING from the service while playing
                     // and PAUSED while paused; when the service is neither, the row is left as it
                     // is.
                     if(isCurrentPlaylist && isCurrentItem) {
                        AudioCacheService service;
                        CacheItem.CacheState state;
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              service = activity.audioCacheService;
                              state = CacheItem.CacheState.STREAMING;
                           } else {
                              service = activity.audioCacheService;
                              state = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!activity.audioService.isPaused()) {
                              continue;
                           }

                           service = activity.audioCacheService;
                           state = CacheItem.CacheState.PAUSED;
                        }

                        service.setItemStatus(uri, state);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without an audio service only the cached marks and DOWNLOADED states are
               // reconciled with the files on disk.
               int count = activity.playlist.size();
               changed = false;
               for(int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(activity.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if(cacheItem.cached) {
                           if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.audioCacheService.setItemFlag(uri, true);
                           } else {
                              activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(activity.playlist != null) {
            AudioCacheService service = activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {}

      /**
       * The adapter is redrawn only if the task was not cancelled and reported a change.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Listener for StreamInfoTask: a loaded result goes to showTrackInfo, which shows the info
    * dialog.
    */
   static final class TrackInfoLoadListener
           implements TrackLoader.LoadListener {
       final Shoutcastradio_1608754109_ee9094d952 outer;
       final AudioItem item;

       TrackInfoLoadListener(Shoutcastradio_1608754109_ee9094d952 player, AudioItem audioItem)
       {
           outer = player;
           this.item = audioItem;
       }

       @Override
       public final void onLoaded(TrackInfo result)
       {
           this.outer.showTrackInfo(this.item, result);
       }

       @Override
       public final void onError(String html, int status)
       {
           // For statuses -3 and -1 the html argument is stored in lastBadHtml, which isNewBadHtml
           // compares with item uris before later lookups.
           if ((status == -3) || (status == -1))
               outer.lastBadHtml = html;
       }
   }

   /**
    * Callback for asset and remote file lookups: it replaces the progress dialog with the track
    * info dialog filled from the file's metadata.
    */
   static final class MetadataTrackInfoCallback
           implements MetadataCallback
   {
       final Shoutcastradio_1608754109_ee9094d952 outer;
       final AudioItem item;

       MetadataTrackInfoCallback(Shoutcastradio_1608754109_ee9094d952 player, AudioItem audioItem)
       {
           outer = player;
           this.item = audioItem;
       }

       @Override
       public final void onMetadata(TrackMetadata metadata)
       {
           // The progress dialog is removed and the lookup state cleared before the fields are
           // filled, so a later lookup starts from a fresh dialog.
           outer.removeDialog(3);
           this.outer.clearTrackInfo();
           outer.trackInfoTitle = this.item.title;
           // Null metadata blanks artist, album and year, which hides those sections; the stream
           // section is always blank for files.
           if (metadata != null)
           {
               outer.trackInfoArtist = metadata.artist;
               outer.trackInfoAlbum = metadata.album;
               outer.trackInfoYear = metadata.year;
           }
           else
           {
               outer.trackInfoArtist = "";
               outer.trackInfoAlbum = "";
               outer.trackInfoYear = "";
           }
           outer.trackInfoShoutcast = "";
           outer.trackInfoDescription = this.item.description;
           // Updates the dialog views directly when the dialog is already showing; onPrepareDialog
           // repeats the update when showDialog(2) displays it.
           outer.updateTrackInfoViews();
           // The flag is set before prepareTrackInfoDialog runs, in case that method reads it.
           outer.showingTrackInfo = true;
           outer.prepareTrackInfoDialog();
           outer.showDialog(2);
           Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
       }
   }
}
