/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives a bound AudioService with
 * start-service intents, while a bound AudioCacheService records per-track cache and playback
 * state. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves, unbinds and unregisters them in mirror order. The playlist is built at once from resource
 * arrays, or, when expandable, loaded or expanded by Radio80072_PlaylistManager and delivered back
 * through a PLAYLIST_* broadcast that swaps it in and reconciles it with the service's playlist.
 * Service broadcasts then drive the title, time text, play/pause buttons and row redraws, each
 * followed by a CacheSyncTask pass. Row context menus open a two-step track-info dialog (progress
 * dialog, then detail dialog), share text, manage the cache or set a ringtone behind permission
 * prompts.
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
 * Acts as the click listener for the control buttons and as the row click and row context-menu
 * listener that PlaylistAdapter is given in refreshTrackList.
 */
public class Radio80072 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean autoStart = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog starts a
	 * lookup, and showTrackInfo later swaps it for the detail dialog.
	 */
	private static final int DIALOG_TRACK_INFO_DETAIL = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Context-menu group ids; onCreateItemContextMenu puts the row index in the item id and
	 * onContextItemSelected switches on the group id. Only five of these groups are added by
	 * onCreateItemContextMenu; the others are still handled when selected.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

	/**
	 * These values serve both as the ringtone kind and as the permission request code, so
	 * onRequestPermissionsResult can tell which kind to set from the request code alone.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Player type the audio service uses for this activity
	private static final int RADIO_PLAYER_TYPE = 3;

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one cache sync runs at a time; startCacheSync cancels the running one before
	 * starting another.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * These trackInfo* values hold the text the detail dialog shows; showTrackInfo fills them,
	 * updateTrackInfoView reads them, and onSaveInstanceState/onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is in flight, and it is saved as
	 * GettingTrackInfo so a recreated activity knows one was pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Read by isNewHtml and saved under LastBad7Html; a live stream whose uri equals it gets empty
	 * info without a network lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes from the playlist manager rather than being built directly
	 * from resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once the playlist and service are both ready; refreshTrackList and
	 * onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private boolean instanceRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh-progress request made before the refresh menu item exists, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept when the options menu is built.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the detail dialog is up; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader infoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset; onCreate replaces it, and it is then passed to AppInfo.getAppName when share
	 * text falls back to the app name.
	 */
	int defaultColor = -1;
	/**
	 * -1 in both means no ringtone request is waiting; the values carry the request across the
	 * permission dialog and the write-settings screen.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound is set when the connection arrives; bindPending is set when bindService is
	 * called and cleared only in onStop, so onStart and playTrack never bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh start; -1 means none, and it is reset
	 * after use.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Connection to the audio service; on connect it reconciles playlists and performs any pending
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			ComponentName className
			, IBinder binder
		) {
			// The binder must be a ServiceBinder; any other binder makes this cast throw.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
 	    	// Refreshes the title, time and buttons now that the service can be queried.
 	    	updateNowPlaying();
			// A service already paused on this playlist makes the time text blink, the same as a
			// Paused broadcast does.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null)
					blinkHelper.start();
			}
			// If the service already holds a non-empty playlist that is the same list, the
			// activity adopts the service's instance so both share one position and state; a
			// non-empty different list is left alone. An empty or missing service playlist is
			// replaced with this one.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					    if (adapter != null)
					    	adapter.setPlaylist(svcPlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoStart(false);
				}
				// An explicit autoplay index wins over autoPlayPending; returning here also skips
				// the track-0 path. For example, AutoPlayTrack=4 plays index 4 and clears both
				// flags.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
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
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
	    }
	};

	/**
	 * Connection to the cache service; once bound it selects the cache file, asks the service to
	 * load this activity's cache file, and starts a sync so rows reflect what is on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			ComponentName className
			, IBinder binder
		) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.requestLoad("Radio80072_cache.dat");
			startCacheSync();
		}

		@Override
	    public void onServiceDisconnected(ComponentName className) {
			// Dropping infoLoader here ties its lifetime to the cache binding.
			cacheBound = false;
			infoLoader = null;
	    }
	};

    /**
     * Each run shows or hides the time text according to timeVisible and then flips it, so
     * successive runs alternate; it is started while paused and stopped on Preparing, Playing or
     * Stopped.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible
						? View.VISIBLE
						: View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
    });

    /**
     * Shows the service position once per second and reposts itself only while the service is
     * playing, so the loop ends on its own after a pause or stop. A position of -1 means none and
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The repost is attached to whichever view exists, so onStop's removeCallbacks
					// on timeCurrentView cancels the pending run.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
    };

    /**
     * Builds share text as the title followed by the non-empty parts among artist, album and year
     * in parentheses, then the uri when the item has a URL. With no title it uses the uri alone.
     * For example, title "Jazz", no artist, album "Live" and year "1999" give "Jazz (Live, 1999)".
     * The result is always wrapped in the listening_to string, even for a null item.
     */
    private String describeTrack(AudioItem item) {
		String content = "";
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
    				title += " (";
    				if (hasArtist) {
    					title += artist;
    					if (hasAlbum)
    						title += ", " + album;
    					if (hasYear)
							title += ", " + year;
    				}
    				else if (hasAlbum) {
    					title += album;
    					if (hasYear)
							title += ", " + year;
    				}
    				else if (hasYear) {
						title += year;
    				}
    				title += ")";
    			}
    			// The title is non-empty on this path, so a URL item always gets a space before
    			// its uri.
    			content = item.hasUrl()
    				? (title.length() > 0
						? title + " "
						: title)
						+ item.uri
					: title;
			}
    		else {
    			String path = item.uri;
				if (path != null && path.length() > 0)
	    			content = item.uri;
    		}
    	}
		content = getString(R.string.listening_to, content);

		return content;
	}

	/**
	 * Stores the request first so onRequestPermissionsResult can resume it. Without storage
	 * permission it either explains and then asks, or asks at once, using the ringtone kind as the
	 * request code. With permission it maps the kind to a RingtoneManager type, sets it, and
	 * clears the pending values.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                        	switch (choice) {
							case DialogInterface.BUTTON_POSITIVE:
								 // The request code is the stored kind, which
								 // onRequestPermissionsResult switches on.
								 ActivityCompat.requestPermissions(Radio80072.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								 break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
	                            break;
                        	}
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Any kind other than the three SET_* values sets nothing but still clears the pending
            // values.
            switch (type) {
                case SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.action.LOAD"
				, null
				, this
				, Radio80072_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80072_playlist.json");
		// onCreate passes 86400000 ms (24 hours) here, or 0 when a track-info dialog is shown or
		// being fetched; onRestart passes 86400000.
		loadIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Called with a lookup result; it clears the in-flight state and then, on the handler's
	 * thread, swaps the progress dialog for the detail dialog.
	 */
	void showTrackInfo(
		final AudioItem item
		, final TrackInfo info
	) {
		// Clearing first means a state save from here on no longer records a pending lookup, so a
		// recreated activity will not restart it.
		clearTrackInfo();
    	if (handler != null) {
			// The handler is created when the activity is constructed, so the dialog work runs on
			// that thread whichever thread delivers the result.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String description;
					// TrackInfo.empty() is compared by identity, so only that exact object, or
					// null, takes the title-only path.
					if (info != null && info != TrackInfo.empty()) {
						String eol = System.getProperty("line.separator");
						// The song title is appended after a blank line. For example, item title
						// "Station" with song "News" gives "Station", an empty line, then "News";
						// an empty song title leaves just the item title.
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + eol + eol + info.getSongTitle()
								: item.title;
						// A non-zero status counts as online; the listener counts and bitrate
						// follow, one per line.
						description = getString(info.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + eol
								+ getString(R.string.metadata_current_listeners
										, info.currentListeners
										, info.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners
										, info.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners
										, info.maxListeners) + eol
								+ getString(R.string.metadata_bitrate
										, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						description = "";
					}
					// Stream details go in the shoutcast section, and artist, album and year are
					// blanked so updateTrackInfoView hides those sections.
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfo();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_DETAIL);
					// Logs whether the uri differs from lastBadHtml, as isNewHtml defines it.
					Analytics.logEvent("Radio"
						, "Show Track Info"
						, isNewHtml(item.uri)
							? "Valid 7.html"
							: "Invalid 7.html");
				}
			});
    	}
	}

	/**
	 * Applies the mode to both the local and the service playlist and saves it under
	 * PLAYLIST_MODE, which getShuffleMode reads first. A null or empty message (the options-menu
	 * path) skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist svcPlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = mode;
		// commit() writes synchronously, so the new mode is on disk before any later
		// getShuffleMode call.
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Sends the mode to the service and the local playlist and saves it under REPEAT_MODE; the
     * toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	if (audioService != null)
    		audioService.setRepeatMode(mode);
    	if (playlist != null)
    		playlist.repeatMode = mode;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * The same listener serves both buttons; its which argument (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE) tells them apart.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	/**
	 * Exactly one of play and pause is visible: pause only when playing and this activity's
	 * playlist is the one the service holds, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean usePause = isPlaying && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(usePause
					? View.GONE
					: View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(usePause
					? View.VISIBLE
					: View.GONE);
		}
	}

	// True when the cached file exists on disk
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Sends the user to the system write-settings screen for this package. onActivityResult then
	 * re-enters setRingtoneWithPermission with the stored values if the permission was granted.
	 */
	private void setRingtoneWithPermissionRequest(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int choice) {
                	switch (choice) {
					case DialogInterface.BUTTON_POSITIVE:
						 // The package in the URI must match this app's package for the screen to
						 // open on this app's switch.
						 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						 intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
						 startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						 break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
                    break;
                	}
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

	// Keeps the loaded playlist's position in step with the playlist the service is playing
	private void syncPlaylistWithService(Playlist list) {
		if (audioService != null && list != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// Runs before matches is used, as this method requires.
				Playlist.prepare();
				// When the service's playlist does not match the loaded one but is the same list,
				// the loaded copy needs the service's current position copied into it.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(list)) {
						// A different list leaves the service's playlist untouched, and the return
						// also skips the setPlaylist call below.
						return;
					}
					// The service index is used when it points at the service's current item;
					// otherwise the item is searched for, then its uri. For example, service index
					// 2 whose current item now sits at 5 in the loaded list gives indexOf 5, and
					// an invalid result leaves the list's index unchanged.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The loaded copy takes the service's playback state so row rendering matches what
				// is playing.
				list.playbackState = audioService.getState();
			}
			// Reached when the service has no playlist or holds the same list; either way the
			// loaded list becomes the service's.
			audioService.setPlaylist(list);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}

	// Ends the in-flight track info lookup
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	// A newly shown info dialog starts scrolled to the top
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * An AsyncTask instance can execute only once, so each sync gets a new task, and cancel(true)
	 * stops the previous pass from writing stale states.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Does nothing unless the detail dialog is flagged and its view has been inflated. It fills
	 * the title (falling back to track_has_no_title) and then, for artist, album, year, shoutcast
	 * and description, shows heading, divider and text when the value is non-empty, or hides all
	 * three when it is not.
	 */
	void updateTrackInfoView() {
		if (showingTrackInfo && trackInfoView != null) {
	        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	        if (textView != null) {
	        	textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
	        			? trackInfoTitle
	        			: getString(R.string.track_has_no_title));
	        }

	    	View headingView = trackInfoView.findViewById(R.id.artist_heading);
	    	View lineView = trackInfoView.findViewById(R.id.artist_line);
	    	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    		if (headingView != null)
	    			headingView.setVisibility(View.VISIBLE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.VISIBLE);
	    		if (textView != null) {
	    			textView.setText(trackInfoArtist);
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
	    		if (headingView != null)
	    			headingView.setVisibility(View.GONE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.GONE);
	    		if (textView != null)
	    			textView.setVisibility(View.GONE);
	    	}

	    	headingView = trackInfoView.findViewById(R.id.album_heading);
	    	lineView = trackInfoView.findViewById(R.id.album_line);
	    	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    		if (headingView != null)
	    			headingView.setVisibility(View.VISIBLE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.VISIBLE);
	    		if (textView != null) {
	    			textView.setText(trackInfoAlbum);
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
	    		if (headingView != null)
	    			headingView.setVisibility(View.GONE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.GONE);
	    		if (textView != null)
	    			textView.setVisibility(View.GONE);
	    	}

	    	headingView = trackInfoView.findViewById(R.id.year_heading);
	    	lineView = trackInfoView.findViewById(R.id.year_line);
	    	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    		if (headingView != null)
	    			headingView.setVisibility(View.VISIBLE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.VISIBLE);
	    		if (textView != null) {
	    			textView.setText(trackInfoYear);
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
	    		if (headingView != null)
	    			headingView.setVisibility(View.GONE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.GONE);
	    		if (textView != null)
	    			textView.setVisibility(View.GONE);
	    	}

	    	headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	    	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	    	textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    		if (headingView != null)
	    			headingView.setVisibility(View.VISIBLE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.VISIBLE);
	    		if (textView != null) {
	    			textView.setText(trackInfoShoutcast);
	    			textView.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	else {
	    		if (headingView != null)
	    			headingView.setVisibility(View.GONE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.GONE);
	    		if (textView != null)
	    			textView.setVisibility(View.GONE);
	    	}

	    	headingView = trackInfoView.findViewById(R.id.description_heading);
	    	lineView = trackInfoView.findViewById(R.id.description_line);
	    	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	    		if (headingView != null)
	    			headingView.setVisibility(View.VISIBLE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.VISIBLE);
	    		if (textView != null) {
	    			textView.setText(trackInfoDescription);
	    			textView.setVisibility(View.VISIBLE);
	    			final ScrollView scrollView =
	    				(ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    			if (scrollView != null) {
	    				// The scroll is posted so it runs after the newly set text is laid out;
	    				// trackInfoScrollY is 0 for a fresh dialog and the saved offset after
	    				// recreation.
	    				scrollView.post(new Runnable() {
    		                @Override
    		                public void run() {
	    		                scrollView.scrollTo(0, trackInfoScrollY);
	    	                }
    	    			});
	    			}
	    		}
	    	}
	    	else {
	    		if (headingView != null)
	    			headingView.setVisibility(View.GONE);
	    		if (lineView != null)
	    			lineView.setVisibility(View.GONE);
	    		if (textView != null)
	    			textView.setVisibility(View.GONE);
	    	}
		}
	}

	/**
	 * Reuses one Toast so a new message replaces the showing one instead of queuing behind it;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text) {
    	if (text != null && text.length() > 0) {
    	    if (toast == null)
    	    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	if (toast != null) {
	    		toast.setText(text);
	    		toast.show();
	    	}
    	}
	}

	// Applies the given color to the player controls; -1 picks a contrast color from the toolbar theme.
	private void applyThemeColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;
		// secondaryColor defaults to the primary color and is derived from the toolbar theme when
		// one resolves. When color is -1 and no toolbar theme resolves, primaryColor keeps its
		// previous value, initially 0xdfffffff.
		secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
		// Tints play, pause and stop icons with SRC_IN and sets the title and time text colors;
		// views that are absent are skipped.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
	        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
	        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
	        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Checks, in order, mounted storage, a playlist, a valid index and a non-live item, plus
     * telephony for the ringtone type, showing a long toast on the first failure. Otherwise it
     * hands the item, its folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int type) {
        if (isStorageMounted()) {
	    	if (playlist != null) {
	    		AudioItem ai = playlist.isValidIndex(itemIndex)
	    				? playlist.getItem(itemIndex)
	    				: null;
				if (ai != null) {
		    		// A live stream has no file to set, so it is refused for all three sound
		    		// types.
		    		if (ai.type.isLiveStream()) {
		                Toast.makeText(this,
		                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
		                        Toast.LENGTH_LONG).show();
		    		}
		    		else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
		                // Devices without telephony cannot take a ringtone, though notification
		                // and alarm sounds still go through.
		                Toast.makeText(this,
		                		R.string.unable_to_set_ringtone_on_wifi,
		                        Toast.LENGTH_LONG).show();
		    		}
		    		else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", ai);
						setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
		    		}
		    	}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
	    	}
	    	else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
	    	}
		}
		else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
		}
	}

    private void setTimeText(String text) {
    	if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
    }

	/**
	 * Points the local playlist at the track, then needs both an adapter item at that index and a
	 * bound service. The play intent is sent with startService so playback outlives the binding,
	 * and it is reused to bind when no binding exists yet.
	 */
	private void playTrack(int trackIndex) {
    	if (playlist != null)
    		playlist.setCurrentIndex(trackIndex);
		AudioItem ai = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			ai = adapter.getItem(trackIndex);
		if (ai != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
	    	audioService.playerType = RADIO_PLAYER_TYPE;
	    	audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction()
					, null
					, this
					, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes updateNowPlaying rewrite the title, since it sets the
			// title only when this view is null.
			trackTitleView = null;
			// When not bound, onServiceConnected will call updateNowPlaying once the bind
			// completes.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Records the text as statusText so onSaveInstanceState can restore it after recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int descRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                descRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(descRes);
    }

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty automatic playlist with the fixed id and current shuffle mode, hands it to
	 * the manager through its static slot, and asks the manager to fill it from the four resource
	 * arrays and save the result. Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent refreshIntent = new Intent("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.action.EXPAND"
				, null
				, getApplicationContext()
				, Radio80072_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio80072/radio_playlist_34";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio80072_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80072_track_files);
		refreshIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80072_track_titles);
		refreshIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80072_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80072_track_types);
		refreshIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80072_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		showRefreshProgress();
	}

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll. Autoplay runs only when the service is stopped, or paused on a different
     * list, so it never interrupts this list's playback.
     */
    private void refreshTrackList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80072));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// autoPlayIndex is consumed even when nothing plays. For example, a service paused on
			// the same list skips playTrack and the index is reset to -1.
			if (autoPlayIndex >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
    }

	/**
	 * A named preference file for shuffle and repeat modes, separate from the activity-private
	 * getPreferences file used for list position.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode saved by setShuffleMode; without one, the playlist's, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getSettings().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name;
		// setShuffleMode stores only mode.name().
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
    			mode = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		}
    		else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
		}
		return mode;
	}

	/**
	 * Scrolls to the saved first row, or 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, along with the
	 * playlist's playback state and current track, and commits synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Gates almost every UI update from the service; the activity reflects playback only when its
	 * own playlist is the one the service holds.
	 */
	private boolean isPlaylistActive() {
    	return audioService != null
    			&& playlist != null
    			&& playlist.isSameAs(audioService.getPlaylist());
	}

    /**
     * Before Android M the WRITE_SETTINGS permission is granted at install, so the check returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
        	return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item does not exist yet, the flag stays set and onCreateOptionsMenu expands
     * the item when it creates it.
     */
    private void showRefreshProgress() {
    	startProgressWhenReady = true;
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    		startProgressWhenReady = false;
    	}
    }

    /**
     * Collapses the refresh item and also cancels any request still waiting for the menu.
     */
    private void hideRefreshProgress() {
    	if (refreshItem != null)
    		MenuItemCompat.collapseActionView(refreshItem);
    	startProgressWhenReady = false;
    }

    /**
     * Only acts for this activity's active playlist. It sets the time text from the position, or
     * 0:00 when there is no track or no position, and restarts the one-second updater while
     * playing.
     */
    private void updateNowPlaying() {
    	if (audioService != null && isPlaylistActive()) {
        	if (audioService.hasTrack()) {
	        	// The title is set only when the cached view was cleared, after playTrack or
	        	// onStop; otherwise broadcasts keep it current.
	        	if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
	        	}
	    		int position = audioService.getPosition();
				setTimeText(position != -1
					? TimeFormatter.format(position)
					: "0:00");
				// Removing first keeps a single updater loop; two posts would update twice per
				// second.
				if (audioService.isPlaying() && timeCurrentView != null) {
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
	 * Hands the playlist to the manager through its static slot and asks it to write the JSON
	 * file; PLAYLIST_SAVED reaches the receiver but is not acted on.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.action.SAVE"
				, null
				, this
				, Radio80072_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80072_playlist.json");
		Radio80072_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Negative indexes are ignored; any other index starts playback through playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio80072");
	}

	@Override
	public void onCreateItemContextMenu(
		ContextMenu menu
		, int index
	) {
		final Playlist list = playlist;
		// An invalid index adds nothing. A null item still adds the action entries under a generic
		// header but no track-info entry.
		if (list != null && list.isValidIndex(index)) {
			AudioItem ai = list.getItem(index);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(
					CONTEXT_MENU_TRACK_INFO
					, index
					, 0
					, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry requires telephony, matching the refusal in setRingtone.
			if (ringtoneEnabled && hasTelephony())
				menu.add(
					CONTEXT_MENU_SET_RINGTONE
					, index
					, 0
					, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(
					CONTEXT_MENU_SET_NOTIFICATION
					, index
					, 0
					, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(
					CONTEXT_MENU_SET_ALARM
					, index
					, 0
					, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(
					CONTEXT_MENU_SHARE
					, index
					, 0
					, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio80072_activity_title);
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
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    // Called when a request for WRITE_SETTINGS is completed
    @Override
    public void onActivityResult(
    	int request
    	, int result
    	, Intent data
    ) {
        // Only REQUEST_WRITE_SETTINGS is handled here; super is called for every request.
        switch (request) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                // A request resumes only if both pending values are still set.
                // setRingtoneWithPermission then repeats the storage permission check before
                // setting the sound.
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
            break;
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	/**
	 * Routes control-bar clicks. Play, pause and stop need a bound service; prev and next go to
	 * the service when it plays this list, otherwise they move the local index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
				    	audioService.setPlaylist(playlist);
				    	audioService.playerType = RADIO_PLAYER_TYPE;
						Intent intent = new Intent(audioService.getPlayAction()
								, null
								, this
								, audioService.getClass());
						// Play resumes the playlist's current index, or 0 without a playlist, and
						// passes the radio player type.
						intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio80072");
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction()
								, null
								, this
								, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction()
								, null
								, this
								, audioService.getClass());
						startService(intent);
					}
					break;
				// When the service is playing another list, only the local cursor moves and
				// nothing starts playing.
				case R.id.prev:
					if (isPlaylistActive()) {
						Intent intent = new Intent(audioService.getPreviousAction()
								, null
								, this
								, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
				    	RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				    	if (adapter != null)
				    		adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistActive()) {
						Intent intent = new Intent(audioService.getNextAction()
								, null
								, this
								, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved or current mode, with
				// a toast naming the result.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
		    		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
		    		// starts from OFF, so the first press sets ONE_TRACK.
		    		Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		        	switch (mode) {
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
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row index; -1 and unknown groups fall through to super, and every handled
	 * group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// pendingItem must be set before showDialog, because onPrepareDialog reads it to
				// choose and start the lookup.
				case CONTEXT_MENU_TRACK_INFO: {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
					    	pendingItem = ai;
					    	showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				}
				// Shares the row's describeTrack text through ACTION_SEND, with toasts when there
				// is no playlist or no item.
				case CONTEXT_MENU_SHARE: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem ai = playlist.getItem(index);
							if (ai != null) {
								String content = describeTrack(ai);
								if (content.length() == 0)
									content = getString(R.string.listening_to,
											AppInfo.getAppName(this, defaultColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, content);
							}
							else {
								Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// With the write-settings permission the ringtone is set directly (after the
				// storage check); otherwise the system settings screen is shown first. The
				// notification and alarm cases below follow the same pattern.
				case CONTEXT_MENU_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_RINGTONE, index);
						} else {
							setRingtoneWithPermissionRequest(SET_RINGTONE, index);
						}
					}
					break;
				case CONTEXT_MENU_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
		                    setRingtoneWithPermission(SET_NOTIFICATION, index);
						} else {
		                    setRingtoneWithPermissionRequest(SET_NOTIFICATION, index);
						}
					}
					break;
				case CONTEXT_MENU_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
		                    setRingtoneWithPermission(SET_ALARM, index);
						} else {
		                    setRingtoneWithPermissionRequest(SET_ALARM, index);
						}
					}
					break;
				// Cancelling needs a bound cache service; unbound, nothing happens.
				case CONTEXT_MENU_CACHE_CANCEL: {
					if (playlist != null && cacheService != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
    		    			cacheService.cancelDownload(ai.uri);
						}
					}
					break;
				}
				// Only downloadable, non-live items are cached. An unbound cache service gets a
				// DOWNLOAD start intent with AUTOPLAY false instead of a direct call.
				case CONTEXT_MENU_CACHE: {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD"
		    			        		, null
		    			        		, getApplicationContext()
		    			        		, AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", ai.uri);
								cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else {
								cacheService.downloadFile(ai.uri);
							}
						}
					}
					break;
				}
				// Downloads the item and then plays it. The play intent, carrying the index,
				// player type, playlist id, manager prefix, title and a pending reload of the
				// playlist file, is wrapped in a PendingIntent that the cache service fires when
				// the download completes.
				case CONTEXT_MENU_CACHE_PLAY: {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist list = playlist;
					        String audioTitle = ai.title;
							Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY"
								, null
								, this
								, AudioService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
					        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
					        if (list != null)
					        	intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", list.id);
					        intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio80072_PlaylistManager.getPrefix());
					        if (audioTitle != null && !audioTitle.isEmpty())
					        	intent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", audioTitle);
							Intent listLoadIntent = Radio80072_PlaylistManager.createLoadIntent(this
					        		, "Radio80072_playlist.json");
							// Each PendingIntent gets its own request code, so the reload intent
							// and the play intent stay distinct.
							intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
							        this
							        , RequestCodes.next()
							        , listLoadIntent
							        , 0));
							PendingIntent resultPending = PendingIntent.getService(
							        this
							        , requestCode
							        , intent
							        , 0);
							if (resultPending != null) {
								// A bound cache service takes the PendingIntent directly;
								// otherwise it travels inside a DOWNLOAD start intent with
								// AUTOPLAY true.
								if (cacheService != null) {
									cacheService.requestDownload(ai.uri, false, true, resultPending);
								}
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD"
			    			        		, null
			    			        		, getApplicationContext()
			    			        		, AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", ai.uri);
									cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", resultPending);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio80072");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_CACHE_DELETE: {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE"
		    	    	        		, null
		    	    	        		, getApplicationContext()
		    	    	        		, AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", ai.uri);
								startService(cacheIntent);
							}
							else {
								cacheService.deleteCacheFile(ai.uri);
							}
						}
					}
					break;
				}
				// Play and resume both go through playTrack, which resumes from whatever position
				// the service keeps.
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_RESUME:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio80072");
					break;
				// Pause and stop apply only to the row the service is currently playing from this
				// list; other rows are ignored.
				case CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)
					) {
				    	audioService.playerType = RADIO_PLAYER_TYPE;
				    	audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction()
								, null
								, this
								, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)
					) {
				    	audioService.playerType = RADIO_PLAYER_TYPE;
				    	audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction()
								, null
								, this
								, audioService.getClass());
						startService(intent);
					}
					break;
				// On the playing row, reset stops playback and zeroes the cached progress; on any
				// other row it only zeroes progress, and only with a bound cache. Rows are redrawn
				// only if something changed.
				case CONTEXT_MENU_RESET:
					if (audioService != null && playlist != null) {
						boolean somethingReset = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
	    					audioService.playerType = RADIO_PLAYER_TYPE;
	    					audioService.setAutoStart(false);
	    					audioService.stopPlayback();
	    		    		if (cacheService != null) {
	    		    			cacheService.setItemProgress(playlist.getUri(index), 0);
	    		    		}
	    		    		somethingReset = true;
						}
    		    		else if (cacheService != null) {
    		    			cacheService.setItemProgress(playlist.getUri(index), 0);
    		    			somethingReset = true;
    		    		}
						if (somethingReset) {
				    		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				    		if (adapter != null)
				    			adapter.notifyDataSetChanged();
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
     * Ordering matters here: the controls stub is inflated before its buttons are looked up, saved
     * state is restored before deciding how to load, and the autoplay extra is read only on a
     * fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio80072_activity_title);
		// Fills the music_controls stub with the radio controls; the stub is hidden if inflation
		// yields nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
        	defaultColor = AppInfo.getAppNameResId(this);
        // pendingInfo records that a track-info lookup was in flight before recreation; it
        // switches the playlist load to a zero maximum age below.
        boolean pendingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingItem != null)
	        	pendingInfo = true;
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
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not replay its
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, a non-expandable playlist is built from the
        // resource arrays at once; an expandable one is loaded from its saved file.
        if (!Radio80072_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this
					, R.array.Radio80072_track_types
					, R.array.Radio80072_track_files
			);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio80072/radio_playlist_34";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this
						, R.array.Radio80072_track_files
						, R.array.Radio80072_track_titles
						, R.array.Radio80072_track_descriptions
						, R.array.Radio80072_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
			else {
	        	needRefreshAction = true;
				// Passes 86400000 ms (24 hours) normally and 0 when the detail dialog is shown or
				// a lookup was pending.
				loadPlaylist(!showingTrackInfo && !pendingInfo
								? 86400000L
								: 0L);
			}
        }
		else {
			// While a load is already running, only the flags are recomputed, and saved ones are
			// kept after recreation; the load's broadcast will deliver the playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this
						, R.array.Radio80072_track_types
						, R.array.Radio80072_track_files
				);
	        	needRefreshAction = playlistExpandable;
			}
			// A running expansion shows progress now, or once the menu exists, through
			// startProgressWhenReady.
			if (Radio80072_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_DETAIL:
	        	// The inflated view is kept in trackInfoView because updateTrackInfoView and
	        	// onSaveInstanceState read it. Both OK and cancel clear showingTrackInfo so the
	        	// dialog is not reopened after recreation.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this)
		        		.setTitle(R.string.track_info_dialog_title)
		                .setView(trackInfoView)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	showingTrackInfo = false;
		                    }
		                })
		                .setOnCancelListener( new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel(DialogInterface dialog) {
		                    	showingTrackInfo = false;
		                    }
		                })
		                .create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
	            ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	// Cancelling with a lookup running cancels it and drops the dialog, so the
                    	// next showDialog creates and prepares a fresh one.
                    	if (infoTask != null) {
                    		infoTask.cancel(true);
                    		infoTask = null;
                    		pendingItem = null;
                    		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	 * The share item is shown as an always-visible icon or removed. The refresh item is kept only
	 * when needRefreshAction, and a progress request made earlier is replayed now that the item
	 * exists.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and drops the service reference, since the binding ended in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set handled to true stop here; the rest, including the shuffle items, also reach
	 * super.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is saved before expanding because refreshTrackList restores it when
		// the expanded playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio80072");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
		// Prefers the service's now-playing text, unless it equals no_track, plus the current
		// item's uri. Without a service track it falls back to describeTrack on the playlist's
		// current item, and with no text at all to a listening_to line with the app name.
		case R.id.share:
			String content = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					content = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (content.length() > 0)
						content = content + " ";
					content = content + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				content = describeTrack(playlist.getCurrentItem());
			}
			if (content.length() == 0)
				content = getString(R.string.listening_to,
					AppInfo.getAppName(this, defaultColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(intent);
            handled = true;
			break;
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction()
						, null
						, this
						, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Saves the list position on every pause. instanceRetained is cleared here and set only when a
	 * configuration-change instance is retained.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		instanceRetained = false;
	}

	/**
	 * Runs on every show, so each showDialog of the progress dialog starts a new lookup chosen by
	 * item type.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
			case DIALOG_TRACK_INFO_DETAIL:
				updateTrackInfoView();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream whose uri equals lastBadHtml skips the network and shows empty
					// info directly; other streams go through StreamInfoTask.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new Radio80072_StreamInfoListener(this, item));
							infoTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else {
						pendingItem = item;
						Radio80072_MetadataCallback callback = new Radio80072_MetadataCallback(this, item);
						// Asset paths are prefixed with the playlist folder when it is non-empty.
						// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
					        	String pathString = item.uri;
					        	String folderPath = playlist != null ? playlist.folder : null;
					        	if (folderPath != null && !"".equals(folderPath))
					        		pathString = folderPath.concat("/").concat(pathString);
								AssetFileDescriptor afd = getAssets().openFd(pathString);
								task.execute(afd);
							} catch (IOException e) {
								// On failure the fallback runs on a later pass, since the progress
								// dialog is still being prepared now.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
						    	if (handler != null) {
									handler.post(new Radio80072_TrackInfoFallback(this, item));
						    	}
							}
						}
						else {
				    		// Any other item is looked up remotely by its uri.
				    		RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
				    		infoTask = task;
				    		task.execute(item.uri);
						}
					}
				}
				else {
			    	// With no pending item an error runnable is posted, since dialog changes
			    	// cannot happen while the dialog is being prepared, and the failure is logged.
			    	if (handler != null) {
						handler.post(new Radio80072_TrackInfoError(this));
			    	}
			    	Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind that setRingtoneWithPermission stored. An empty result
     * array, which a cancelled request returns, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(
    	int request
    	, String permissions[]
    	, int[] grantResults
    ) {
        boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (request) {
            case SET_RINGTONE:
                if (granted)
                	setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION:
                if (granted)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM:
                if (granted)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every request code, including ones handed to super.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

	/**
	 * Only expandable playlists act here: EXPANDED re-runs the expansion, and SAVED reloads with a
	 * 24-hour (86400000 ms) maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio80072_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state, lookup marker and playlist flags that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the detail dialog shows; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent carrying the radio player type unless a bind
	 * exists or is pending, binds the cache service, and registers each receiver once; onStop
	 * undoes all of it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is re-read on every start.
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START"
					, null
					, this
					, AudioService.class);
	    	intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
	        if (audioReceiver != null) {
	            broadcastManager.registerReceiver(audioReceiver, filter);
	        }
		}
		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
		}
		if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
		}
	    updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, stops the cache sync,
	 * unbinds, unregisters receivers, drops cached views, stops the time updater and collapses
	 * refresh progress.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio80072_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
		// Clearing bindPending lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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
		trackTitleView = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A toolbarColor of -1 leaves the controls background unchanged; an actionBarColor of -1 makes
	 * applyThemeColor derive the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actionBarColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
    		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
    		if (linearLayout != null)
    			linearLayout.setBackgroundColor(this.toolbarColor);
		}
    	applyThemeColor(actionBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * falls back to expansion, and ERROR with ERROR_EXPANDING hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        	if ("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Computed before the playlist is replaced: true when the service exists and
        		// either has no playlist or holds the same list as the old one. For example, a
        		// service playing another list gives false, so that playback is left alone.
        		boolean updateService = !(audioService == null
        				|| audioService.getPlaylist() != null
        				&& !audioService.getPlaylist().isSameAs(playlist));
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode mode = getShuffleMode();
        		// The loaded list always gets repeat OFF and the saved or current shuffle mode
        		// before it is synced, shown and saved again.
        		Playlist loadedPlaylist = Radio80072_PlaylistManager.getCurrentPlaylist();
        		if (loadedPlaylist != null) {
    	    		playlist = loadedPlaylist;
    	    		playlist.repeatMode = repeatMode;
    	    		playlist.shuffleMode = mode;
    	    		syncPlaylistWithService(playlist);
    	    		refreshTrackList();
    	    		savePlaylist();
    	    		if (updateService) {
	    	    		audioService.setPlaylist(playlist);
	    	    		audioService.playerType = RADIO_PLAYER_TYPE;
    	    		}
    				updateNowPlaying();
    				if (audioService != null && isPlaylistActive()
    						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null)
							blinkHelper.start();
    				}
        		}
        		return;
        	}
        	// No saved playlist is usable, so it is rebuilt from resources.
        	if ("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		expandPlaylist();
        		return;
        	}
        	// Same as LOADED, except the playlist is not saved again (expandPlaylist asked the
        	// manager to save) and refresh progress ends.
        	if ("com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		boolean updateService = !(audioService == null
        				|| audioService.getPlaylist() != null
        				&& !audioService.getPlaylist().isSameAs(playlist));
        		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode mode = getShuffleMode();
        		Playlist loadedPlaylist = Radio80072_PlaylistManager.getCurrentPlaylist();
        		if (loadedPlaylist != null) {
    	    		playlist = loadedPlaylist;
    	    		playlist.repeatMode = repeatMode;
    	    		playlist.shuffleMode = mode;
    	    		syncPlaylistWithService(playlist);
    	    		refreshTrackList();
    	    		if (updateService) {
	    	    		audioService.setPlaylist(playlist);
	    	    		audioService.playerType = RADIO_PLAYER_TYPE;
    	    		}
        		}
        		hideRefreshProgress();
        		return;
        	}
        	// Only ERROR is acted on; valueOf throws if the status extra is not a PlaylistStatus
        	// name.
        	if (!"com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        			&& "com.mivorio.dev396765.app375028.Radio80072.PlaylistManager.broadcast.ERROR".equals(action)) {
            	final String statusString = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
            		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            		switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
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

    /**
     * Mirrors service broadcasts into the UI, but only while the service holds this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive())
            	return;
            if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
		    	final String stateString = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
		    	intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
        		// The STATE extra must name a PlaybackState; a null or unknown value makes valueOf
        		// throw.
        		switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
			    	updatePlayPauseButtons(true);
					if (blinkHelper != null && timeCurrentView != null) {
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped resets the seek bar and time, shows play, stops blinking and blanks the
				// title unless it already reads no_track.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
			    	updatePlayPauseButtons(false);
					if (blinkHelper != null && timeCurrentView != null) {
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
			    	updateNowPlaying();
			    	updatePlayPauseButtons(true);
					if (blinkHelper != null && timeCurrentView != null) {
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused keeps the time visible by blinking it until the next state.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null)
						blinkHelper.start();
					break;
				default:
					break;
        		}
		    	// Every state change redraws the rows and re-runs the cache sync so PLAYING,
		    	// STREAMING and PAUSED marks follow the service.
		    	RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		    	if (adapter != null)
		    		adapter.notifyDataSetChanged();
		    	startCacheSync();
		    	return;
            }
            // A missing position extra shows 0:00.
            if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
        	    	int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(position);
        			setTimeText(TimeFormatter.format(position));
            	}
            	else {
        	    	int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
        			setTimeText(TimeFormatter.format(position));
            	}
            	return;
            }
            if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	String title = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
		    	if (title != null && title.length() != 0) {
	        		// Non-empty text is blanked while the service is stopped and the title is not
	        		// no_track, matching the Stopped case; empty text becomes no_track.
	        		if (audioService != null
	        			&& audioService.getState() == AudioService.PlaybackState.Stopped
	        			&& statusText != null
	        			&& !statusText.equals(getString(R.string.no_track))
	        		) {
	        			title = "";
	        		}
		    	}
		    	else {
		    		title = getString(R.string.no_track);
		    	}
        		setTrackTitle(title);
        		return;
            }
            // Only ERROR is acted on; its message, when present, replaces the title.
            if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
            		&& "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
            	final String message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
            	if (message != null) {
            		setTrackTitle(message);
            	}
            }
    	}
	}

	/**
	 * Brings cache entries in line with storage and network state, files on disk and the current
	 * track; reads activity fields from a background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
	{
		/**
		 * The activity to sync; startCacheSync sets it before execute.
		 */
		Radio80072 activity;

		@Override
	    protected Boolean doInBackground(Void... params) {
			Playlist list = activity.playlist;
			boolean dirty = false;
			// Without a playlist or a bound cache service the pass changes nothing and returns
			// false.
			if (list != null && activity.cacheService != null) {
				boolean storageMounted = isStorageMounted();
				boolean isOnline = NetworkState.isDownloadAllowed();
				// With a bound audio service the pass also tracks which entry is playing; the
				// other branch only reconciles cache flags.
				if (activity.audioService != null) {
					boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so items
					// compare against that placeholder instead of a real current item.
					AudioItem currentItem = isSameList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
			        		if (activity.cacheService.hasItem(key)) {
			        			CacheItem cached = activity.cacheService.getCacheItem(key);
			        			if (cached.cached) {
			        				// A flagged entry stays flagged only while storage is mounted
			        				// with its file present.
			        				if (!storageMounted || !activity.isCachedFilePresent(cached.fileName)) {
			        					activity.cacheService.setItemFlag(key, false);
			        					dirty = true;
			        				}
			        			}
			        			else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
			        				if (storageMounted && activity.isCachedFilePresent(cached.fileName)) {
			        					activity.cacheService.setItemFlag(key, true);
			        				}
			        				else
			        					activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
			        				dirty = true;
			        			}
			        			CacheItem.CacheState oldState = cached.state;
			        			// Queued downloads resume only when downloads are allowed. An
			        			// entry still marked PLAYING or STREAMING that is no longer the
			        			// current item of this list becomes STOPPED.
			        			if (isOnline && oldState == CacheItem.CacheState.QUEUED) {
			        				if (item.isDownloadable() && !item.type.isLiveStream())
			        					activity.cacheService.downloadFile(item.uri);
				        		}
			        			else if ((oldState == CacheItem.CacheState.PLAYING
		        					|| oldState == CacheItem.CacheState.STREAMING)
			        				&& (!isSameList || !isCurrent)) {
	        						activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
	        						dirty = true;
				        		}
			        		}
			        		// The current item is marked STREAMING or PLAYING by the service's
			        		// mode, or PAUSED; in any other service state its mark is left alone.
			        		if (isSameList && isCurrent) {
		        				if (activity.audioService.isPlaying()) {
		        					CacheItem.CacheState sourceState = activity.audioService.isStreaming()
	    								? CacheItem.CacheState.STREAMING
	    								: CacheItem.CacheState.PLAYING;
				        			activity.cacheService.setItemStatus(key, sourceState);
			        				dirty = true;
		        				}
		        				else if (activity.audioService.isPaused()) {
	    							activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
	        						dirty = true;
		        				}
			        		}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
			        		if (activity.cacheService.hasItem(key)) {
			        			CacheItem cached = activity.cacheService.getCacheItem(key);
			        			if (cached.cached) {
			        				// Entries whose flag and file agree are skipped so they do not
			        				// count as changes; downloaded entries are flagged or reset
			        				// exactly as in the other branch.
			        				if (storageMounted && activity.isCachedFilePresent(cached.fileName)) {
			        					continue;
			        				}
		        					activity.cacheService.setItemFlag(key, false);
			        			}
			        			else {
			        				if (cached.state != CacheItem.CacheState.DOWNLOADED) {
			        					continue;
			        				}
			        				if (storageMounted && activity.isCachedFilePresent(cached.fileName)) {
			        					activity.cacheService.setItemFlag(key, true);
			        				}
			        				else
			        					activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
			        			}
			        			dirty = true;
			        		}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return dirty;
	    }

		@Override
		protected void onCancelled() {
		}

		@Override
        protected void onPostExecute(Boolean dirty) {
			// Runs on the main thread; rows are redrawn only when the pass changed something and
			// was not cancelled.
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
        }
	}
}
