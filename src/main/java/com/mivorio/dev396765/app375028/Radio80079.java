/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download state. The playlist is either built
 * from static resource arrays or, when expandable, loaded, expanded and saved by
 * Radio80079_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns service broadcasts into button, seek bar,
 * elapsed-time and title updates, and each state change starts a CacheSyncTask that checks cache
 * entries against files on disk. Context menu items can set a track as ringtone, notification or
 * alarm sound after permission prompts, share it, or open a track info dialog filled by a
 * background lookup. Bindings and receivers are set up in onStart and released in onStop, so the
 * service fields can be null at any moment and are checked before use.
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

import com.mivorio.dev396765.app375028.AudioService.PlaybackState;
import com.mivorio.dev396765.app375028.Playlist.AdvanceReason;
import com.mivorio.dev396765.app375028.Playlist.PlaylistSource;
import com.mivorio.dev396765.app375028.Playlist.RepeatMode;
import com.mivorio.dev396765.app375028.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons, and refreshList
 * passes it to PlaylistAdapter as both the row click listener and the context menu listener.
 */
public class Radio80079 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.getAppNameResId, and it is passed
	 * to AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentIndex = -1;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Request type of a ringtone, notification or alarm save that is waiting on a permission; -1
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index paired with pendingRequestCode; both are set together by saveMediaAs and
	 * requestWriteSettingsPermission and reset to -1 together on cancel, denial or completion.
	 */
	private int pendingRequestArg = -1;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private static boolean firstLaunch = true;
	private Toast toast = null;
	/**
	 * Keeps this start value until applyThemeColor resolves a color; if the toolbar theme
	 * attribute does not resolve and no color is passed in, it is what the controls are tinted
	 * with.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Set when the AudioService connection reports connected and cleared on disconnect or in
	 * onStop after unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued so onStart does not bind a second time before the connection
	 * callback arrives; onStop clears it with serviceBound.
	 */
	private boolean bindRequested = false;
	private boolean cacheServiceBound;

	/**
	 * These feature switches start true and are only read in this class; they gate both adding the
	 * context menu entries and acting on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Flipped on every blink tick so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the constructing thread's Looper, which for an activity is the main thread, so
	 * runnables posted here can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * At most one sync is kept: startCacheSync cancels the previous task before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Captured once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	// The track (if any) to begin playing after done loading the new playlist.
	private int autoPlayTrack = -1;

	/**
	 * The activity's playlist; null until built in onCreate or delivered by the playlist manager,
	 * and it may be swapped for the service's copy in onServiceConnected when both represent the
	 * same list.
	 */
	private Playlist playlist;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private TrackInfoLoader infoLoader;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread and walks every playlist item, checking cache flags against
	 * files on external storage and, when the AudioService is bound, setting play states from what
	 * the service is doing. It returns true when any cache entry was changed so onPostExecute
	 * redraws the list once. It reads the activity's fields directly, so activity must be assigned
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Assigned by startCacheSync before execute; doInBackground dereferences it without a null
		 * check.
		 */
		Radio80079 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean needNotify = false;
			if (playlist != null && activity.audioCacheService != null) {
				// When external storage is not mounted every file check below counts as missing,
				// so permanent flags are cleared and temporary downloads are reset to NONE.
				boolean hasCache = isExternalStorageMounted();
				// Only affects whether QUEUED items are handed to downloadFile; file checks and
				// state updates run regardless.
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// We have the audioService handy, so we might as well use
					// it for cache status info.
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem;
					// Only an equivalent playlist lets the service's current item count; otherwise
					// an empty item is used as the comparison target.
					if (isServicePlaylist) {
						serviceItem = activity.audioService.getCurrentItem();
					} else {
						serviceItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// isCancelled is checked before every item so a newer sync started by
					// startCacheSync stops this one between items instead of finishing the whole
					// list.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						boolean isServiceItem = item.isSameAs(serviceItem);
						// Only items the cache service already knows get their flags and states
						// checked here; the play-state block further down runs for the service's
						// current item whether or not it is in the cache.
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem info = activity.audioCacheService
									.getCacheItem(url);
							// For a permanently cached item a missing file, an empty file name or
							// unmounted storage clears the flag and marks the list for a redraw.
							if (info.cached) {
								// This item is flagged for permanent caching.
								// Make sure it still exists.
								boolean exists = false;
								if (hasCache && activity.audioCacheService != null
										&& info.fileName != null
										&& info.fileName.length() > 0) {
									// Does the file exist?
									File file = new File(
											activity.audioCacheService
													.getFilePath(info.fileName));
									if (file.exists())
										exists = true;
								}
								if (!exists) {
									// The file does not exist.
									activity.audioCacheService.setItemFlag(url, false);
									needNotify = true;
								}
							} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
								// This item has been downloaded temporarily.
								// Make sure the file still exists.
								boolean exists = false;
								if (hasCache && activity.audioCacheService != null
										&& info.fileName != null
										&& info.fileName.length() > 0) {
									// Does the file exist?
									File file = new File(
											activity.audioCacheService
													.getFilePath(info.fileName));
									if (file.exists())
										exists = true;
								}
								// A temporary download whose file still exists is promoted to
								// permanently cached; a missing one is reset to NONE, and in both
								// cases the list is redrawn.
								if (exists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								}
								needNotify = true;
							}
							
							CacheItem.CacheState state = info.state;
							// Queued items are started only when downloads are allowed and the
							// item is downloadable and not a live stream; otherwise they stay
							// queued.
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// The item is downloadable. Go ahead and cache
									// it via the service.
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current item in an equivalent playlist is demoted to
								// STOPPED.
								if (!isServicePlaylist || !isServiceItem) {
									// This item is no longer being played.
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									needNotify = true;
								}
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused; when the service is stopped nothing is written for
						// it here.
						if (isServicePlaylist && isServiceItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.PLAYING);
								}
								needNotify = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.PAUSED);
								needNotify = true;
							}
						}
					}
				} else {
					// The service isn't started. No point in going through all the other stuff.
					int count = activity.playlist.size();
					// Without the AudioService only file existence is reconciled; queued downloads
					// and play states are left as they are.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem info = activity.audioCacheService
									.getCacheItem(url);
							if (info.cached) {
								// This item is flagged for permanent caching.
								// Make sure it still exists.
								boolean exists = false;
								if (hasCache && activity.audioCacheService != null
										&& info.fileName != null
										&& info.fileName.length() > 0) {
									// Does the file exist?
									File file = new File(
											activity.audioCacheService
													.getFilePath(info.fileName));
									if (file.exists())
										exists = true;
								}
								if (!exists) {
									// The file does not exist.
									activity.audioCacheService.setItemFlag(url, false);
									needNotify = true;
								}
							} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
								// This item has been downloaded temporarily.
								// Make sure the file still exists.
								boolean exists = false;
								if (hasCache && activity.audioCacheService != null
										&& info.fileName != null
										&& info.fileName.length() > 0) {
									// Does the file exist?
									File file = new File(
											activity.audioCacheService
													.getFilePath(info.fileName));
									if (file.exists())
										exists = true;
								}
								if (exists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								}
								needNotify = true;
							}
						}
					}
				}
			}
			return needNotify;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The whole list is redrawn because any row may have changed; nothing happens when the
			// task was cancelled or found no change.
			if (!isCancelled() && result) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Drops every broadcast unless the service is playing a playlist equivalent to this one, so
	 * events for other playlists never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
				String sstate = intent
						.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
				// other name and for a missing extra.
				PlaybackState state = PlaybackState.valueOf(sstate);
				switch (state) {
				// Preparing shows the pending title, switches to the pause button, stops blinking
				// and resets the seek bar and time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is cleared unless it already shows the no_track text; statusText
					// is whatever was last passed to setTrackTitle.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// A paused track shows the play button and makes the elapsed time blink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				case Playing:
					// updatePlaybackUi also restarts the one-second progress loop while the
					// service is playing.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
				// Update the current track playing UI
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position updates the seek bar and the elapsed text; without a seek bar
				// only the text changes.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra(
							"com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					int currentPosition = intent.getIntExtra(
							"com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped unless the title
				// already shows no_track; an empty or missing text shows no_track.
				if (nowPlayingText != null
						&& nowPlayingText.length() != 0) {
					if (audioService != null
							&& audioService.getState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
				// An error message replaces the title line; a missing message leaves the title as
				// it was.
				if (message != null) {
					setTrackTitle(message);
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
	 * Reacts to the playlist manager: a loaded playlist is adopted, synced with the service,
	 * redrawn and saved; a failed load starts an expansion from the resource arrays; an expanded
	 * playlist is adopted and the refresh spinner stopped; an expansion error also stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist; true when the service is bound and either holds no playlist or an
				// equivalent one.
				boolean isPlaying = ((audioService != null) && (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))));
				// Repeat always comes back as OFF on load, while shuffle is taken from
				// getPlaylistMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio80079_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList so the adapter already sees the current index
					// carried over from the service.
					syncPlaylistPosition(playlist);
					refreshList();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// updatePlaybackUi does not start blinking, so a paused service track gets the
					// blink started here.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A saved playlist that could not be loaded is rebuilt by expanding the resource
				// arrays through the manager.
				startPlaylistExpand();
			} else if ("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for a loaded playlist, except nothing is saved here:
				// startPlaylistExpand asks the manager to save after expanding.
				boolean isPlaying = ((audioService != null) && (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio80079_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistPosition(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner even when the manager had no playlist to hand over.
				stopRefreshing();
			} else if ("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					// Only an expansion error changes the screen; the status extra must name a
					// PlaylistStatus constant or valueOf throws.
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Last text passed to setTrackTitle; saved in onSaveInstanceState and shown again in onCreate
	 * after recreation.
	 */
	private String statusText;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions are ignored so no play request is sent for them.
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio80079");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id chooses the action and the item id carries the playlist position, which
		// onContextItemSelected reads back through getGroupId and getItemId.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is only offered where hasTelephony reports a phone type.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio80079_activity_title);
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
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Records the pending type and position, then asks for confirmation; OK opens the system
	 * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and Cancel or dismissing
	 * the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestCode = type;
		pendingRequestArg = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.mivorio.dev396765.app375028"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(message, dialogListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The outcome is decided by calling canWriteSettings, not by resultCode; when it is
		// granted and both pending values are set, the stored save is resumed.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					saveMediaAs(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or index 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);  // First, set the player's current playlist
				audioService.playerType = 3;  // Second, set the playlist type for the current playlist
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE",
						3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio80079");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it moves to the previous track itself;
			// otherwise only the local current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Same split as Previous: the service advances when it plays this playlist, otherwise
			// the local index advances as a manual step.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes; any mode other than SEQUENTIAL turns into SEQUENTIAL.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
			// starts from OFF, so the first tap sets ONE_TRACK.
			RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches on the group id with the item id as the playlist position; an item id of -1 or an
	 * unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		int menuId = item.getItemId();
		int groupId = item.getGroupId();
		if (menuId != -1) {
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a system sound needs WRITE_SETTINGS from API 23; without it the user
					// is asked first and the save resumes from onActivityResult.
					if (canWriteSettings()) {
						saveMediaAs(RINGTONE_REQUEST, menuId);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST, menuId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveMediaAs(NOTIFICATION_SOUND_REQUEST, menuId);
					} else {
						requestWriteSettingsPermission(
								NOTIFICATION_SOUND_REQUEST, menuId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveMediaAs(ALARM_SOUND_REQUEST, menuId);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND_REQUEST,
								menuId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sharingIntent = null;
					String shareBody = null;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(menuId);
						if (audioItem != null) {
							// describeTrack builds the shared text from title, album, artist, year
							// and URL, and the app name is used when that comes back empty.
							shareBody = describeTrack(audioItem);
							if (shareBody.length() == 0) {
								shareBody = getString(
										R.string.listening_to,
										AppInfo.getAppName(this, this.accentIndex));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null) {
						// pendingItem must be set before showDialog because onPrepareDialog reads
						// it to start the lookup for the wait dialog.
						pendingItem = audioItem;
						showDialog(DLG_WAIT);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// This request code belongs to the play PendingIntent; the nested
						// playlist-load PendingIntent takes its own from RequestCodes.next.
						int id = RequestCodes.next();
						// The download service starts playback through this
						// PendingIntent once the item is available.
						Playlist selectedPlaylist = playlist;
						// The play request carries track index, player type, playlist id, the
						// manager's preferences prefix and the title when present, plus a nested
						// PendingIntent that reloads the saved playlist file.
						Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", menuId);
						intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE",
								3);
						if (selectedPlaylist != null) {
							intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
									selectedPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
								Radio80079_PlaylistManager
										.getPreferencesPrefix());
						if (audioItem.title != null && !audioItem.title.isEmpty()) {
							intent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE",
									audioItem.title);
						}
						Intent playlistManagerIntent = Radio80079_PlaylistManager
								.createLoadIntent(this, "Radio80079_playlist.json");
						PendingIntent playlistIntent = PendingIntent
								.getService(this, RequestCodes.next(),
										playlistManagerIntent, 0);
						intent.putExtra(
								"com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
								playlistIntent);
						PendingIntent serviceIntent = PendingIntent
								.getService(this, id, intent, 0);
						if (serviceIntent != null) {
							// A bound cache service takes the request directly; otherwise the same
							// download is sent as a DOWNLOAD intent with AUTOPLAY set and the play
							// PendingIntent attached.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(
										audioItem.uri, false,
										true, serviceIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra(
										"com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
										"com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
										serviceIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio80079");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Cache Only Now
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent intent;
						// Unbound, the cache service is started with a DOWNLOAD intent and
						// AUTOPLAY false so the file is only stored; bound, downloadFile is
						// called.
						if (audioCacheService == null) {
							intent = new Intent(
									"com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY",
									false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Stop Caching
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Both groups play the selected position the same way a row tap does.
				playTrack(menuId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio80079");
				break;
			case 16:
				// Pause
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Reset Progress
				if ((audioService != null) && (playlist != null)) {
					boolean needUpdate = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(menuId),
									0);
						}
						needUpdate = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getUri(menuId),
									0);
							needUpdate = true;
						}
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = trackList
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete Data
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuId);
					if (audioItem != null) {
						// Unbound, the cache service is started with a DELETE intent for the
						// item's URI; bound, deleteCacheFile is called.
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs in order: inflate the control bar, wire the buttons and list, restore saved state,
		// read the launch intent, get the playlist either from the manager or from resources, then
		// set the volume stream, ads, rotation and theme colors.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio80079_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout rather than taking the
			// stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is told its size does not depend on adapter contents.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (accentIndex == -1)
			accentIndex = AppInfo.getAppNameResId(this);

		// Restore state
		boolean needInfo = false;
		if (savedInstanceState != null) {
			// needInfo is true when the info dialog was showing or a lookup was pending; it drops
			// the load age limit to zero below.
			needInfo = showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				needInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Read the intent
		Intent intent = getIntent();
		// The launch extras are read only on a fresh start, so recreating the activity does not
		// queue the auto-play track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Nothing auto-plays track 0 from this path; only autoPlayTrack from the intent can start
		// playback.
		autoPlayFirst = false;
		// While the manager is still loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist to PlaylistManagerReceiver.
		if (!Radio80079_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio80079_track_types, R.array.Radio80079_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Try loading the playlist from disk.
				long maxAge = (showingTrackInfo || needInfo) ? 0
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				// Build the playlist from the static resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// Same id string that startPlaylistExpand gives its expander.
				expander.id = "Radio80079/radio_playlist_37";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Radio80079_track_files,
						R.array.Radio80079_track_titles,
						R.array.Radio80079_track_descriptions,
						R.array.Radio80079_track_types);
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio80079_track_types,
								R.array.Radio80079_track_files);
				// Only a fresh start recomputes these; after recreation the restored values stand.
				needRefresh = playlistExpandable;
			}
			// An expansion in progress shows the refresh spinner, or marks it pending when the
			// menu is not built yet.
			if (Radio80079_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 makes applyThemeColor resolve the color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * URI of the last live stream whose lookup failed with code -1 or -3; isNewHtml compares
	 * against it. Declared volatile, so a write from any thread is visible to later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * Contents of the track info dialog; saved and restored across recreation so an open dialog
	 * comes back with the same text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; set before DLG_WAIT is shown and cleared when the lookup
	 * ends or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * TrackMetadataCallback and TrackInfoFallback call showDialog and removeDialog with the
	 * literals 2 and 3, so these values must stay equal to those.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_WAIT = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case DLG_TRACK_INFO:
			// The inflated view is kept in a field so updateTrackInfoViews and onSaveInstanceState
			// can reach its children later.
			trackInfoView = LayoutInflater.from(Radio80079.this).inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dlg = builder.create();
			break;
		case DLG_WAIT:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the wait dialog cancels the running lookup, forgets the item and removes
			// the dialog; with no task running it does nothing.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DLG_WAIT);
					}
				}
			});
			dlg = pd;
			break;
		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the toolbar with its icon, or removed from the menu when
		// sharing in the menu is off.
		if (shareInMenu) {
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
		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu was built starts here.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				startRefreshing();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	void showTrackInfo(final AudioItem item,
			final TrackInfo info) {
		// Results may come from a background loader, so all dialog and field work is posted to the
		// handler.
		resetTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_WAIT);
					// At least we want to show some info
					String musicInfo = "";

					// Compared by reference against TrackInfo.empty(); an empty result shows only
					// the item's title and description.
					if (info != null && info != TrackInfo.empty()) {
						// Show Title and Description
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// With item title "Station" and song title "Song" the dialog title
							// becomes "Station", two line separators, then "Song".
							trackInfoTitle = item.title + eol + eol
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Show Shoutcast info
						musicInfo = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// Show just Title
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = musicInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					showTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);

					// Logs whether the URI differs from the last failed lookup.
					Analytics.logEvent("Radio",
							"Show Track Info", isNewHtml(item.uri) ? "Valid 7.html"
									: "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Ends the in-flight track info lookup.
	 */
	void resetTrackInfo() {
		// Only forgets the task and item; cancelling the task is done by the wait dialog's cancel
		// listener and onDestroy.
		infoTask = null;
		pendingItem = null;
	}

	void showTrackInfoDialog() {
		// A newly opened info dialog starts scrolled to the top.
		trackInfoScrollY = 0;
	}

	private boolean isNewHtml(String urlString) {
		// False for a null URI and for the URI that last failed, so that stream is not queried
		// again.
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Showing DLG_WAIT starts the lookup: live streams use StreamInfoTask unless their URI
		// last failed, assets use AssetInfoTask on an opened file descriptor, and anything else
		// uses RemoteTrackInfoTask.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DLG_TRACK_INFO:
			updateTrackInfoViews();
			break;
		case DLG_WAIT:
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream that last failed skips the query and shows just its title and
					// description.
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						// Query the stream's metadata (listener counts,
						// bitrate).
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoLoadListener(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						// There is no need to do another query.
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// With folder "radio" and file "a.mp3" the asset path is
							// "radio/a.mp3"; a null or empty folder leaves "a.mp3".
							String path = folder != null
									&& !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException for a missing asset, which leads to the
							// fallback that shows the basic info without metadata.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item a toast is posted and the failure is logged, and no lookup
				// starts.
				if (handler != null) {
					handler.post(new UnableToGetInfoToast(this));
				}
				Analytics.logEvent("Radio",
						"Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void updateTrackInfoViews() {
		// Does nothing unless the dialog is flagged as showing and its view exists; each optional
		// section is shown only when its text is non-empty and hidden otherwise.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty or missing title shows the track_has_no_title text.
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View artistLabel = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistLabel != null) {
					artistLabel.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabel != null) {
					artistLabel.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumLabel = trackInfoView
					.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumLabel != null) {
					albumLabel.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumLabel != null) {
					albumLabel.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearLabel = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearLabel != null) {
					yearLabel.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearLabel != null) {
					yearLabel.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved scroll offset is applied after the description has
						// been laid out.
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
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes here are the save types: a grant applies ringtone type 1 for
		// RINGTONE_REQUEST, 2 for NOTIFICATION_SOUND_REQUEST and 4 for ALARM_SOUND_REQUEST, using
		// the stored position.
		switch (requestCode) {

		case RINGTONE_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyRingtone(pendingRequestArg, 1);
			}
			break;
		}

		case NOTIFICATION_SOUND_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyRingtone(pendingRequestArg, 2);
			}
			break;
		}

		case ALARM_SOUND_REQUEST: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyRingtone(pendingRequestArg, 4);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
		// SAVED reloads with the 24-hour limit, and any other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio80079_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private boolean retainedInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being retained across a configuration change and reset in
		// onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys written here must match the ones read in onCreate; the dialog's scroll offset is
		// captured only while it is showing.
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Takes the service from the binder's reference, refreshes the controls, then reconciles
	 * playlists and runs any queued auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist gets ours; an equivalent one replaces ours
				// so the activity and service share one object; a different playlist is left alone
				// on both sides.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// The audio service is currently not loaded with a playlist,
					// or it is loaded with an empty playlist.
					// Load it with the activity's current playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					// Use the service's copy of our playlist.
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(currentPlaylist);
					}
				}
				// The launch track is played once and cleared so a reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					int track = autoPlayTrack;
					playTrack(track);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cancels any running sync before starting a new one so only the latest pass changes cache
	 * state.
	 */
	private void startCacheSync() {
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * On connect it selects the cache files, requests a load and starts a sync; on disconnect it
	 * only clears flags.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio80079_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			infoLoader = null;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences
				.getPlayerType(this);
		// Binding with a START intent and BIND_AUTO_CREATE creates the service if needed;
		// bindRequested blocks a second bind while the first is pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so repeated starts do not stack registrations.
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
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio80079_PlaylistManager.isSavingOrExpanding(this)) {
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
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress loop ends here; onStart's updatePlaybackUi starts it again.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		// Nulling the title view makes the next updatePlaybackUi re-read the now-playing text.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int color, int actionBarColor) {
		// -1 means no toolbar color; the control bar keeps its background and only the action bar
		// color is passed on.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null)
				controlBar.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(actionBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes are kept in this named preferences file, apart from the
		// activity's own preferences used for scroll position.
		return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
	}

	/**
	 * Gets the playlist mode: the saved one, else the playlist's, else the service's, else
	 * SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode() {
		String saved = getPrefs().getString("PLAYLIST_MODE", null);
		// valueOf throws for a stored name that is not a ShuffleMode constant.
		ShuffleMode mode = saved != null ? ShuffleMode.valueOf(saved) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes the mode into both the local playlist and the service's playlist, then persists it
	 * under PLAYLIST_MODE and shows the message when non-empty.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The service is told through setRepeatMode, the local playlist field is set directly, and the
	 * mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void startRefreshing() {
		// With the refresh item present its action view is expanded; otherwise the request is
		// recorded in startProgressPending for onCreateOptionsMenu.
		boolean complete = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			complete = false;
		}
		startProgressPending = complete;
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Updates seek bar and time once a second and posts itself again only while the service is
	 * playing; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView
								.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private boolean startProgressPending;
	private boolean needRefresh;
	private MenuItem refreshMenuItem;

	/**
	 * The view is looked up lazily because onStop and the control bar inflation can leave the
	 * field unset.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is stored even when the view is missing, so saved state still carries the
		// title.
		this.statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service's playlist is equivalent to ours
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private BlinkController blinkController;
	{
		blinkController = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkState) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkState = !blinkState;
				}
			}
		});
	}

	/**
	 * Moves the local current index first, then looks the item up through the adapter; playback
	 * starts only when both the item and the service exist.
	 */
	private void playTrack(int index) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes updatePlaybackUi refresh the title from the service.
			trackTitleView = null;
			// An unbound activity binds with the play intent; a bound one refreshes the controls
			// now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when the service is playing and its playlist is
		// equivalent to this one.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updatePlaybackUi() {
		// Only touches the controls when the service plays an equivalent playlist; the title is
		// read from the service only when the title view is unset.
		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()
						&& currentTimeView != null) {
					// Removing pending callbacks before posting keeps a single progress loop
					// running.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView
							.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void applyThemeColor(int color) {
		// -1 means resolve the color from the toolbar theme's text color; any other value is used
		// as given.
		if (color == -1) {
			int attrId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (attrId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int attrId = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (attrId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void restoreScrollPosition() {
		// - Set the scroll position and selection
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Reads the position saved by savePlaylistState, defaulting to the top.
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, for an empty list or none fully
			// visible, is stored as 0.
			int visibleIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
					if (playlist != null) {
						// Alongside the scroll position, the playback state name and current index
						// are stored when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.action.SAVE",
				null, this, Radio80079_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80079_playlist.json");
		// The intent carries only the file name, so the playlist itself reaches the manager
		// through its static current playlist.
		Radio80079_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList() {
		if (trackList == null) {
			return;
		}
		// The adapter is created on the first call and given the new playlist afterwards.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio80079));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Carries the service's current track and playback state over to the
	 * given playlist, and hands the playlist to the service.
	 */
	private void syncPlaylistPosition(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Compares against the current field playlist: when it matches the service's, no
				// index is carried over and only the state is copied; otherwise the service
				// playlist must be equivalent to the new one or nothing is handed over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or points at a different item than its
					// current one, the current item is searched in the new playlist by item, then
					// by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index not found stays out, leaving the new playlist's own current index.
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup so it cannot reach this activity after destruction.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// handle item selection
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Shuffle choices leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		// Saves the scroll position and list state before expanding, so restoreScrollPosition can
		// return to it when the new list arrives.
		case R.id.refresh:
			savePlaylistState();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio80079");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share:
			String playingInfo = "";
			String shareBody = null;
			AudioItem audioItem;
			// With a service track the text is listening_to with the now-playing title, followed
			// by a space and the item's URL when it has one; else the local current item is
			// described; if all are empty the app name is used.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					playingInfo = getString(R.string.listening_to,
							trackTitle);
				}
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (playingInfo.length() > 0) {
						playingInfo += " ";
					}
					playingInfo += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				playingInfo = describeTrack(playlist.getCurrentItem());
			}
			if(playingInfo.length() == 0) {
				playingInfo = getString(R.string.listening_to,
						AppInfo.getAppName(this, accentIndex));
			}
			shareBody = playingInfo;
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(sharingIntent);
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean autoPlayFirst;
	private boolean playlistExpandable;

	private void loadPlaylist(long maxAge) {
		// The manager loads the named JSON file and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent radioPlaylistIntent = new Intent(
				"com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.action.LOAD", null, this,
				Radio80079_PlaylistManager.class);
		radioPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80079_playlist.json");
		radioPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(radioPlaylistIntent);
	}

	private void startPlaylistExpand() {
		Intent radioPlaylistIntent = new Intent(
				"com.mivorio.dev396765.app375028.Radio80079.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio80079_PlaylistManager.class);
		// The expander only seeds id, source, modes and owner; the manager fills the tracks from
		// the resource array ids in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio80079/radio_playlist_37";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio80079_PlaylistManager.setCurrentPlaylist(expander.build());
		radioPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio80079_track_files);
		radioPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio80079_track_titles);
		radioPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio80079_track_descriptions);
		radioPlaylistIntent
				.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio80079_track_types);
		radioPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio80079_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED handler does not
		// save.
		radioPlaylistIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(radioPlaylistIntent);
		startRefreshing();
	}

	@Override
	public void onPause() {
		super.onPause();
		savePlaylistState();
		retainedInstance = false;
	}

	private static boolean isExternalStorageMounted() {
		// True only when external storage is mounted read-write.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
	
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
	    // One listener serves both buttons and tells them apart through the which argument.
	    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
	}

	private boolean hasTelephony() {
		TelephonyManager teleMgr = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as telephony present; otherwise any phone type other
		// than NONE does.
		boolean tele = teleMgr == null || teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return tele;
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void saveMediaAs(int type, int index) {
		// Stored first so the permission flow can resume with the same type and position.
		pendingRequestCode = type;
		pendingRequestArg = index;
		// The permission request uses the save type as its request code, which
		// onRequestPermissionsResult switches on.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Radio80079.this,
									new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						Radio80079.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Maps the save type to the ringtone kind SetRingtoneService expects: 1 to 1, 2 to 2,
			// 3 to 4.
			switch (type) {
			case RINGTONE_REQUEST:
				applyRingtone(index, 1);
				break;
			case NOTIFICATION_SOUND_REQUEST:
				applyRingtone(index, 2);
				break;
			case ALARM_SOUND_REQUEST:
				applyRingtone(index, 4);
				break;
			}
			// Clear pending request code
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks SetRingtoneService to set the given track as the ringtone,
	 * notification sound, or alarm sound.
	 * 
	 * @param index
	 * @param type
	 */
	private void applyRingtone(int index, int type) {
		// Checks in order storage, playlist, item, live stream, and telephony for ringtones,
		// showing a toast at the first failure; only then is SetRingtoneService started with item,
		// folder and kind.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused so a new message replaces the one on screen.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private String ringtoneTypeName(int type) {
		int resId = 0;
		// Accepts only kinds 1, 2 and 4; anything else throws IllegalArgumentException.
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Kept apart from the save request codes 1 to 3 so onActivityResult can tell the
	 * write-settings screen apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static final int RINGTONE_REQUEST = 1;

	private static final int NOTIFICATION_SOUND_REQUEST = 2;

	private static final int ALARM_SOUND_REQUEST = 3;

	/**
	 * With title "T", album "A", no artist, year "Y" and a URL it gives "T (A, Y)" then a space
	 * and the URL; a missing title falls back to the URI alone; the result is always wrapped in
	 * listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String info = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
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
					} else {
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				info = title;
			} else {
				String message = item.uri;
				if (message != null && message.length() > 0) {
					info = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, info);
	}

	/**
	 * Bridges StreamInfoTask results back to the activity: a loaded result goes to showTrackInfo,
	 * and errors with code -1 or -3 record the failing string in lastBadHtml.
	 */
	static final class TrackInfoLoadListener implements TrackLoader.LoadListener
	{
	    final Radio80079 radio;
	    final AudioItem item;

	    TrackInfoLoadListener(Radio80079 newradio, AudioItem audioitem)
	    {
	        radio = newradio;
	        item = audioitem;
	    }

	    @Override
	    public final void onLoaded(TrackInfo trackInfo)
	    {
	        radio.showTrackInfo(item, trackInfo);
	    }

	    @Override
	    public final void onError(String html, int responseCode)
	    {
	        if (responseCode == -3 || responseCode == -1)
	            radio.lastBadHtml = html;
	    }
	}

	/**
	 * Fills the info fields from asset or remote metadata, blanking artist, album and year when
	 * none came back, then swaps the wait dialog for the info dialog; showingTrackInfo is set
	 * before showDialog so onPrepareDialog fills the views.
	 */
	static final class TrackMetadataCallback implements MetadataCallback
	{
	    final Radio80079 radio;
	    final AudioItem item;

	    TrackMetadataCallback(Radio80079 newradio, AudioItem audioitem)
	    {
	        radio = newradio;
	        item = audioitem;
	    }

	    @Override
	    public final void onMetadata(TrackMetadata track)
	    {
	        radio.removeDialog(3);
	        radio.resetTrackInfo();
	        radio.trackInfoTitle = item.title;
	        if (track != null)
	        {
	            radio.trackInfoArtist = track.artist;
	            radio.trackInfoAlbum = track.album;
	            radio.trackInfoYear = track.year;
	        } else
	        {
	            radio.trackInfoArtist = "";
	            radio.trackInfoAlbum = "";
	            radio.trackInfoYear = "";
	        }
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.updateTrackInfoViews();
	        radio.showingTrackInfo = true;
	        radio.showTrackInfoDialog();
	        radio.showDialog(2);
	        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	    }
	}

	/**
	 * Posted when the asset cannot be opened; shows the dialog with only the item's title and
	 * description.
	 */
	static final class TrackInfoFallback implements Runnable
	{
	    final Radio80079 radio;
	    final AudioItem item;

	    TrackInfoFallback(Radio80079 newradio, AudioItem audioitem)
	    {
	        radio = newradio;
	        item = audioitem;
	    }

	    @Override
	    public final void run()
	    {
	        radio.removeDialog(3);
	        radio.resetTrackInfo();
	        radio.showTrackInfoDialog();
	        radio.trackInfoTitle = item.title;
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.updateTrackInfoViews();
	        radio.showingTrackInfo = true;
	        radio.showDialog(2);
	        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}
}
