/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * Download and cache state come from a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or, when expandable, loaded and expanded by
 * Radio169582_PlaylistManager. That list passes between the two through the manager's static
 * setCurrentPlaylist and getCurrentPlaylist, and results come back as local broadcasts. onStart
 * binds both services and registers the three receivers, and onStop saves, unbinds and unregisters
 * them, so service callbacks and broadcasts reach the screen only between those two calls. Row
 * context menus lead to ringtone setting (through a write-settings step and a storage-permission
 * step), sharing, downloads and a track info dialog filled by background lookup tasks.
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
 * Serves as the click listener for the control buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, which receives this instance when refreshList creates it.
 */
public class Radio169582 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * True when the resource arrays call for a list expanded by the playlist manager. It decides
	 * whether onCreate loads through the manager, whether onRestart re-checks the manager and
	 * whether onStop saves the list. It survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean isRetaining;
	/**
	 * bindRequested stops onStart from calling bindService a second time while an earlier bind has
	 * not yet connected. onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Holds a ringtone request across the write-settings screen and the permission dialog. -1
	 * means nothing is pending. The type uses the menu codes 1, 2 and 3, and the same code is the
	 * permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;
	private int secondaryColor = -536870913;
	private int primaryColor = -536870913;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the view is missing, saved in the
	 * instance state, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareOption = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Flipped by the blinker runnable so the time view alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records a refresh animation that was asked for before the menu item
	 * existed. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at
	 * all.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs, because startCacheSync cancels the previous task before starting a
	 * new one.
	 */
	private Radio169582.CacheSyncTask cacheTask;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * either when the service connects or in refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private TrackInfoLoader cacheLoadTask;
	/**
	 * When set, track 0 is played once both the service and the playlist are available, and the
	 * flag is then cleared.
	 */
	private boolean pendingAutoPlay;
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	int colorSchemeIndex = -1;
	/**
	 * One Toast is reused so a new shuffle or repeat message replaces the text of the one on
	 * screen.
	 */
	private Toast toast = null;

	/**
	 * Task retrieving the track info shown in the track info dialog; cancelled
	 * explicitly if the user cancels the progress dialog.
	 */
	TrackInfoTask trackInfoTask;

	// These save the metadata returned by the track info lookup so that
	// if Android destroys and recreates the activity, the dialog will
	// redisplay immediately.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the track info scroll view. It is saved on recreation and applied after the
	 * text is refilled, and prepareTrackInfoDialog resets it to 0 for a newly shown dialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be open. updateTrackInfoText does nothing while it is false,
	 * which is why showTrackInfo sets it before showDialog.
	 */
	boolean showingTrackInfo;
	/**
	 * A stream URL whose info lookup is skipped; onPrepareDialog shows empty info for it at once.
	 * It is marked volatile so that a value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	// The item whose metadata is being retrieved
	AudioItem trackInfoItem;

	/**
	 * On connect, the activity takes the service from the binder. If the service already holds a
	 * non-empty list equal to ours, the activity adopts it; otherwise it hands ours over. Any
	 * requested auto-play runs after that.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			isRadioLayout();
			updateNowPlaying();
			// Restores the blinking time if the service is paused on this screen's list.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					// Adopting the service's instance makes the activity and the service share one
					// Playlist object, so the current index and playback state stay in step.
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						// autoStartEnabled returns false here, so the service is always told not
						// to auto-start.
						audioService.setAutoStart(autoStartEnabled());
						autoStartEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					// Start background service using the list we just loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(autoStartEnabled());
				}
				autoStartEnabled();
				// An explicit track from the launch intent wins over pendingAutoPlay; the early
				// return skips the track-0 branch after clearing both.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service needs its cache files named and loaded before the first sync; only then
	 * does startCacheSync have a service to read.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio169582_cache.dat");
			startCacheSync();
			autoStartEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLoadTask = null;
			autoStartEnabled();
		}
	};

	/**
	 * Each run flips the time view's visibility. startBlinking and stopBlinking drive it, and
	 * stopBlinking leaves the view visible.
	 */
	private BlinkController blinker =
			new BlinkController(new Runnable() {
				@Override
				public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkOn ? View.VISIBLE :  View.INVISIBLE);
					blinkOn = !blinkOn;
				}
				}
			});

	/**
	 * Progress loop: it reads the service position, updates the seek bar and time text, and
	 * reposts itself after 1000 ms only while the service reports playing. The loop therefore ends
	 * by itself when playback stops. A position of -1 means none is known and shows "0:00".
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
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
						boolean isPlaying = audioService.isPlaying();
						if (isPlaying) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						// Without a seek bar, only the time text is updated, and the repost goes
						// through the time view instead.
						isRadioLayout();
						int pos = audioService.getPosition();
						if (pos != -1) {
							setTimeText(TimeFormatter.format(pos));
						} else {
							setTimeText("0:00");
						}
						boolean isPlaying = audioService.isPlaying();
						if (isPlaying) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				}
			};

	/**
	 * Fixed switches for this screen, each returning a constant. The calls whose result is dropped
	 * have no effect.
	 */
	private static boolean isRadioLayout() {
		return true;
	}

	private static boolean autoStartEnabled() {
		return false;
	}

	private static boolean isPodcastLayout() {
		return false;
	}

	private static boolean showNowPlayingText() {
		return true;
	}

	/**
	 * Loaded and expanded lists are always given repeat OFF through this, whatever REPEAT_MODE
	 * holds in the preferences.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The seek bar is looked up again when needed, because onStop drops the cached reference.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * cancel(true) also interrupts the running task. doInBackground checks isCancelled between
	 * items, so an old sync stops early and its onPostExecute skips the redraw.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isFileStored(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's list, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState pbs = AudioService.PlaybackState.valueOf(state);
				switch (pbs) {
					// Preparing shows the pause button, stops the blink and resets the time to
					// "0:00" before the new position arrives.
					case Preparing:
						if (audioService != null) {
							String text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						// Restore default text if we didn't override it
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isPodcastLayout();
						isRadioLayout();
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the play button and starts blinking the time until Playing
						// or Stopped calls stopBlinking.
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// After any state change the rows are redrawn and the cache sync restarts, so row
				// status icons follow the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra is treated as position 0.
					int newPos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPos);
					// Update time
					String time = TimeFormatter.format(newPos);
					setTimeText(time);
				} else {
					isRadioLayout();
					int newPos = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(newPos);
					setTimeText(time);
				}
			} else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked when the service is stopped and the current status
				// differs from no_track. A null or empty text shows the no_track string.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Restore default text if we didn't override it
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title; a missing message leaves the title
				// unchanged.
				String msg = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			autoStartEnabled();
		}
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
	 * Handles the playlist manager's results. Loaded and expanded lists replace the current one, a
	 * failed load falls back to expanding, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine whether we were already playing before we
				// tampered with the results
				boolean isPlaying = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat is reset to OFF and shuffle comes from the saved preference, so a loaded
				// file does not bring back its own modes.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// getCurrentPlaylist hands over the staged list; null means none was staged, and
				// nothing changes.
				Playlist loaded = Radio169582_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before refreshList runs, so the rows and any auto-play
					// see the adopted current index. The list is then saved back to the file.
					syncPlaylistWithService(playlist);
					refreshList();
					savePlaylistToFile();
					// isPlaying was computed against the old list; it is also true when the
					// service held no list, which hands the new one over.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcastLayout();
					isRadioLayout();
					updateNowPlaying();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					autoStartEnabled();
				}
			} else if ("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved list is not usable. Build a new one.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Determine whether we were already playing before we
				// tampered with the results
				boolean isPlaying = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Same steps as a load, without the save, because expandPlaylist already asks the
				// manager to save after expanding.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio169582_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					autoStartEnabled();
				}
				// The refresh animation stops even when no list was staged.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING has any
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	/**
	 * Reconciles the cache service's per-item flags and states with the files on disk and with
	 * live playback. It runs off the UI thread, and startCacheSync must set the activity field
	 * before execute. It returns true when any item changed, so that the rows are redrawn.
	 * Example: an item flagged as kept while external storage is unmounted fails the file check
	 * and has its flag cleared.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio169582 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Without both a playlist and a bound cache service there is nothing to reconcile, and
			// the result is false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cache = activity.audioCacheService;
				}
				return changed;
			}
			// Storage and network state are read once per run rather than once per item.
			boolean storageMounted = isExternalStorageMounted();
			boolean connectedForMusic = NetworkState.isDownloadAllowed();
			if (activity.audioService != null) {
				// When the service is not on this list, the placeholder from AudioItem.empty() is
				// compared instead of a real current item.
				boolean playingTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = playingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					boolean thisTrack = item.isSameAs(currentItem);
					if (activity.audioCacheService.hasItem(url)) {
						CacheItem cached = activity.audioCacheService.getCacheItem(url);
						if (cached.cached) {
							// Verify that the item has actually been downloaded.
							boolean fileExists = storageMounted && activity.isFileStored(cached.fileName);
							if (!fileExists) {
								// Flagged as kept but no file: clear the flag.
								activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							}
						} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = storageMounted && activity.isFileStored(cached.fileName);
							if (fileExists) {
								// File is there. Set the flag.
								activity.audioCacheService.setItemFlag(url, true);
							} else {
								// No file: reset the state.
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = cached.state;
						// A queued item starts downloading only while downloads are allowed, and
						// only if it is downloadable and not a live stream.
						if (connectedForMusic && state == CacheItem.CacheState.QUEUED) {
							// Connected and this item is waiting for a download
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.downloadFile(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!playingTrack || !thisTrack)) {
							// This item is no longer the one being played
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					// Copy the playing item's status from its playback state.
					if (playingTrack && thisTrack) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}
						changed = true;
					}
				}
			} else {
				// No audio service: only correct the cache flags.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					if (activity.audioCacheService.hasItem(url)) {
						CacheItem cached = activity.audioCacheService.getCacheItem(url);
						if (cached.cached) {
							// Verify that the item has actually been downloaded.
							boolean fileExists = storageMounted && activity.isFileStored(cached.fileName);
							if (!fileExists) {
								// Flagged as kept but no file: clear the flag.
								activity.audioCacheService.setItemFlag(url, false);
								changed = true;
							}
						} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = storageMounted && activity.isFileStored(cached.fileName);
							if (fileExists) {
								// File is there. Set the flag.
								activity.audioCacheService.setItemFlag(url, true);
							} else {
								// No file: reset the state.
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the sync finished uncancelled and reported a change.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. Non-empty artist, album and year are added in brackets,
	 * joined by commas, followed by a space and the uri when the item has one. The result is
	 * passed to the listening_to string. Examples: title "Jazz", album "Live", year "1999" gives
	 * "Jazz (Live, 1999)", and artist "A" alone gives "Jazz (A)". With no title, the uri alone is
	 * used if it is non-empty.
	 */
	private String buildListeningText(AudioItem item) {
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
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The title is non-empty in this branch, so a space always separates it from the
				// uri.
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * statusText is stored even when the view is missing, so the text is still saved and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looked up on demand, because onStop and other paths can run before the view has been cached.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * @param type 1 = ringtone, 2 = notification sound, 4 = alarm sound
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				// Code 3, which the menu uses for alarm sound, is not accepted; the callers in
				// this class map 3 to 4 first.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and the device has telephony when a ringtone (1) is asked
	 * for. Each failing check shows a long toast and returns. Otherwise SetRingtoneService is
	 * started with the item, the playlist folder and the type.
	 */
	private void setTrackAsRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony; notification and alarm sounds are allowed on any
		// device.
		if (!isPhoneDevice() && (type == 1)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Request that user allow app to write system settings, so the ringtone
	 * can be set.
	 *
	 * @param type     1 = ringtone, 2 = notification sound, 3 = alarm sound
	 * @param position index of track in playlist
	 */
	private void requestWriteSettingsAndSet(final int type, final int position) {
		// The pending fields carry the request across the system settings screen, which returns
		// with request code 50 to onActivityResult. Negative and cancel clear them.
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showConfirmDialog attaches this listener to both buttons, so which tells OK from
				// Cancel.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
						Radio169582.this.startActivityForResult(intent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(msg, ok, cancel);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// 50: returned from the write settings screen
		if (requestCode == 50) {
			// Settings now writable continues with the storage permission step; otherwise the
			// pending request is dropped.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener ok,
																 DialogInterface.OnCancelListener cancel) {
		// The ok listener serves both buttons, and the cancel listener runs when the dialog is
		// dismissed by back or an outside touch.
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
																				 String[] permissions, int[] grantResults) {
		// The request codes are the menu type codes from requestStoragePermissionAndSet, and code
		// 3 maps to type 4 (alarm). Example: an alarm request that is denied gets grantResults[0]
		// DENIED, sets nothing, and only clears the pending fields.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
								&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending fields are cleared whatever the outcome, including for codes passed to super.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio169582_activity_title);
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
	public void onItemClick(int position) {
		// Negative positions are ignored, so an adapter callback without a valid row plays
		// nothing.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio169582");
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6: track info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (allowRingtone && isPhoneDevice()) {
			menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
		}
		if (allowNotificationSound) {
			menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, position, 0,
							R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist position; -1 carries no position and goes to super.
		int position = menuItem.getItemId();
		// Ensure that itemId is valid.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent shareIntent;
		switch (menuItem.getGroupId()) {
			// Stores the item and shows progress dialog 3; its onPrepareDialog starts the lookup
			// for trackInfoItem.
			case 6: // track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				// Each sound type first needs permission to write system settings, then storage
				// permission, and only then setTrackAsRingtone.
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, position);
					} else {
						requestWriteSettingsAndSet(1, position);
					}
				}
				break;
			case 2: // notification sound
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, position);
					} else {
						requestWriteSettingsAndSet(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, position);
					} else {
						requestWriteSettingsAndSet(3, position);
					}
				}
				break;
			case 4: // share
				if (allowShare) {
					shareIntent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(position);
						if (item != null) {
							String text = buildListeningText(item);
							if (text.length() == 0) {
								// If all else fails, use fallback
								text = getString(R.string.listening_to, AppInfo.getAppName(this, colorSchemeIndex));
							}
							shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Builds a PendingIntent that starts AudioService's PLAY action for this position,
			// with the playlist id, manager prefix, title and a pending load intent for the saved
			// playlist file. The cache service fires it once the download completes, or the same
			// intent goes out through a DOWNLOAD start when the service is not bound. Separate
			// RequestCodes.next() values keep the two PendingIntents from being merged into one.
			case 11: { // download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int id = RequestCodes.next();
						Playlist updateList = playlist;
						String itemTitle = item.title;
						Intent playerIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null,
										this, AudioService.class);
						// Pass the index so we don't mess up the list order
						playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
						playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
						if (updateList != null) {
							playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
											updateList.id);
						}
						playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
										Radio169582_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", itemTitle);
						}
						Intent fromPlaylistIntent = Radio169582_PlaylistManager.createLoadIntent(this,
										"Radio169582_playlist.json");
						playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), fromPlaylistIntent, 0));
						PendingIntent playOnDownload = PendingIntent.getService(this, id, playerIntent, 0);
						if (playOnDownload != null) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item.uri, false, true, playOnDownload);
							} else {
								Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
								// Play automatically once the file is downloaded.
								intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playOnDownload);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio169582");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Downloads without playing: the bound service is called directly, or else a DOWNLOAD
			// intent with AUTOPLAY false starts it.
			case 12: // download
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14: // play
			case 15: // stream
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio169582");
				break;
			// Pause and stop act only when this list is the service's and the position is its
			// current track; auto-start is turned off first.
			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current track, playback is stopped before its resume position is set to 0.
			// Other tracks only need the cache service. Rows are redrawn only if something was
			// reset.
			case 18: { // clear resume position
				boolean needToUpdate = false;
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						needToUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						needToUpdate = true;
					}
					if (needToUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or through a DELETE intent that
			// starts the service.
			case 19: // delete download
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCacheFile(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every group handled above reports the selection as consumed, even when a guard skipped
		// the action.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory;
		Dialog dialog;
		switch (id) {
			case 3: // track info progress
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog discards the dialog instead of hiding it, so the next
						// showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2: // track info
				factory = LayoutInflater.from(this);
				// Kept in a field so updateTrackInfoText and onSaveInstanceState can reach its
				// child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
								setTitle(R.string.track_info_dialog_title).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								}).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).
								create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills the title, or track_has_no_title when it is empty. For artist, album, year, shoutcast
	 * and description, the heading, divider and text are shown only for a non-empty value,
	 * otherwise all three are GONE. setTrackInfo sets artist, album and year to empty strings, so
	 * after a lookup those three sections are hidden.
	 */
	void updateTrackInfoText() {
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}
		TextView textView;
		View label;
		View line;

		textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
					: getString(R.string.track_has_no_title));
		}

		label = trackInfoView.findViewById(R.id.artist_heading);
		line = trackInfoView.findViewById(R.id.artist_line);
		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (label != null) {
				label.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (label != null) {
				label.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		label = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (label != null) {
				label.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (label != null) {
				label.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		label = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (label != null) {
				label.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (label != null) {
				label.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		label = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (label != null) {
				label.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (label != null) {
				label.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		label = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (label != null) {
				label.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted rather than called directly, so the saved offset is applied on a
					// later pass of the UI thread, after setText.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (label != null) {
				label.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			updateTrackInfoText();
		} else if (id == 3) {
			final AudioItem a = trackInfoItem;
			// Without an item there is nothing to look up; an error runnable is posted and the
			// event logged.
			if (a == null) {
				if (handler != null) {
					handler.post(new Radio169582_TrackInfoError(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				return;
			}
			if (a.type.isLiveStream()) {
				if (isNotLastBadHtml(a.uri)) {
					trackInfoItem = a;
					StreamInfoTask task = new StreamInfoTask(new Radio169582_StreamInfoListener(this, a));
					trackInfoTask = task;
					task.execute(a.uri);
				} else {
					showTrackInfo(a, TrackInfo.empty());
				}
			} else {
				trackInfoItem = a;
				Radio169582_MetadataCallback callback = new Radio169582_MetadataCallback(this, a);
				if (a.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						// Local tracks are assets, relative to the playlist folder.
						String trackPath = a.uri;
						String folderPath = playlist != null ? playlist.folder : null;
						String assetPath;
						// Example: folder "radio" and uri "a.mp3" give the asset path
						// "radio/a.mp3"; a null or empty folder leaves "a.mp3".
						if (folderPath != null && !"".equals(folderPath)) {
							assetPath = folderPath + "/" + trackPath;
						} else {
							assetPath = trackPath;
						}
						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						task.execute(afd);
					} catch (IOException exception) {
						exception.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio169582_TrackInfoFallback(this, a));
						}
					}
				} else {
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(a.uri);
				}
			}
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null url passes.
	 */
	private boolean isNotLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state at once. On the UI thread, it then removes the progress dialog,
	 * stores the text, resets the scroll, sets the flag and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem a, final TrackInfo info) {
		clearTrackInfo();

		// If handler is null, activity has been finished!
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				setTrackInfo(a, info);
				prepareTrackInfoDialog();
				showingTrackInfo = true;  // Set the flag BEFORE we make dialog
				showDialog(2);
				Analytics.logEvent("Radio", "Show Track Info",
								(isNotLastBadHtml(a.uri)) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	/**
	 * Ends the running lookup.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void prepareTrackInfoDialog() {
		// A newly shown dialog starts scrolled to the top.
		trackInfoScrollY = 0;
	}

	/**
	 * With real info, meaning not null and not the TrackInfo.empty() instance, the stream's song
	 * title follows the item title after a blank line, and the shoutcast section lists status,
	 * current and unique listeners, peak, max and bitrate on separate lines. A status of 0 shows
	 * offline. An empty song title keeps the item title alone. Otherwise only the item title and
	 * description are kept.
	 */
	private void setTrackInfo(AudioItem a, TrackInfo info) {
		String shoutcast;
		if (info != null && info != TrackInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? a.title + newline + newline + info.getSongTitle() : a.title;
			shoutcast = getString(info.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)
					+ newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = a.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = a.description;
	}

	/**
	 * Hands newPlaylist to the service while keeping the track the service was on. At both call
	 * sites the playlist field already refers to newPlaylist. When the service list does not match
	 * it but is the same list, the current index is carried over: the service index if it still
	 * points to the service's current item, else a search of newPlaylist by item and then by uri.
	 * Example: the old index 3 no longer holds item X, X is found at 5, and 5 becomes current.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						// A service list that is neither matching nor the same list is another
						// screen's, so it is left in place and nothing is handed over.
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A failed search gives -1, which is not a valid index, so newPlaylist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The list takes the service's playback state, which saveListPosition later
				// stores.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareOption) {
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
				startRefreshAnimation();
			}
		} else {
			// Must null it out so it's not used!
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio169582");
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
				// Prefers the service's now-playing text and current uri. Without a service track,
				// it uses this list's current item. With neither, it falls back to the app name in
				// the listening_to string.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, colorSchemeIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View root = trackInfoView.findViewById(R.id.scrollview);
			if (root != null) {
				trackInfoScrollY = root.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Saved so a refresh that was running starts animating again once the new menu exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * @param type     1 = ringtone, 2 = notification sound, 3 = alarm sound;
	 *                 also used as the permission request code
	 * @param position index of track in playlist
	 */
	private void requestStoragePermissionAndSet(final int type, final int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio169582.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(msg, ok, cancel);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								type);
			}
		} else {
			// Permission already granted.
			switch (type) {
				case 1:
					setTrackAsRingtone(position, 1);
					break;
				case 2:
					setTrackAsRingtone(position, 2);
					break;
				case 3:
					setTrackAsRingtone(position, 4);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void updatePlayButtons(boolean showPause) {
		// Pause is shown only when asked for and when the service is on this list; in every other
		// case play is shown. Example: the service playing another screen's list gives showPause
		// false, so play stays visible.
		showPause = showPause && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int dark) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(dark);
	}

	/**
	 * With -1, primaryColor becomes the toolbar theme's text color when that attribute resolves;
	 * otherwise it keeps its previous value. Any other value is used as given. The play, pause and
	 * stop icons and the title and time texts are then tinted with it.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView duration = (TextView) findViewById(R.id.time_current);
		if (duration != null) {
			duration.setTextColor(primaryColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio169582_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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

		if (colorSchemeIndex == -1) {
			colorSchemeIndex = AppInfo.getAppNameResId(this);
		}

		// True when the restored state had the dialog showing or a lookup in progress; that choice
		// affects the maximum age passed to loadPlaylist.
		boolean pendingLiveActivityTracking;
		if (state != null) {
			pendingLiveActivityTracking = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = pendingLiveActivityTracking;
			lastBadHtml = state.getString("LastBad7Html");
			trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				pendingLiveActivityTracking = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			pendingLiveActivityTracking = false;
		}
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// The auto-play extra is honoured only on a fresh launch, so recreating the activity
			// does not start the track again.
			autoPlayTrack = state == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// While the manager is not already loading, an expandable list is loaded through it, and
		// any other list is built directly from the resource arrays and shown. While a load is in
		// progress, the result arrives later as a broadcast, after onStart has registered the
		// receiver.
		if (!Radio169582_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio169582_track_types,
							R.array.Radio169582_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Only accept a cached list up to a day old, unless restoring track info.
				long delay = 0;
				if (!showingTrackInfo && !pendingLiveActivityTracking) {
					delay = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(delay);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio169582/radio_playlist_12";
				builder = builder.fromResources(this, R.array.Radio169582_track_files,
								R.array.Radio169582_track_titles,
								R.array.Radio169582_track_descriptions,
								R.array.Radio169582_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Recomputed only on a fresh start; a recreated activity has already restored these
			// values.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio169582_track_types,
								R.array.Radio169582_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio169582_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 selects the theme's text color for the controls until the toolbar swatch arrives.
		applyThemeColor(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio169582_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		isRetaining = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent initIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null,
							this, AudioService.class);
			// The START action with player type 3 is the bind intent; with BIND_AUTO_CREATE the
			// service is created if it is not running.
			initIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
			bindService(initIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
							"com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
								audioIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
							"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
			audioIntentFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
								audioIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
							"com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
								playlistIntentFilter);
			}
		}

		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only when it came from the manager and the manager is not already
		// saving.
		if (playlistExpandable && !Radio169582_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbindService is called only while bound, and bindRequested is reset with it so the next
		// onStart binds again.
		if (serviceBound) {
			unbindService(playlistConnection);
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
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		// updateNowPlaying rewrites the title only while trackTitleView is null, so dropping it
		// here makes the next update show fresh now-playing text.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved shuffle preference wins. Without one, the mode comes from the list, then from the
	 * service, then SEQUENTIAL. Enum.valueOf throws if the stored name matches no mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.action.SAVE", null, this, Radio169582_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169582_playlist.json");
		// The list is handed over through setCurrentPlaylist, not the intent; the service picks it
		// up when it handles SAVE.
		Radio169582_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without a menu item, the request is remembered in refreshInProgress, and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			// Start once the menu item exists
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index. commit writes synchronously before returning.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Scrolls to the saved row, or to row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Creates the adapter on first use and swaps the playlist in afterwards, then restores the
	 * scroll position. With a service bound, it runs any requested auto-play, but only if the
	 * service is stopped or paused on a different list. Example: the service is paused on this
	 * list, so nothing plays, yet autoPlayTrack is still cleared to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio169582));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Marks the position current, then takes the item from the adapter; a null item or an unbound
	 * service stops here. recyclerView must already be set. The PLAY intent also serves as the
	 * bind intent when no connection exists; otherwise the display is updated at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateNowPlaying fetch the new track's text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
				// Pass the index so we don't mess up the list order
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio169582");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
				playlist.next(reason);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Switch to the mode following the current one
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
		}
	}

	/**
	 * Sets the mode on this list and on the service's list, which can be two different objects,
	 * and saves it under PLAYLIST_MODE for the next time the list is built.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist aplaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (aplaylist != null) {
			aplaylist.shuffleMode = mode;
		}
		// Save in prefs so that next time we prepare the list, we'll apply these settings
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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
	 * Sets the mode on the service and this list and saves it under REPEAT_MODE; an empty or null
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Save in prefs so that next time we prepare the list, we'll apply these settings
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// ignore blank messages!
		if (message == null || message.length() <= 0) {
			return;
		}
		// Created once and reused, so rapid toggles replace the text on screen instead of queueing
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Stages a shell playlist, holding id, owner and modes, through setCurrentPlaylist. The
	 * resource array ids and the file name go in the intent, and the manager is asked to save
	 * after expanding. The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, either
	 * of which stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio169582_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio169582/radio_playlist_12";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio169582_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio169582_track_files);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio169582_track_titles);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio169582_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio169582_track_types);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169582_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved file within the given age. PLAYLIST_LOADED delivers the
	 * list, and PLAYLIST_NOT_LOADED makes the receiver expand a new one.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio169582.PlaylistManager.action.LOAD", null, this, Radio169582_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio169582_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Acts only when the service is on this list. A pending progress callback is removed before a
	 * new one is posted, so only one progress loop runs at a time.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String text = audioService.getNowPlayingText();
					setTrackTitle(text);
				}
				int pos = audioService.getPosition();
				String time;
				if (pos != -1) {
					time = TimeFormatter.format(pos);
				} else {
					time = "0:00";
				}
				setTimeText(time);
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				String time = "0:00";
				setTimeText(time);
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}

	/**
	 * True whenever the service holds this list, in any playback state.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite only exists from API 23; earlier versions have no such runtime
	 * check, so writing is assumed allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * @return true if the device has telephony (or it cannot be determined)
	 */
	private boolean isPhoneDevice() {
		// A missing TelephonyManager counts as a phone, so the ringtone option stays available.
		TelephonyManager manager =
						(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
