/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks each track's download and cache state. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by the
 * Radio68133_PlaylistManager service, which replies with local broadcasts handled by
 * PlaylistManagerReceiver. Playback state, position and title broadcasts from the audio service
 * reach AudioServiceReceiver, which updates the title, time, buttons and list only while the
 * service holds this activity's playlist. onStart binds both services and registers the receivers,
 * and onStop releases them. Each row's long-press menu can set a track as a ringtone, notification
 * or alarm sound (after a write-settings step and a storage-permission step), share it, or show
 * its track info through dialogs 2 and 3, which are fed by background info tasks.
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
import android.content.pm.PackageManager;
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
 * Takes three listener roles: onClick for the control buttons, onItemClick for taps on a playlist
 * row, and onCreateItemContextMenu for the long-press menu of a row.
 */
public class Radio68133 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" so a recreated activity
	 * shows the same title, and the receiver compares it with the no_track string to decide
	 * whether to blank the title after a stop.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType streamMode = PlayerType.STREAM;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created once and reused by showToast, so each new message replaces the text of the same
	 * toast rather than stacking new toasts.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColor, which onCreate calls with -1, so the controls are tinted
	 * with a theme-derived color before any swatch arrives.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private TrackInfoLoader loadTask;
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound is set by the connection callback; bindPending covers the gap between
	 * bindService and that callback, so that onStart does not issue a second bind. onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These four flags gate both which context-menu entries are added and whether a selected entry
	 * acts.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareItemVisible = true;
	/**
	 * Flipped on each run of the blink runnable and decides whether the time view is shown or
	 * hidden on that run.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the track info dialog. showTrackInfo fills them,
	 * buildTrackInfo puts them into the views, and onSaveInstanceState and onCreate carry them
	 * across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. When it survives in the saved state, onCreate
	 * loads the playlist with a max age of 0.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewBadHtml with a stream's uri. It is declared volatile so that a write made
	 * on one thread is visible to reads on others.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean refreshPending;
	boolean showingTrackInfo;
	/**
	 * -1 means no request is pending. These two fields remember the sound type (1, 2 or 3) and the
	 * row across the detour through the write-settings screen or the permission prompt.
	 */
	private int permRequestCode = -1;
	private int permItemId = -1;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is used once, by whichever
	 * runs first with both a playlist and a service: the connection callback or
	 * refreshPlaylistView. Both reset it to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Bound in onStart, and in playTrack when not yet bound; unbound in onStop.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service; its get() result can be null,
			// which is why the code below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// If this playlist is paused, start blinking the time
			if (audioService != null) {
				// A paused service on this playlist makes the time display blink at once, just as
				// a Paused broadcast would.
				boolean playlistPlaying = isPlaylistPlaying();
				if (playlistPlaying) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// Sync playlist with the one the audioService is playing
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds no tracks it takes this playlist, with auto-start off, so
				// a later play intent starts the right list.
				if ((servicePlaylist == null)
						|| (servicePlaylist.size() == 0)) {
					// Make sure the audio service has the right playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// When the service already plays an equal playlist, the activity adopts the
					// service's instance, so both share one current index and state, and the
					// adapter is re-pointed at it.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// An explicit auto-play index wins over autoPlayPending, which plays track 0.
				// Either request is cleared once it is served, so it fires only once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference, and onDestroy nulls
			// it.
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			cacheBound = true;
			// The current cache file is set and the per-activity cache file is requested first;
			// then a sync pass reconciles every playlist row with that cache.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.requestLoad("Radio68133_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// loadTask is dropped together with the binding.
			loadTask = null;
		}
	};

	int fallbackId = -1;

	/**
	 * Each run toggles the time view between visible and hidden. Callers that stop the blinking
	 * then force the view VISIBLE, because the last toggle may have left it hidden.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the time text, and the seek bar if one was found, from the service's position. It
	 * schedules itself again after 1000 ms only while the service reports playing, so the loop
	 * ends on its own when playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int msecs;

				if (seekBar != null) {
					msecs = audioService.getPosition();
					// A position of -1 shows "0:00"; any other value is formatted by
					// TimeFormatter.
					if (msecs != -1) {
						seekBar.setProgress(msecs);
						setTimeText(TimeFormatter.format(msecs));
					} else {
						seekBar.setProgress(msecs);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					msecs = audioService.getPosition();
					if (msecs != -1)
						setTimeText(TimeFormatter.format(msecs));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Brings the cache status of every playlist item in line with the
	// files on disk and with the state of the audio service.
	final class CacheSyncTask extends
			AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute; startCacheSync does this. The task reads the activity's
		 * playlist and service fields from the background thread.
		 */
		Radio68133 activity;

		/**
		 * Returns true when at least one cache entry's flag or status was changed; onPostExecute
		 * uses that to decide whether to redraw the list.
		 */
		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean changedAnything;
			boolean playlistPlaying;
			AudioItem current = null;

			changedAnything = false;

			if ((activity.playlist == null) || (activity.cacheService == null)) {
				return changedAnything;
			}

			// Read once for the whole pass: storage being mounted decides whether a cached flag
			// can stand, and the network state decides whether queued items may start downloading.
			boolean shouldCache = isStorageMounted();
			boolean shouldQueue = NetworkState.isDownloadAllowed();

			// With the audio service present, the pass also reconciles playing, paused and
			// streaming statuses. Without it, only the cached flags and DOWNLOADED entries are
			// checked.
			if (activity.audioService != null) {
				playlistPlaying = activity.playlist
						.isSameAs(activity.audioService.getPlaylist());
				if (playlistPlaying) {
					current = activity.audioService.getCurrentItem();
				} else {
					// When the service plays some other playlist, a placeholder item stands in as
					// the current item, and the per-track isSameAs test below compares against it.
					current = AudioItem.empty();
				}
				int tracks = activity.playlist.size();
				for (int i = 0; i < tracks; i++) {
					// Checked on every row, so a cancel from onStop or from a newer startCacheSync
					// ends the loop early.
					if (isCancelled())
						break;
					AudioItem track = activity.playlist.getItem(i);
					if (track == null)
						continue;
					String url = track.uri;
					boolean inCurrentTrack = track.isSameAs(current);
					if (activity.cacheService.hasItem(url)) {
						CacheItem item = activity.cacheService.getCacheItem(url);
						// An item flagged cached keeps the flag only while storage is mounted and
						// its file still exists; otherwise the flag is cleared.
						if (item.cached) {
							// The file counts as present only when a non-empty file name resolves
							// to an existing file; a missing file or unmounted storage clears the
							// flag.
							if (shouldCache) {
								boolean ok = (activity.cacheService != null)
										&& (item.fileName != null)
										&& (item.fileName.length() > 0)
										&& (new File(
												activity.cacheService.getFilePath(item.fileName)))
												.exists();
								if (!ok) {
									activity.cacheService.setItemFlag(url, false);
									changedAnything = true;
								}
							} else {
								activity.cacheService.setItemFlag(url, false);
								changedAnything = true;
							}
						} else {
							// An unflagged DOWNLOADED entry is promoted to cached if its file
							// exists, and reset to NONE otherwise. Both outcomes count as a
							// change.
							if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (shouldCache) {
									boolean ok = (activity.cacheService != null)
											&& (item.fileName != null)
											&& (item.fileName.length() > 0)
											&& (new File(
													activity.cacheService.getFilePath(item.fileName)))
													.exists();
									if (ok) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
								} else {
									activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								}
								changedAnything = true;
							}
						}
						CacheItem.CacheState status = item.state;
						// Queued rows start downloading only when the network allows it and the
						// track is downloadable and not a live stream.
						if (shouldQueue && status == CacheItem.CacheState.QUEUED) {
							boolean canDownload = (track.isDownloadable()) && !(track.type.isLiveStream());
							if (canDownload)
								activity.cacheService.downloadFile(track.uri);
						} else if ((status == CacheItem.CacheState.PLAYING)
								|| (status == CacheItem.CacheState.STREAMING)) {
							// A PLAYING or STREAMING status left on a row that is not the
							// service's current track on this playlist is reset to STOPPED.
							if (!playlistPlaying || !inCurrentTrack) {
								activity.cacheService.setItemStatus(url,
										CacheItem.CacheState.STOPPED);
								changedAnything = true;
							}
						}
					}
					// The current track's status follows the service: playing gives STREAMING or
					// PLAYING depending on isStreaming, paused gives PAUSED, and any other state
					// leaves the row untouched.
					if (playlistPlaying && inCurrentTrack) {
						CacheItem.CacheState afterStatus = null;
						if (activity.audioService.isPlaying()) {
							afterStatus = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
						} else if (activity.audioService.isPaused()) {
							afterStatus = CacheItem.CacheState.PAUSED;
						} else {
							// playlist not playing; don't change item status
							continue;
						}
						// Try to sync cache status with playlist status
						activity.cacheService.setItemStatus(url, afterStatus);
						changedAnything = true;
					}
				}

			} else {
				// The same checks as the first branch. Here, each continue skips the change mark,
				// so the change flag is set only when a flag was cleared or a status was written.
				int tracks = activity.playlist.size();
				for (int i = 0; i < tracks; i++) {
					if (isCancelled())
						break;
					AudioItem track = activity.playlist.getItem(i);
					if (track == null)
						continue;
					String url = track.uri;
					if (activity.cacheService.hasItem(url)) {
						CacheItem item = activity.cacheService.getCacheItem(url);
						if (item.cached) {
							if (shouldCache) {
								boolean ok = (activity.cacheService != null)
										&& (item.fileName != null)
										&& (item.fileName.length() > 0)
										&& (new File(
												activity.cacheService.getFilePath(item.fileName)))
												.exists();
								if (ok)
									continue;
							}
							activity.cacheService.setItemFlag(url, false);
						} else {
							if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (shouldCache) {
									boolean ok = (activity.cacheService != null)
											&& (item.fileName != null)
											&& (item.fileName.length() > 0)
											&& (new File(
													activity.cacheService.getFilePath(item.fileName)))
													.exists();
									if (ok) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
								} else {
									activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
						}
						changedAnything = true;
					}
				}
			}
			return changedAnything;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changededAnything) {
			// The list is redrawn only for a run that was not cancelled and changed something,
			// which avoids a full rebind after every sync.
			if (isCancelled())
				return;
			if (!changededAnything)
				return;
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		// Views whose ids are not handled here fall through to the default case and are ignored.
		switch (v.getId()) {
			case R.id.play: {
				if (audioService == null)
					return;
				// The service is given this playlist before the play intent is sent, so the
				// intent's TRACK_INDEX (the playlist's current index, or 0 without a playlist)
				// refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra(
						"com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
						((playlist != null) ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE",
						3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio68133");
				break;
			}
			case R.id.pause: {
				if (audioService == null)
					return;
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
				break;
			}
			case R.id.stop: {
				if (audioService == null)
					return;
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
				break;
			}
			case R.id.prev: {
				// When the service holds this playlist, it moves to the previous track itself.
				// Otherwise only the local cursor moves, and the list is redrawn to show it.
				// isPlaylistPlaying has already checked audioService for null.
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				// Works as a toggle: SEQUENTIAL turns on SHUFFLE, and any other mode turns it back
				// to SEQUENTIAL. The choice is saved in prefs by setPlaylistMode.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				// The mode is read from the playlist, falling back to OFF when there is none.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				// Each tap moves to the next mode in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF
				// and shows a toast naming the new mode.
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
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file if it is no older than
	 * maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent expandIntent = new Intent("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.action.LOAD",
				null, this, Radio68133_PlaylistManager.class);
		expandIntent.putExtra(
				"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
				"Radio68133_playlist.json");
		expandIntent.putExtra(
				"com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(expandIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll row.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio68133));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// A pending auto-play only starts a track when the service is stopped, or paused on a
		// different playlist, so it never interrupts playback that is already running. The request
		// is cleared either way. For example, with the service playing another list, nothing
		// starts and autoPlayIndex still returns to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistsMatch))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistsMatch))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Builds an empty playlist that carries this activity's id, shuffle mode and owner class, and
	 * places it in the manager's shared slot before the EXPAND request is sent. The resource-array
	 * ids tell the manager what to expand, and the result returns as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio68133_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio68133/radio_playlist_21";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio68133_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent
				.putExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio68133_track_files);
		expandIntent
				.putExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio68133_track_titles);
		expandIntent
				.putExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio68133_track_descriptions);
		expandIntent
				.putExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio68133_track_types);
		expandIntent
				.putExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
						"Radio68133_playlist.json");
		expandIntent
				.putExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(expandIntent);
		// The spinner started here is stopped by the receiver on PLAYLIST_EXPANDED or on an
		// ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.action.SAVE",
				null, this, Radio68133_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME",
						"Radio68133_playlist.json");
		// The playlist goes into the shared slot before the SAVE intent is sent, so the request
		// refers to the current list.
		Radio68133_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Holds the PLAYLIST_MODE and REPEAT_MODE choices. This file is kept apart from
	 * getPreferences, which stores this activity's list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity",
				MODE_PRIVATE);
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null)
			return;
		// Saves the first row that is fully on screen. -1 (no row fully visible) is stored as 0,
		// so restoreListPosition always gets a valid row.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			// Back from the system write-settings screen: the remembered request continues only if
			// the permission is now held; otherwise it is dropped.
			if (canWriteSettings()) {
				if ((permRequestCode != -1) && (permItemId != -1))
					checkPermissionThenSet(permRequestCode, permItemId);
			} else {
				permRequestCode = -1;
				permItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The control stub, buttons and list are set up first. Then the saved state is restored, and
	 * then the playlist is either requested from the manager or built from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68133_activity_title);

		// Inflate the radio controls into the ViewStub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id it has in its own layout instead of
			// taking a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Hook up buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the share text uses it to name the app when no track text is
		// available.
		if (fallbackId == -1)
			fallbackId = AppInfo.getAppNameResId(this);

		boolean restoredPendingPlaylistLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// An info fetch that was running when the state was saved forces a fresh playlist load
			// below.
			if (pendingInfoItem != null)
				restoredPendingPlaylistLoad = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The intent extras are read only on a fresh start, so a recreation such as a rotation
		// does not replay auto-play.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading or expanding, an expandable playlist is loaded
		// through it and any other playlist is built at once from the four resource arrays. When
		// the manager is busy, only the refresh flag is worked out and the spinner shown, and the
		// playlist arrives later by broadcast.
		if (!Radio68133_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio68133_track_types,
					R.array.Radio68133_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// A max age of 0 forces a reload when track info was showing or pending; otherwise
				// a saved file up to 86400000 ms (24 hours) old is accepted.
				loadPlaylist((showingTrackInfo || restoredPendingPlaylistLoad) ? 0L
						: 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio68133/radio_playlist_21";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
						R.array.Radio68133_track_files,
						R.array.Radio68133_track_titles,
						R.array.Radio68133_track_descriptions,
						R.array.Radio68133_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getPlaybackMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.ownerClassName = this.getClass().getName();
				playlist = filledExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio68133_track_types,
						R.array.Radio68133_track_files);
				refreshPending = playlistExpandable;
			}
			if (Radio68133_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 selects the theme-derived color; onToolbarSwatchReady repaints later with the
		// swatch's text color.
		applyThemeColor(-1);
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the stored trackInfoScrollY value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. EXPANDED re-runs the expansion, SAVED
		// reloads with a 24-hour limit, and any other status changes nothing.
		if (!playlistExpandable)
			return;

		AdManager.refresh();

		PlaylistStatus status = Radio68133_PlaylistManager
				.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is refilled from the stored fields. Dialog 3 starts the fetch that suits
		// pendingInfoItem, and each fetch ends in showTrackInfo, which replaces dialog 3 with
		// dialog 2.
		super.onPrepareDialog(id, dialog);
		// 2: track info dialog, 3: progress dialog while getting track info
		if (id == 2) {
			buildTrackInfo();
		} else if (id == 3) {
			AudioItem item = pendingInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Radio68133_TrackInfoError(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				return;
			}
			// A live stream's info is fetched only when its uri differs from lastBadHtml;
			// otherwise dialog 2 opens with empty info at once.
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					pendingInfoItem = item;
					StreamInfoTask task = new StreamInfoTask(new Radio68133_StreamInfoListener(this, item));
					infoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, TrackInfo.empty());
				}
				return;
			}
			pendingInfoItem = item;
			Radio68133_MetadataCallback listener = new Radio68133_MetadataCallback(this, item);
			// Asset tracks are opened inside the playlist's folder when one is set: folder "audio"
			// with uri "a.mp3" opens "audio/a.mp3".
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				infoTask = task;
				try {
					String fileName = item.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					if ((folder != null) && !"".equals(folder))
						fileName = folder + "/" + fileName;
					task.execute(getAssets().openFd(fileName));
				} catch (IOException e) {
					e.printStackTrace();
					infoTask = null;
					pendingInfoItem = null;
					if (handler != null) {
						handler.post(new Radio68133_TrackInfoFallback(this, item));
					}
				}
			} else {
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				infoTask = task;
				task.execute(item.uri);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 keeps its inflated view in trackInfoView, so buildTrackInfo and
		// onSaveInstanceState can reach its children.
		switch (id) {
		case 2:
			LayoutInflater i = LayoutInflater.from(this);
			trackInfoView = i.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear showingTrackInfo, so a later recreation
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the fetch and drops dialog 3,
							// so the next showDialog(3) builds a fresh dialog.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								Radio68133.this.removeDialog(3);
							}
						}
					});
			return progressDialog;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll row is saved on every pause, so restoreListPosition after recreation or a
		// playlist reload returns to it.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int accentColor, int textColor) {
		// -1 means no accent color is given, and the controls keep their background; the text
		// color is still applied, where -1 again means the theme default.
		if (accentColor != -1) {
			controlsColor = accentColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsColor);
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68133_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio68133");
	}

	/**
	 * Moves the playlist cursor to the row, reads the item through the adapter, and stops if there
	 * is none. The service then receives the playlist and a play intent for that index.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter
				.getItem(position) : null;
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra(
					"com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
					position);
			startService(playIntent);
			// Player state may not be playing if download
			// resulted in error, etc. Update UI after service
			// sends broadcast message.
			titleView = null;
			// If not yet bound, the service is bound with the same play intent, and the connection
			// callback updates the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Acts only while the service holds this playlist. The title is fetched from the service only
	 * when titleView is null, which playTrack and onStop arrange, and the progress loop is
	 * restarted with any pending copy removed first, so only one loop runs.
	 */
	private void updatePlaybackUi() {
		if (audioService == null)
			return;

		boolean playlistPlaying = isPlaylistPlaying();
		if (playlistPlaying) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				final int duration = audioService.getPosition();
				setTimeText(((duration != -1) ? TimeFormatter
						.format(duration) : "0:00"));

				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}

			} else {
				setTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only when playing is true and the
		// service holds this playlist.
		boolean actuallyPlaying = (playing && isPlaylistPlaying());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(actuallyPlaying ? View.GONE
					: View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(actuallyPlaying ? View.VISIBLE
					: View.GONE);
	}

	/**
	 * Any running pass is cancelled and a new task is created, because an AsyncTask instance can
	 * only be executed once.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * True when the service holds a playlist equal to this one, whether or not audio is currently
	 * playing.
	 */
	private boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && (playlist
				.isSameAs(audioService.getPlaylist())));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is kept always visible in the action bar with a share icon, or removed
		// when sharing is hidden.
		if (shareItemVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. If a spinner was requested before
		// the menu existed, progressPending starts it now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.goto_current_track: {
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio68133");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;
		}
		// Repeat items count as handled only when a playlist exists; otherwise they pass on to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// handled stays false after the mode is set, so the superclass also receives the shuffle
		// items.
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			handled = false;
			break;
		}
		case R.id.share: {
			Intent share = null;
			String nowPlaying = "";
			// Share text comes from the service's title (unless it is empty or the no_track
			// string) plus the current item's url. Without a service track, it comes from the
			// playlist's current row, and failing both it names the app.
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& !(title.equals(getString(R.string.no_track)))) {
					nowPlaying = getString(R.string.listening_to,
							title);
				}
				AudioItem current = audioService.getCurrentItem();
				if ((current != null) && current.hasUrl()) {
					if (nowPlaying.length() > 0)
						nowPlaying = nowPlaying + " ";
					nowPlaying = nowPlaying + current.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to,
						AppInfo.getAppName(this, fallbackId));
			share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(share);
			handled = true;
			break;
		}
		default:
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Writes the mode into the local playlist and the service's playlist and saves it under
	 * PLAYLIST_MODE; the toast appears only for non-empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Written to the service, the local playlist and the REPEAT_MODE pref, so all three agree;
		// a null toastText shows nothing.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * The mode saved under PLAYLIST_MODE, else the playlist's, else the service's, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		String saved = getAudioPrefs().getString("PLAYLIST_MODE", null);
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
		// constant.
		Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved)
				: null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// The toast is created with empty text on first use and then only has its text
			// replaced.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation() {
		boolean deferred = true;
		// If the menu item does not exist yet, progressPending records the request, and
		// onCreateOptionsMenu starts the spinner once the item is created.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			deferred = false;
		}
		progressPending = deferred;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so the saved state still carries the
		// latest title.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setTimeText(String timeText) {
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(timeText);
	}

	// Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound,
	// 4 share, 6 track info
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position, which onContextItemSelected uses to find the
		// row. An invalid index gives an empty menu, and the ringtone entry also needs telephony.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		Intent serviceIntent = null;
		// The item id is the row position set in onCreateItemContextMenu; -1 means no row, and the
		// item passes to the superclass.
		int playIndex = aItem.getItemId();

		if (playIndex == -1)
			return super.onContextItemSelected(aItem);

		switch (aItem.getGroupId()) {
		// Sound entries first need WRITE_SETTINGS. When it is missing, requestWriteSettingsThenSet
		// remembers the row and resumes through onActivityResult. When it is present,
		// checkPermissionThenSet goes on to the storage permission.
		case 1: {
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					checkPermissionThenSet(1, playIndex);
				} else {
					requestWriteSettingsThenSet(1,
							playIndex);
				}
			}
			break;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					checkPermissionThenSet(2,
							playIndex);
				} else {
					requestWriteSettingsThenSet(
							2, playIndex);
				}
			}
			break;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					checkPermissionThenSet(3,
							playIndex);
				} else {
					requestWriteSettingsThenSet(3,
							playIndex);
				}
			}
			break;
		}
		// Builds a plain-text share of the row's title, metadata and url; failures only show a
		// toast, and no share intent starts.
		case 4: {
			if (shareAllowed) {
				Intent share = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(playIndex);
					if (item != null) {
						String nowPlaying = buildNowPlayingText(item);
						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to,
									AppInfo.getAppName(this, fallbackId));
						share = new Intent(
								android.content.Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(android.content.Intent.EXTRA_TEXT,
								nowPlaying);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
			}
			break;
		}
		// Storing the item before showDialog(3) is required, because onPrepareDialog reads
		// pendingInfoItem to choose the fetch.
		case 6: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(playIndex);
				if (item != null) {
					pendingInfoItem = item;
					showDialog(3);
				}
			}
			break;
		}
		// Pause (16) and stop (17) are sent only when the row is the service's current track on
		// this same playlist; for any other row nothing happens.
		case 16: {
			boolean isCurrent = false;
			if ((audioService != null) && (playlist != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isCurrent = playlist.isSameAs(servicePlaylist);
				if (isCurrent)
					isCurrent = playlist.isCurrentIndex(playIndex);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					serviceIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
				}
			}
			if (isCurrent)
				startService(serviceIntent);
			break;
		}
		case 17: {
			boolean isCurrent = false;
			if ((audioService != null) && (playlist != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isCurrent = playlist.isSameAs(servicePlaylist);
				if (isCurrent)
					isCurrent = playlist.isCurrentIndex(playIndex);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					serviceIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
				}
			}
			if (isCurrent)
				startService(serviceIntent);
			break;
		}
		// Resets the row's saved progress to 0 and, when the row is currently playing, stops
		// playback first. The list is redrawn whenever a reset took place.
		case 18: {
			boolean isCurrent = false;
			if ((audioService != null) && (playlist != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				isCurrent = playlist.isSameAs(servicePlaylist);
				if (isCurrent)
					isCurrent = playlist.isCurrentIndex(playIndex);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(playIndex), 0);
					}
				} else {
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(playIndex), 0);
						isCurrent = true;
					}
				}
				if (isCurrent) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Both groups simply play the row, exactly as a tap does.
		case 14:
		case 15: {
			playTrack(playIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio68133");
			break;
		}
		// Downloads the track and then plays it. A pending play intent, carrying the index,
		// playlist id, manager prefix, title and a pending playlist-load intent, is handed either
		// to the bound cache service or to a DOWNLOAD start intent. Live streams and
		// non-downloadable items are skipped.
		case 11: {
			PendingIntent pendingPlay = null;
			if (playlist != null) {
				AudioItem item = playlist.getItem(playIndex);
				if (item != null) {
					if (item.isDownloadable()) {
						if (!(item.type.isLiveStream())) { // can't cache
														// streams
							int requestCode = RequestCodes.next();
							Playlist playlistToSend = playlist;
							String title = item.title;
							Intent intent = new Intent(
									"com.mivorio.dev396765.app375028.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra(
									"com.mivorio.dev396765.app375028.extra.TRACK_INDEX",
									playIndex);
							intent.putExtra(
									"com.mivorio.dev396765.app375028.extra.PLAYER_TYPE",
									3);
							if (playlistToSend != null) {
								intent.putExtra(
										"com.mivorio.dev396765.app375028.extra.PLAYLIST_ID",
										playlistToSend.id);
							}
							intent.putExtra(
									"com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX",
									Radio68133_PlaylistManager
											.getActionPrefix());
							if ((title != null) && !(title.isEmpty()))
								intent.putExtra(
										"com.mivorio.dev396765.app375028.extra.TITLE",
										title);
							Intent playlistIntent = Radio68133_PlaylistManager
									.buildLoadIntent(this,
											"Radio68133_playlist.json");
							intent.putExtra(
									"com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(
													this,
													RequestCodes
															.next(),
													playlistIntent, 0));

							pendingPlay = PendingIntent.getService(
									this, requestCode, intent, 0);
							if (pendingPlay != null) {
								if (cacheService != null) {
									cacheService.requestDownload(
											item.uri, false, true,
											pendingPlay);
								} else {
									Intent cacheIntent = new Intent(
											"com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent
											.putExtra(
													"com.mivorio.dev396765.app375028.extra.FROM_URI",
													item.uri);
									cacheIntent
											.putExtra(
													"com.mivorio.dev396765.app375028.extra.AUTOPLAY",
													true);
									cacheIntent
											.putExtra(
													"com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT",
													pendingPlay);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio68133");
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
		}
		// Downloads without auto-play, through the bound service when it is available or otherwise
		// with a DOWNLOAD start intent.
		case 12: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(playIndex);
				if (item != null) {
					if (item.isDownloadable()) {
						if (!(item.type.isLiveStream())) { // can't cache
														// streams
							if (cacheService == null) {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev396765.app375028.extra.FROM_URI",
										item.uri);
								downloadIntent.putExtra(
										"com.mivorio.dev396765.app375028.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							} else {
								cacheService.downloadFile(item.uri);
							}
						}
					}
				}
			}
			break;
		}
		// Cancelling requires the bound cache service; without it the selection does nothing.
		case 13: {
			if ((playlist != null) && (cacheService != null)) {
				AudioItem item = playlist.getItem(playIndex);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		// Deletes the cached file, through the bound service or otherwise with a DELETE start
		// intent.
		case 19: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(playIndex);
				if (item != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev396765.app375028.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra(
								"com.mivorio.dev396765.app375028.extra.FROM_URI",
								item.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCacheFile(item.uri);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(aItem);
		}
		return true;
	}

	/**
	 * Returns true when there is no TelephonyManager, or when its phone type is anything but
	 * PHONE_TYPE_NONE; a device that reports PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean phoneIsTablet = (tm == null)
				|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phoneIsTablet;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch, so its callback does not reach a destroyed activity's
		// dialogs.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-reads the player type preference each time the activity starts.
		streamMode = PodcastPreferences.getPlayerType(this);
		// Binding with the START action and player type 3 creates the service if needed. The
		// connection callback then syncs playlists and serves any auto-play.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent playIntent = new Intent(
					"com.mivorio.dev396765.app375028.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE",
					3);
			bindService(playIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null, and onStop nulls the fields,
		// so an onStart never registers a receiver twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Returns at once if the service connection has not arrived yet; onServiceConnected
		// repeats the call.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the playlist only when the manager is not already saving or expanding, so no
		// second save starts on top of a running one.
		if (playlistExpandable) {
			boolean safeToSave = !Radio68133_PlaylistManager
					.isSavingOrExpanding(this);
			if (safeToSave)
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears bindPending too, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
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
		// Both view references are nulled so they are found again. A null titleView also makes
		// updatePlaybackUi reload the title.
		titleView = null;
		// The progress loop ends here; the service connection in onStart starts it again.
		if (timeView != null)
			timeView.removeCallbacks(progressUpdater);
		seekBar = null;
		stopRefreshAnimation();
	}

	// Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
	private void checkPermissionThenSet(int request, int id) {
		// With storage permission held, the sound is set at once and the pending request is
		// cleared. Otherwise the request code equals the sound type, so onRequestPermissionsResult
		// can map the answer back to the same action.
		permRequestCode = request;
		permItemId = id;
		int check = ContextCompat
				.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (check == PackageManager.PERMISSION_GRANTED) {
			switch (request) {
			case 1:
				setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(id, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permRequestCode = -1;
			permItemId = -1;
			return;
		}
		// When Android asks for a rationale, a dialog explains it first. Its OK button requests
		// the permission, and cancel or dismiss clears the pending request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat
										.requestPermissions(Radio68133.this,
												permissions,
												permRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								permRequestCode = -1;
								permItemId = -1;
								break;
							}
							default:
								permRequestCode = -1;
								permItemId = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permRequestCode = -1;
							permItemId = -1;
						}
					});
		} else {
			String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
			ActivityCompat.requestPermissions(this, permissions,
					request);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The row comes from permItemId, which was saved before the prompt; the pending request is
		// cleared afterwards whatever the answer.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(permItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(permItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(permItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		permRequestCode = -1;
		permItemId = -1;
	}

	private void setAsSound(final int id, final int type) {
		// Requires mounted storage, a valid row and a track that is not a live stream. A ringtone
		// also needs telephony, while notification and alarm sounds do not. Each failure shows a
		// toast naming the problem.
		if (isStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(id) ? playlist
						.getItem(id) : null;
				if (item != null) {
					if (item.type.isLiveStream()) { // can't set streams as
												// sounds
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
						// The item, the playlist's folder and the sound type are handed to
						// SetRingtoneService, which does the actual setting.
						Intent ringtoneService = new Intent(
								Radio68133.this,
								SetRingtoneService.class);
						ringtoneService
								.putExtra(
										"com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM",
										item);
						ringtoneService
								.putExtra(
										"com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						ringtoneService
								.putExtra(
										"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE",
										type);
						startService(ringtoneService);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private String getSoundTypeName(int type) {
		int resId;
		// Only the three RingtoneManager types used here map to a name; any other value throws.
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void applyThemeColor(int themeColor) {
		boolean useStandardThemeColor = true;
		// -1 takes the toolbar theme's text color when the theme attribute resolves, and otherwise
		// keeps the previous toolbarColor.
		if (themeColor == -1) {
			useStandardThemeColor = true;
		} else {
			toolbarColor = themeColor;
			useStandardThemeColor = false;
		}

		if (useStandardThemeColor) {
			int themeId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						themeId));
			}
		}

		accentColor = toolbarColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
					toolbarColor);
		}

		// Play, pause and stop icons are tinted with toolbarColor in SRC_IN mode, which keeps each
		// icon's shape, and the title and time text take the same color.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(toolbarColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void requestWriteSettingsThenSet(final int request, final int id) {
		// Remembers the sound type and row. OK opens the system write-settings screen for this app
		// with request code 50, and the flow continues in onActivityResult; cancel or dismiss
		// drops the request.
		permRequestCode = request;
		permItemId = id;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent settingsIntent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri packageUri = Uri.parse("package:com.mivorio.dev396765.app375028");
					settingsIntent.setData(packageUri);

					startActivityForResult(settingsIntent,
							50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					permRequestCode = -1;
					permItemId = -1;
					break;
				}
				default:
					permRequestCode = -1;
					permItemId = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permRequestCode = -1;
				permItemId = -1;
			}
		});
	}

	private void showPermissionDialog(String rationale,
			DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		// One click listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		// From Marshmallow on, the user must grant WRITE_SETTINGS explicitly
		boolean ok = true;
		// Before Android M, WRITE_SETTINGS needs no runtime grant, so this returns true.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				ok = false;
			}
		}
		return ok;
	}

	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				// Non-empty artist, album and year are joined in brackets after the title. Title
				// "Song" with artist "A" and album "B" gives "Song (A, B)", and a url is appended
				// after a space. An item without a title falls back to its uri.
				if (haveArtist || haveAlbum || haveYear) {
					// Add parenthesized metadata to title
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					} else if (haveAlbum) {
						title += album;
						if (haveYear)
							title += ", " + year;
					} else {
						if (haveYear)
							title += year;
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0)
						title = title + " ";
					title = title + item.uri;
				}
				nowPlaying = title;
			} else {
				String path = item.uri;
				if ((path != null) && (path.length() > 0))
					nowPlaying = item.uri;
			}
		}
		// The built text is always wrapped in the listening_to string.
		return getString(R.string.listening_to, nowPlaying);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		// Drops the references to the fetch before posting, so a new fetch starts clean. The work
		// is posted to the handler because callers may be fetch callbacks.
		cancelGetShoutCastTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio68133.this
							.removeDialog(3);
					String trackTitle = null;
					String shoutcastInfo = null;

					// TrackInfo.empty() is compared by identity. Only real info adds the song
					// title and the status, listener and bitrate lines; a nonzero status counts as
					// online.
					if ((info != null) && (info != TrackInfo.empty())) {
						String newline = System.getProperty("line.separator");
						trackTitle = ((info.getSongTitle().length() > 0) ? item.title
								+ newline + newline + info.getSongTitle()
								: item.title);
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Resets the stored scroll offset, so new info opens at the top. showDialog(2)
					// then leads to onPrepareDialog, which calls buildTrackInfo.
					updateMenu();
					showingTrackInfo = true;
					showDialog(2);
					String category = "Radio";
					String action = "Show Track Info";
					String name = null;
					// The analytics label depends on whether the uri differs from lastBadHtml.
					if (isNewBadHtml(item.uri)) {
						name = "Valid 7.html";
					} else {
						name = "Invalid 7.html";
					}
					Analytics.logEvent(category, action, name);
				}
			});
		}
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void buildTrackInfo() {
		// Does nothing unless the dialog is meant to be showing and its view exists. Each
		// section's heading, line and text are shown only when the field is non-empty, and an
		// empty title shows track_has_no_title.
		if (!showingTrackInfo || (trackInfoView == null))
			return;
		TextView titleView = (TextView) trackInfoView
				.findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(((trackInfoTitle == null) || (trackInfoTitle
					.length() <= 0)) ? getString(R.string.track_has_no_title)
					: trackInfoTitle);
		}
		View artistLabelView = trackInfoView
				.findViewById(R.id.artist_heading);
		View artistLineView = trackInfoView.findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) trackInfoView
				.findViewById(R.id.artist_text);
		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
			if (artistLabelView != null)
				artistLabelView.setVisibility(View.VISIBLE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(trackInfoArtist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistLabelView != null)
				artistLabelView.setVisibility(View.GONE);
			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
		View albumLineView = trackInfoView.findViewById(R.id.album_line);
		TextView albumTextView = (TextView) trackInfoView
				.findViewById(R.id.album_text);
		if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
			if (albumLabelView != null)
				albumLabelView.setVisibility(View.VISIBLE);
			if (albumLineView != null)
				albumLineView.setVisibility(View.VISIBLE);
			if (albumTextView != null) {
				albumTextView.setText(trackInfoAlbum);
				albumTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumLabelView != null)
				albumLabelView.setVisibility(View.GONE);
			if (albumLineView != null)
				albumLineView.setVisibility(View.GONE);
			if (albumTextView != null) {
				albumTextView.setVisibility(View.GONE);
			}
		}
		View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
		View yearLineView = trackInfoView.findViewById(R.id.year_line);
		TextView yearTextView = (TextView) trackInfoView
				.findViewById(R.id.year_text);
		if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
			if (yearLabelView != null)
				yearLabelView.setVisibility(View.VISIBLE);
			if (yearLineView != null)
				yearLineView.setVisibility(View.VISIBLE);
			if (yearTextView != null) {
				yearTextView.setText(trackInfoYear);
				yearTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearLabelView != null)
				yearLabelView.setVisibility(View.GONE);
			if (yearLineView != null)
				yearLineView.setVisibility(View.GONE);
			if (yearTextView != null) {
				yearTextView.setVisibility(View.GONE);
			}
		}
		View shoutcastLabelView = trackInfoView
				.findViewById(R.id.shoutcast_heading);
		View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
		TextView shoutcastTextView = (TextView) trackInfoView
				.findViewById(R.id.shoutcast_text);
		if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
			if (shoutcastLabelView != null)
				shoutcastLabelView.setVisibility(View.VISIBLE);
			if (shoutcastLineView != null)
				shoutcastLineView.setVisibility(View.VISIBLE);
			if (shoutcastTextView != null) {
				shoutcastTextView.setText(trackInfoShoutcast);
				shoutcastTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastLabelView != null)
				shoutcastLabelView.setVisibility(View.GONE);
			if (shoutcastLineView != null)
				shoutcastLineView.setVisibility(View.GONE);
			if (shoutcastTextView != null) {
				shoutcastTextView.setVisibility(View.GONE);
			}
		}
		View descrLabelView = trackInfoView
				.findViewById(R.id.description_heading);
		View descrLineView = trackInfoView
				.findViewById(R.id.description_line);
		TextView descrTextView = (TextView) trackInfoView
				.findViewById(R.id.description_text);
		if ((trackInfoDescription != null)
				&& (trackInfoDescription.length() > 0)) {
			if (descrLabelView != null)
				descrLabelView.setVisibility(View.VISIBLE);
			if (descrLineView != null)
				descrLineView.setVisibility(View.VISIBLE);
			if (descrTextView != null) {
				descrTextView.setText(trackInfoDescription);
				descrTextView.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView) trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// The scroll is posted so that it runs after layout, when the description's
					// height is known.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (descrLabelView != null)
				descrLabelView.setVisibility(View.GONE);
			if (descrLineView != null)
				descrLineView.setVisibility(View.GONE);
			if (descrTextView != null) {
				descrTextView.setVisibility(View.GONE);
			}
		}
	}

	void cancelGetShoutCastTrackInfo() {
		// Only drops the references; the task itself is not cancelled here.
		infoTask = null;
		pendingInfoItem = null;
	}

	void updateMenu() {
		trackInfoScrollY = 0;
	}

	private boolean isNewBadHtml(String html) {
		boolean isNew = false;
		// A null argument is never new. A null lastBadHtml makes every non-null uri new.
		isNew = ((html != null) && !(html.equals(lastBadHtml)));
		return isNew;
	}

	// Hands a freshly loaded playlist to the audio service, keeping the
	// current track position if the service is playing the same playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// A null service playlist means the new playlist is handed over at once.
		// Playlist.prepare() runs before the comparisons.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the current one, it must at least equal the
				// new one. The service's current index is kept if it still points at the service's
				// current item; otherwise that item is looked up in the new list by identity, then
				// by uri.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied, so the new instance reports the same
				// state before the service adopts it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before playlist is replaced, so it compares the service's list with
				// the previous one; a service without a playlist counts as a match.
				boolean playlistMatchesServicePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist sharedPlaylist = Radio68133_PlaylistManager
						.getSharedPlaylist();
				if (sharedPlaylist != null) {
					// The loaded list is adopted with repeat OFF and the saved shuffle mode,
					// synced with the service, shown, and saved back.
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playlistMatchesServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service on the reloaded list restarts the blinking time display.
					if ((audioService != null) && isPlaylistPlaying()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, except that the list is not saved here and the UI is not
				// refreshed; the spinner always stops.
				boolean playlistMatchesServicePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist sharedPlaylist = Radio68133_PlaylistManager
						.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (playlistMatchesServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev396765.app375028.Radio68133.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another screen's playback does not change these controls.
			boolean playlistPlaying = isPlaylistPlaying();
			if (!playlistPlaying)
				return;

			if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev396765.app375028.extra.PLAYER_TYPE",
						0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				// Preparing shows the title and the pause button and resets the time; Stopped
				// resets everything and blanks a real title; Playing restarts the progress loop;
				// Paused starts the blinking.
				switch (newState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if ((blinkHelper != null) && (timeView != null)) {
						blinkHelper.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped: {
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((blinkHelper != null) && (timeView != null)) {
						blinkHelper.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					if ((statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Playing: {
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if ((blinkHelper != null) && (timeView != null)) {
						blinkHelper.stop();
						timeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null)
						blinkHelper.start();
					break;
				default:
					break;
				}
				// Any state change redraws the list and re-runs the cache sync, so each row's
				// status follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				startCacheSync();
			} else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					position = intent
							.getIntExtra(
									"com.mivorio.dev396765.app375028.extra.SEEK_POSITION",
									0);
					// The new position comes from SEEK_POSITION, defaulting to 0, and is shown in
					// the seek bar if one was found and always in the time text.
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					position = intent
							.getIntExtra(
									"com.mivorio.dev396765.app375028.extra.SEEK_POSITION",
									0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. After a stop, a real title already on screen is
				// blanked instead.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !(statusText
								.equals(getString(R.string.no_track)))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
				// An error message from the service replaces the track title; a broadcast without
				// a message leaves the title as it was.
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
}
