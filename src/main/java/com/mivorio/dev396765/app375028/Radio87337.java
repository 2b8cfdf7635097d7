/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and hands playback
 * to AudioService and download state to AudioCacheService. Both services are bound in onStart and
 * unbound in onStop, and three local broadcast receivers are registered and dropped in the same
 * pair of callbacks. The playlist is either built directly from resource arrays or, when
 * expandable, loaded or expanded by Radio87337_PlaylistManager, which reports back through
 * PLAYLIST_* broadcasts that replace the playlist field and push it to the service. CacheSyncTask
 * reconciles cache flags with files on storage in the background after each state change. A
 * per-track context menu drives ringtone, notification and alarm setting through a write-settings
 * step and then a storage-permission step, and track info is shown through managed dialogs 2
 * (details) and 3 (progress).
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
 * Activity that also acts as the click listener for the player buttons and as the adapter's
 * item-click and context-menu callback, so PlaylistAdapter is constructed with this object three
 * times.
 */
public class Radio87337 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Design key passed to parentChecker.isReachable in isParentReachable.
	 */
	private static final String PARENT_DESIGN = "material";
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Permission request codes
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	/**
	 * Request codes double as the "type" argument of setRingtoneWithPermission: the same number is
	 * used as the runtime-permission request code, and onRequestPermissionsResult maps it back to
	 * a RingtoneManager type.
	 */
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Context menu groups
	private static final int CONTEXT_GROUP_ITEM_SET_RINGTONE = 1;
	/**
	 * Context menu group ids select the action, while each menu item's id carries the playlist
	 * track index; onContextItemSelected reads both back.
	 */
	private static final int CONTEXT_GROUP_ITEM_SET_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ITEM_SET_ALARM = 3;
	private static final int CONTEXT_GROUP_ITEM_SHARE = 4;
	private static final int CONTEXT_GROUP_ITEM_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_ITEM_PLAY = 11;
	private static final int CONTEXT_GROUP_ITEM_DOWNLOAD_MEDIA = 12;
	private static final int CONTEXT_GROUP_ITEM_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_ITEM_PLAY_TRACK = 14;
	private static final int CONTEXT_GROUP_ITEM_RESUME_TRACK = 15;
	private static final int CONTEXT_GROUP_ITEM_PAUSE = 16;
	private static final int CONTEXT_GROUP_ITEM_STOP = 17;
	private static final int CONTEXT_GROUP_ITEM_REMOVE_MEDIA = 18;
	private static final int CONTEXT_GROUP_ITEM_DELETE_MEDIA = 19;

	/**
	 * Registered for the two SetRingtoneService actions in onStart and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// BroadcastReceiver for messages from PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives results of the LOAD and EXPAND requests sent by loadPlaylist and
		 * refreshPlaylist and installs the manager's playlist as this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist; a service with no playlist at all also counts as
				// playing this one, so it receives the new list below.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Loaded playlists always get repeat mode OFF and the shuffle mode stored in
				// preferences, whatever the saved file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the result over through a static getter rather than the
				// broadcast extras; a null result leaves the current playlist untouched.
				Playlist thePlaylist = Radio87337_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null)
				{
					// Restore the playlist properties
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Make sure any conflicting parameters are synced
					syncPlaylistWithService(playlist);

					// updatePlaylistView creates or updates the adapter and may start a pending
					// auto-play; savePlaylist then writes this playlist back through the manager's
					// SAVE action.
					updatePlaylistView();
					savePlaylist();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						// Player type 3 is the same value this class puts in every PLAYER_TYPE
						// extra it sends to the service.
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// A paused track on this playlist resumes blinking the elapsed time, matching
					// what the Paused state broadcast does.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				refreshPlaylist();
			else if ("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED, but without a save, since refreshPlaylist
				// already asks the manager to save after expanding.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist thePlaylist = Radio87337_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null)
				{
					// Restore the playlist properties
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Make sure any conflicting parameters are synced
					syncPlaylistWithService(playlist);

					updatePlaylistView();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager returned no playlist, so the refresh spinner cannot
				// be left running after an expand.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Expanding error?
				String statusValue = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
				// one of its constants; a missing extra skips the check.
				if (statusValue != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						// Only an expansion failure needs UI work here: the spinner started by
						// refreshPlaylist is stopped.
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	// BroadcastReceiver for messages from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors AudioService state into the controls; any broadcast arriving while the service
		 * is on another playlist is dropped before the action is examined.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only process if it is my playlist that needs updating
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
				// Stopped clears the seek bar and time, shows the play button and blanks the title
				// unless it is already the no_track string.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetBlinkView();
					String currentTitle = statusText;
					if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Preparing shows the service's now-playing text and resets position to zero
				// before playback begins.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetBlinkView();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// updatePlaybackUi restarts the one-second progress loop that onStop or a
					// pause ended.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetBlinkView();
					break;
				case Paused:
					// Paused hides the pause button and blinks the time text via blinkHelper until
					// resetBlinkView stops it.
					updatePlayPauseButtons(false);
					startBlink();
					break;
				}

				// Update the list
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null)
					playlistAdapter.notifyDataSetChanged();
				startCacheSync();
			}
			else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position is used in the same unit for the seek bar progress and for
					// TimeFormatter.format; with no seek bar only the text is updated.
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows the no_track string; a non-empty text arriving
				// while the service is Stopped and a real title is showing blanks the title
				// instead, matching the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the track title; a missing message leaves
				// the title as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// BroadcastReceiver for messages from AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Verifies cached items and refreshes the list
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; startCacheSync assigns it. The task reads the playlist and
		 * both service references through it from the background thread.
		 */
		Radio87337 activity;

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Returns Boolean.TRUE when any cache item was changed, which onPostExecute uses to
		 * redraw. The first loop also marks playing state and runs only while AudioService is
		 * connected; the second only validates cache flags.
		 */
		@Override
		protected Object doInBackground(Object... listValues)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// A cached flag survives only while storage is mounted and the file exists.
				boolean storageMounted = isExternalStorageMounted();
				// Queued downloads are pushed only when NetworkState allows downloading.
				boolean queueMode = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					// When the service is on another playlist, currentItem becomes
					// AudioItem.empty() instead of the service's item, and the play-state block at
					// the end of the loop is skipped for every track.
					boolean currentPlaylist = activity.playlist.isSameAs(servicePlaylist);
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listCount = activity.playlist.size();
					for (int trackNum = 0; trackNum < listCount; trackNum++)
					{
						// Checked once per track so cancel(true) from startCacheSync or onStop
						// ends the walk early; the value returned is then whatever had changed so
						// far.
						if (isCancelled())
							break;
						AudioItem track = activity.playlist.getItem(trackNum);
						if (track == null)
							continue;
						String uri = track.uri;
						boolean currentTrack = track.isSameAs(currentItem);

						// Items unknown to the cache service get no validation but can still
						// receive a play state below.
						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// First validate that the cache still contains the cached file
							if (cacheItem.cached)
							{
								// A set cached flag is cleared when storage is unmounted or the
								// file is missing.
								if (!(storageMounted && activity.isFileCached(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED item without the flag gets it when the file exists,
								// otherwise its state falls back to NONE; either way the list
								// needs a redraw.
								if (storageMounted && activity.isFileCached(cacheItem.fileName))
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							// Now see if we need to speed up an aborted download
							CacheItem.CacheState cstate = cacheItem.state;
							// A QUEUED item restarts its download only when allowed now, the track
							// is downloadable and it is not a live stream.
							if (queueMode && cstate == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
									activity.cacheService.downloadFile(track.uri);
							}
							// Playing or streaming on another playlist right now?
							else if (cstate == CacheItem.CacheState.PLAYING || cstate == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING marker left on a track that is not the
								// service's current track on this playlist is reset to STOPPED.
								if (!currentPlaylist || !currentTrack)
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Update status for any actual items playing on this playlist right now
						if (currentPlaylist && currentTrack)
						{
							// The current track's state is rewritten on every pass: STREAMING or
							// PLAYING while playing, PAUSED while paused, and nothing when
							// stopped.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without AudioService there is no current track to mark, so only the file
					// checks run.
					int listCount = activity.playlist.size();
					for (int trackNum = 0; trackNum < listCount; trackNum++)
					{
						if (isCancelled())
							break;
						AudioItem track = activity.playlist.getItem(trackNum);
						if (track == null)
							continue;
						String uri = track.uri;

						if (activity.cacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// First validate that the cache still contains the cached file
							if (cacheItem.cached)
							{
								if (!(storageMounted && activity.isFileCached(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageMounted && activity.isFileCached(cacheItem.fileName))
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cache = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task returns without touching the adapter.
			if (isCancelled())
				return;
			// The background result is always a Boolean, so this unboxing holds.
			boolean changed = (Boolean)result;
			if (changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Created during construction, so posted runnables run on the main thread's looper; used to
	 * show dialogs and fallbacks.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * At most one sync task is kept; startCacheSync cancels the previous one and onStop cancels
	 * and clears it.
	 */
	private Radio87337.CacheSyncTask cacheTask;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
	 * service after onStop unbinds.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True between cacheConnection connecting and onStop or a disconnect; onStart binds the cache
	 * service only while it is false.
	 */
	private boolean cacheBound;
	private TrackInfoLoader cacheServiceTask;
	/**
	 * Null whenever the refresh entry was removed from the menu or the menu is not created yet;
	 * the refresh animation methods check it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it once refreshMenuItem is set, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays; set in onCreate for
	 * expandable playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and saved so
	 * the dialog contents survive recreation.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	/**
	 * applyThemeColors replaces primaryColor when a colour is given or the toolbar theme resolves,
	 * and always overwrites secondaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * -1 until onCreate fills it from AppInfo.getAppNameResId; share text passes it to
	 * AppInfo.getAppName.
	 */
	int toolbarThemeId = -1;
	/**
	 * These flags gate which context menu entries are added and which context actions are carried
	 * out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Compared with item URIs by isNewBadHtml and saved across recreation under the key
	 * LastBad7Html; volatile so a write from another thread is visible here.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a playlist the manager must expand; decides between
	 * loading/saving through the manager and building from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * serviceBound becomes true on connection; bindRequested is set as soon as bindService is
	 * called so onStart does not bind again before the connection arrives. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * -1 means no ringtone request is pending; otherwise the type and track survive the trip
	 * through the settings screen or the permission dialog.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; consumed once both the service
	 * and the playlist are available, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayOnConnect;
	private boolean configChanging;

	/**
	 * The UI's playlist; onServiceConnected may replace it with the service's own instance when
	 * both are the same list.
	 */
	private Playlist playlist;
	/**
	 * Looked up lazily in resetSeekBar and cleared in onStop; when null, position updates go to
	 * the time text only.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Inflated in onCreateDialog(2) and searched by updateTrackInfoViews and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Text shown in dialog 2; filled by fillTrackInfo and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description area; reset to 0 for new info and restored after rotation.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched; set before showDialog(3), read by onPrepareDialog, and
	 * saved so a lookup in progress is known after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; cancelled when dialog 3 is cancelled or in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;

	private boolean blinkVisible = false;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, and saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast so a new message replaces the visible one.
	 */
	private Toast toast = null;

	private int lastRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; the null checks below cover a cleared
			// reference.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink();
			// Playlist handshake: a service with no or an empty playlist is given this one; a
			// service already holding the same list has its copy adopted so UI and service share
			// one object; a different list on the service is left alone.
			if (playlist != null && audioService != null)
			{
				// See if the service already has the playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service has no playlist, so give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Auto-start is switched off so handing over the playlist does not begin
					// playback.
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Service has the matching playlist, so use the service's copy
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(servicePlaylist);
				}

				// An explicit track index wins over autoPlayOnConnect; both are cleared so the
				// auto-play happens once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				}
				else if (autoPlayOnConnect)
				{
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only serviceBound is cleared; audioService and bindRequested keep their values until
			// onStop or onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache file names are set before the load request, then a sync starts so the rows
			// reflect the loaded cache.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.requestLoad("Radio87337_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// The service reference itself is kept; only the bound flag and cacheServiceTask are
			// cleared.
			cacheBound = false;
			cacheServiceTask = null;
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible; blinkVisible holds which one
	 * the next run applies.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself one second later while playing, so the loop
	 * ends by itself when playback pauses or stops. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					// Repost progress message
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					else
						setCurrentTimeText("0:00");

					// Repost progress message
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}

			}
		}
	};

	/**
	 * Returns whether the cached file exists
	 */
	private boolean isFileCached(String filePath)
	{
		// The stored name is resolved through cacheService.getFilePath; no service or a null or
		// empty name counts as not cached.
		return (cacheService != null && (filePath != null && filePath.length() > 0
				&& new File(cacheService.getFilePath(filePath)).exists()));
	}

	private boolean isNewBadHtml(String uri)
	{
		// A null URI always counts as not new; any other URI is new unless it equals lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Asks the playlist manager to load the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillsecs)
	{
		// Only the filename and age limit go to the manager; the result comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.action.LOAD", null, this, Radio87337_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87337_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillsecs);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// The loader and pending item are cleared first, so dialog 3's cancel listener no longer
		// finds a task to cancel.
		clearTrackInfo();
		if (handler != null)
		{
			// Posting defers the dialog work to the handler's thread; the progress dialog is
			// removed before the details dialog is shown.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Order matters: fields are filled and the scroll offset reset before
					// showDialog(2), because onPrepareDialog(2) reads them.
					removeDialog(3);
					fillTrackInfo(item, info);
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(2);
					Radio87337 activityRadio87337 = Radio87337.this;
					String shoutcast;
					// The analytics label is chosen by whether the URI differs from lastBadHtml.
					if (activityRadio87337.isNewBadHtml(item.uri))
						shoutcast = "Valid 7.html";
					else
						shoutcast = "Invalid 7.html";
					Analytics.logEvent("Radio", "Show Track Info", shoutcast);
				}
			});
		}
	}

	/**
	 * Ends the in-flight track info lookup.
	 */
	void clearTrackInfo()
	{
		trackInfoLoader = null;
		pendingItem = null;
	}

	void prepareTrackInfoDialog()
	{
		// New info always opens at the top; the restored offset is used only when the dialog is
		// recreated after rotation.
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void updateTrackInfoViews()
	{
		// Runs from onPrepareDialog(2). Each section (artist, album, year, stream info,
		// description) shows its heading, divider and text when its field is non-empty, and hides
		// all three otherwise.
		if (showingTrackInfo && trackInfoView != null)
		{
			View caption = trackInfoView.findViewById(R.id.title_text);
			if (caption != null)
			{
				CharSequence title;
				// An empty or null title falls back to the track_has_no_title string instead of
				// hiding the caption.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					title = trackInfoTitle;
				else
					title = getString(R.string.track_has_no_title);
				TextView subtitleView = (TextView)caption;
				subtitleView.setText(title);
			}

			View headingBox = trackInfoView.findViewById(R.id.artist_heading);
			View headingLine = trackInfoView.findViewById(R.id.artist_line);
			TextView textBox = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// fillTrackInfo always sets artist, album and year to empty strings, so those three
			// sections are hidden unless restored state holds text.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingBox != null)
					headingBox.setVisibility(View.VISIBLE);
				if (headingLine != null)
					headingLine.setVisibility(View.VISIBLE);
				if (textBox != null)
				{
					textBox.setText(trackInfoArtist);
					textBox.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingBox != null)
					headingBox.setVisibility(View.GONE);
				if (headingLine != null)
					headingLine.setVisibility(View.GONE);
				if (textBox != null)
					textBox.setVisibility(View.GONE);
			}

			headingBox = trackInfoView.findViewById(R.id.album_heading);
			headingLine = trackInfoView.findViewById(R.id.album_line);
			textBox = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingBox != null)
					headingBox.setVisibility(View.VISIBLE);
				if (headingLine != null)
					headingLine.setVisibility(View.VISIBLE);
				if (textBox != null)
				{
					textBox.setText(trackInfoAlbum);
					textBox.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingBox != null)
					headingBox.setVisibility(View.GONE);
				if (headingLine != null)
					headingLine.setVisibility(View.GONE);
				if (textBox != null)
					textBox.setVisibility(View.GONE);
			}

			headingBox = trackInfoView.findViewById(R.id.year_heading);
			headingLine = trackInfoView.findViewById(R.id.year_line);
			textBox = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingBox != null)
					headingBox.setVisibility(View.VISIBLE);
				if (headingLine != null)
					headingLine.setVisibility(View.VISIBLE);
				if (textBox != null)
				{
					textBox.setText(trackInfoYear);
					textBox.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingBox != null)
					headingBox.setVisibility(View.GONE);
				if (headingLine != null)
					headingLine.setVisibility(View.GONE);
				if (textBox != null)
					textBox.setVisibility(View.GONE);
			}

			headingBox = trackInfoView.findViewById(R.id.shoutcast_heading);
			headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textBox = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			// The stream block built by fillTrackInfo is non-empty only when real metadata was
			// supplied.
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingBox != null)
					headingBox.setVisibility(View.VISIBLE);
				if (headingLine != null)
					headingLine.setVisibility(View.VISIBLE);
				if (textBox != null)
				{
					textBox.setText(trackInfoShoutcast);
					textBox.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingBox != null)
					headingBox.setVisibility(View.GONE);
				if (headingLine != null)
					headingLine.setVisibility(View.GONE);
				if (textBox != null)
					textBox.setVisibility(View.GONE);
			}

			headingBox = trackInfoView.findViewById(R.id.description_heading);
			headingLine = trackInfoView.findViewById(R.id.description_line);
			textBox = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingBox != null)
					headingBox.setVisibility(View.VISIBLE);
				if (headingLine != null)
					headingLine.setVisibility(View.VISIBLE);
				if (textBox != null)
				{
					textBox.setText(trackInfoDescription);
					textBox.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the text has been laid out; scrolling
					// before layout would have no content height to move through.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (headingBox != null)
					headingBox.setVisibility(View.GONE);
				if (headingLine != null)
					headingLine.setVisibility(View.GONE);
				if (textBox != null)
					textBox.setVisibility(View.GONE);
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Shuffle mode is written to the UI playlist, the service's playlist and the PLAYLIST_MODE
		// preference as the enum name, which getPlaylistMode later parses with valueOf.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
			serviceList.shuffleMode = shuffleMode;
		// Persist
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so only the toggle button shows a toast.
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Sync with service too
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		// Persist
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void fillTrackInfo(AudioItem item, TrackInfo info)
	{
		String titlePrefix = "";
		// TrackInfo.empty() is compared by identity and means no metadata. Such items show only
		// their title and no stream block.
		if (info != null && info != TrackInfo.empty())
		{
			// Example: item title "Station A" with song title "Song B" gives "Station A", two line
			// separators, then "Song B"; an empty song title gives just "Station A".
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				titlePrefix = item.title + lineSeparator + lineSeparator;
			else
				titlePrefix = item.title;
			trackInfoTitle = titlePrefix + info.getSongTitle();

			// The stream block has five lines: online or offline status, current and unique
			// listeners, peak listeners, maximum listeners, then bitrate.
			StringBuilder infoBuilder = new StringBuilder(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			infoBuilder.append(lineSeparator);
			infoBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			infoBuilder.append(lineSeparator);
			infoBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			infoBuilder.append(lineSeparator);
			infoBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			infoBuilder.append(lineSeparator);
			infoBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = infoBuilder.toString();
		}
		else
		{
			// Without metadata only the item title is shown and the stream block is emptied so its
			// section hides.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Description comes from the playlist item in both cases.
		trackInfoDescription = item.description;
	}

	/**
	 * Shows a dialog with the given message and listeners
	 */
	private void showRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();

			// Play hands the current playlist to the service first, then asks it to play the
			// playlist's current index, or 0 with no playlist.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Sync the playlist with audioService
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87337");
				}
			}
			else if (viewId == R.id.pause)
			{
				// Pause by explicit request
				if (audioService != null)
				{
					// Pause and stop are sent as start commands to the service's own class;
					// nothing happens while the service is not connected.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				// Stop and reset
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Are we playing from this playlist?
				if (isPlayingThisPlaylist())
				{
					// Tell the player to go back in the playlist
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
					if (playlist != null)
					{
						playlist.previous();
						// Redraw to show current-track info
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				// Are we playing from this playlist?
				if (isPlayingThisPlaylist())
				{
					// Tell the player to advance the playlist
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						// Redraw to show current-track info
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on
				// the playlist object.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the current mode
				// is taken as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode nextRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (nextRepeat)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// From API 23 the app needs the user-granted write-settings permission; older versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (Settings.System.canWrite(this))
				return true;
		}
		else
			return true;
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used: permission is checked again directly, since the settings
		// screen returns no reliable answer.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			// Return from one of the ringtone permission requests?
			boolean granted = canWriteSettings();
			if (granted)
			{
				// Resumes the ringtone request saved by requestWriteSettingsPermission, which then
				// goes on to the storage-permission step.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettingsPermission(int type, int position)
	{
		// Type and track are stored first so onActivityResult can finish the request after the
		// user returns from settings.
		pendingPermissionType = type;
		pendingTrackIndex = position;
		showRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings page for this app directly.
					intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
				}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Declining or dismissing the rationale drops the pending request so a later
					// settings return does nothing.
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
		});
	}

	private void setRingtoneWithPermission(int type, int position)
	{
		// Second step after write settings: WRITE_EXTERNAL_STORAGE must be granted before
		// SetRingtoneService is started.
		boolean granted = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED);
		if (!granted)
		{
			// Kept so onRequestPermissionsResult knows which track to use once the user answers.
			pendingPermissionType = type;
			pendingTrackIndex = position;
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showRationale(message, new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Request needed permission
							ActivityCompat.requestPermissions(Radio87337.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				// Request needed permission
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
		else
		{
			// With the permission already held the ringtone is set at once, and the pending
			// request is then cleared.
			switch(type)
			{
			case REQUEST_RINGTONE_PERMISSION:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryDarkColor)
	{
		// -1 means no vibrant colour was found; the music controls keep their background, but the
		// control tint still uses primaryDarkColor.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryDarkColor);
	}

	private void applyThemeColors(int dominantColor)
	{
		// Sample theme color swatch attributes
		if (dominantColor == -1)
		{
			// With no colour given, the primary colour is the text colour of the toolbar theme,
			// when that attribute resolves to a resource.
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
		}
		else
			primaryColor = dominantColor;

		// Secondary defaults to primary and is derived from the toolbar theme when one resolves.
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);

		// Recolor player controls
		ImageView iv = (ImageView)findViewById(R.id.play);
		// The play, pause and stop icons are tinted and the title and time texts coloured with the
		// primary colour.
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio87337_activity_title);

		// The music_controls ViewStub is replaced by the radio controls layout; NO_ID (-1) lets
		// the inflated root keep the id from its layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only after the stub is inflated, because they live in the inflated
		// layout.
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

		// The activity layout must contain the recycler view, since it is used without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Set fixed size
		recyclerView.setHasFixedSize(true);

		// Set LayoutManager to align items in a list
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (toolbarThemeId == -1)
			toolbarThemeId = AppInfo.getAppNameResId(this);

		boolean gotTrackInfo = false;

		// Restores dialog and title state saved by onSaveInstanceState; gotTrackInfo records that
		// a lookup was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gotTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle puts the restored text back in the view and stores it in statusText
			// again.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// auto-play.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(("AutoPlayTrack"), -1);
			intent.getBooleanExtra(("fromNotification"), false);
		}

		// Did we want to automatically play a track here?
		autoPlayOnConnect = false;
		// While the manager is still loading, no second request is sent; the running one will
		// broadcast its result.
		boolean isLoadingObject = Radio87337_PlaylistManager.isLoading(this);
		if (!isLoadingObject)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio87337_track_types, R.array.Radio87337_track_files);

			// A non-expandable playlist is built synchronously from the resource arrays, with the
			// same id string that refreshPlaylist uses.
			if (playlistExpandable == false)
			{
				// Start playlist from the local resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio87337/radio_playlist_2";
				expander = expander.fromResources(this, R.array.Radio87337_track_files, R.array.Radio87337_track_titles,
					R.array.Radio87337_track_descriptions, R.array.Radio87337_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updatePlaylistView();
			}
			else
			{
				// An expandable playlist shows the refresh action and loads the saved copy; the
				// answer arrives via PlaylistManagerReceiver.
				needRefreshAction = true;
				// Load the saved playlist if any
				long maxAgeMillisecs = 86400000L;
				// The age limit is 0 when track-info state was restored and 86400000 ms (24 hours)
				// otherwise.
				loadPlaylist(showingTrackInfo || gotTrackInfo ? 0L : maxAgeMillisecs);
			}
		}
		else
		{
			// Remember whether this playlist can be expanded
			if (savedInstanceState == null)
			{
				// On a fresh start during a load, expandability is worked out again so the refresh
				// action can be offered.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio87337_track_types, R.array.Radio87337_track_files);

				if (playlistExpandable)
					needRefreshAction = true;
			}

			// Are we expanding it?
			boolean isExpandingObject = Radio87337_PlaylistManager.isExpanding(this);
			// An expansion already running restarts the spinner, deferred until the menu exists.
			if (isExpandingObject)
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		// "window" is the value of Context.WINDOW_SERVICE.
		Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();

		// Applies the theme-derived colours before any toolbar swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Id 2 is the track details dialog and id 3 the progress dialog shown while a lookup runs;
		// other ids go to the superclass.
		switch (id)
		{
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog(3) creates a fresh one.
					if (trackInfoLoader != null)
					{
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Show the share action?
		if (showShareAction)
		{
			// When the share action is allowed it is pinned to the action bar with its icon;
			// otherwise the entry is removed.
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null)
			{
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null)
				{
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh entry stays only for expandable playlists, and a refresh animation requested
		// earlier starts now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
		case R.id.refresh:
		{
			// The scroll position is saved before expanding so updatePlaylistView can restore it
			// when the new list arrives.
			saveListState();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio87337");
			Analytics.logEvent("Radio", "Refresh", null);
		}
			break;
		case R.id.share:
		{
			// Share the currently playing track, or the playlist's current track if none is playing
			String msg = "";
			// The service's now-playing text is shared unless it is the no_track string; the
			// current item's URL is appended when it has one.
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					msg = getString(R.string.listening_to, trackTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.hasUrl())
					{
						if (msg.length() > 0)
							msg += " ";
						msg += currentItem.uri;
					}
				}
			}
			else
			{
				// With no track on the service, the UI playlist's current item is described
				// instead, when one is selected.
				if (playlist != null && playlist.getCurrentIndex() != -1)
					msg = buildNowPlayingText(playlist.getCurrentItem());
			}
			// Example: nothing playing and no current index leaves msg empty, so the text becomes
			// listening_to with the app name.
			if (msg.length() == 0)
				msg = getString(R.string.listening_to, AppInfo.getAppName(this, toolbarThemeId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(shareIntent);
		}
			break;
		case R.id.stop:
			// Stop and reset
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
			break;
		// Repeat choices without a playlist return false so the superclass gets a chance to handle
		// the item.
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.shuffle_mode_on:
			// Shuffle choices set the mode and still report unhandled, so the superclass also
			// receives them.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		default:
			handled = false;
			break;
		}
		if (handled)
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The banner is reloaded into the same layout as in onCreate.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// The running lookup is cancelled and the service reference dropped so later callbacks
		// find no service.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// List scroll and playlist state are saved on every pause; configChanging is cleared.
		saveListState();
		configChanging = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Runs before each display of dialog 2, so the views always reflect the current
			// trackInfo fields.
			updateTrackInfoViews();
		}
		else if (id == 3)
		{
			// Dialog 3 starts the lookup for pendingItem each time it is shown.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams are queried by StreamInfoTask while their URI differs from
				// lastBadHtml; otherwise empty info is shown at once with no network request.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						Radio87337_StreamInfoListener listener = new Radio87337_StreamInfoListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoLoader = streamInfoTask;
						String uri = item.uri;
						streamInfoTask.execute(new String[]{ uri });
					}
					else
						showTrackInfo(item, TrackInfo.empty());
				}
				else
				{
					pendingItem = item;
					Radio87337_MetadataCallback listener = new Radio87337_MetadataCallback(this, item);

					if (item.isAsset())
					{
						// Assets are opened from the playlist folder. Example: folder "radio" and
						// uri "a.mp3" open "radio/a.mp3"; an empty or null folder opens "a.mp3".
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoLoader = assetInfoTask;

						try
						{
							String uri = item.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							String urlString;
							if (folderPath != null && !"".equals(folderPath))
								urlString = folderPath + "/" + uri;
							else
								urlString = uri;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(urlString);
							assetInfoTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and a
							// fallback runnable is posted for the item.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Radio87337_TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						// Other items are looked up remotely by their URI.
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoLoader = remoteTrackInfoTask;
						String uri = item.uri;
						remoteTrackInfoTask.execute(new String[]{ uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// Without a pending item an error runnable is posted and the failure is
					// logged.
					handler.post(new Radio87337_TrackInfoError(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each request code is a ringtone type; a grant sets that type for pendingTrackIndex, and
		// a denial or an empty result array does nothing.
		switch (requestCode)
		{
		case REQUEST_ALARM_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		case REQUEST_RINGTONE_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every result, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are checked: an EXPANDED status starts a new expansion and a
		// SAVED status reloads with a 24-hour limit; any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio87337_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAgeMillsecs = 86400000L;
				loadPlaylist(maxAgeMillsecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the system keeps state across a configuration change; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Keys match those read back in onCreate.
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll is captured only while dialog 2 is showing; otherwise the key is
		// left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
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

	@Override
	public void onStart()
	{
		super.onStart();

		// Player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to AudioService
		if (!serviceBound && !bindRequested)
		{
			// The service is started as a bound service with the START action and player type 3;
			// bindRequested blocks a second bind until onStop clears it.
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while not bound; cacheConnection then loads the
		// cache and runs a sync.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Receivers are created and registered once per start; onStop unregisters them and nulls
		// the fields so the next start registers fresh ones.
		if (audioServiceReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio87337.AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
		}

		// Register BroadcastReceiver for ringtone behavior
		if (ringtoneReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio87337.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
		}

		// Register BroadcastReceiver to know when expanding is ready
		if (playlistReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio87337.PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
		}

		// Before the service connects this does nothing; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is busy with another request.
		if (playlistExpandable && !Radio87337_PlaylistManager.isBusy(this))
			savePlaylist();

		// The sync task is cancelled because it reads the services that are unbound just below.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both services are unbound and their flags reset so onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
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
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress loop ends here; onStart's updatePlaybackUi starts it again.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);

		// Views are cleared so they are looked up again; updatePlaybackUi only refreshes the title
		// while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView()
	{
		// Initialize the UI
		setContentView(R.layout.audio_main);
	}

	private void syncPlaylistWithService(Playlist uiList)
	{
		// Aligns the UI list with the service before handing it over; with no service playlist the
		// list is handed over unchanged.
		if (audioService != null && uiList != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Index syncing happens only when the service playlist does not match, and only if
				// it is still the same list; a different list returns early and is not handed
				// over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(uiList))
						return;
					// Sync last-played track between the two lists
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service index is 4 but the item at 4 is not the service's
					// current item; the current item is then searched in uiList, by item and then
					// by URI, and found at 7, so uiList.setCurrentIndex(7).
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						// Look for the current playing track in our list instead
						AudioItem currentItem = audioService.getCurrentItem();
						trackIndex = -1;
						// Look by the item, then by its uri
						if (currentItem != null)
						{
							trackIndex = uiList.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = uiList.indexOfUri(currentItem.uri);
						}
					}
					// An index still at -1 or out of range leaves the UI cursor where it was.
					if (uiList.isValidIndex(trackIndex))
						uiList.setCurrentIndex(trackIndex);
				}
				// The UI list takes the service's playback state, then becomes the service's
				// playlist with player type 3.
				uiList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(uiList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows a Toast message
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Duration 0 is Toast.LENGTH_SHORT; the same Toast is reused so new text replaces the
			// current message.
			if (toast == null)
				toast = Toast.makeText(this, "", 0);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Set a ringtone associated with a playlist item.
	 */
	private void setRingtone(int index, int type)
	{
		// Check that external storage is mounted
		if (!isExternalStorageMounted())
		{
			// Notify the user that storage is unavailable
			String typeName = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			// Requires mounted external storage, a playlist, a valid index and a non-stream item;
			// each failure shows its own toast.
			Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			// Get the associated AudioItem from the list
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			if (item != null)
			{
				// Know how to set it?
				if (item.type.isLiveStream())
				{
					// Live streams cannot become ringtones and are refused with a message naming
					// the ringtone type.
					String typeName = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
				}
				// Start a service to do the actual work
				else if (hasCellularNetwork() || type != RingtoneManager.TYPE_RINGTONE)
				{
					// Ringtones need a telephony-capable device; notification and alarm sounds are
					// set regardless. The service receives the item, its folder and the type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Update the visible UI elements which show the current track's elapsed time.
	 */
	private void setCurrentTimeText(String timeText)
	{
		// The time view is looked up lazily, so calls before layout or after onStop are safe
		// no-ops.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Start playing a track from the playlist.
	 */
	private void playTrack(int position)
	{
		// Select the track
		Playlist currentPlaylist = playlist;
		// The UI cursor moves first so the playlist and the adapter row agree on the selected
		// track.
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(position);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Nothing plays unless the adapter returns an item for the position and the service is
		// connected.
		AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			// Sync the playlist with AudioService
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", position);
			startService(intent);

			// Look the title view up again on the next update
			trackTitleView = null;

			// When not bound, the same play intent is used to bind; otherwise the UI is refreshed
			// at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Sets the text shown in the current-track TextView and saves it for restoring later if required.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is stored even without a view so onSaveInstanceState can keep it.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Sync the UI with a player service.
	 */
	private void updatePlaybackUi()
	{
		// Runs only while the service plays this playlist.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is replaced only when trackTitleView is null, which is why playTrack
				// and onStop clear it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentPosition = audioService.getPosition();
				// A position of -1 means none is known and shows as 0:00.
				if (currentPosition != -1)
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing before reposting keeps a single pending progressUpdater on the
						// time view.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setCurrentTimeText("0:00");
			// Update the play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Returns whether the player service is using this activity's playlist.
	 */
	private void startCacheSync()
	{
		// An AsyncTask can run only once, so each sync cancels the previous task and starts a new
		// one bound to this activity.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private boolean isPlayingThisPlaylist()
	{
		// False when either the service or the playlist is missing; otherwise the playlist's own
		// isSameAs decides.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Supplies the playlist to the list view and starts any pending auto-play.
	 */
	private void updatePlaylistView()
	{
		// View not ready?
		if (recyclerView == null)
			return;

		// Supply the data to the list
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once with this activity as all three listeners; later calls
			// only swap its playlist.
			int rowLayoutId = R.layout.audio_list_row_radio87337;
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutId);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// The saved scroll index is applied every time the list data is supplied.
		restoreListScroll();

		// Pending auto-play is consumed once both playlist and service exist, even when the
		// conditions below skip playing.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Plays when the service is stopped, or when it is paused while its playlist is
				// not this playlist.
				boolean playingThisPlaylist = !(playlist).isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playingThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayOnConnect = false;
			}
			else if (autoPlayOnConnect)
			{
				boolean playingThisPlaylist = !(playlist).isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playingThisPlaylist))
					playTrack(0);
				autoPlayOnConnect = false;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean canPauseTrack = false;
		// The pause button shows only when playing and the service is on this playlist; example:
		// playing another playlist still shows play here.
		if (isPlaying && isPlayingThisPlaylist())
			canPauseTrack = true;
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (canPauseTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (canPauseTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the name for the ringtone type
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		// Maps the three RingtoneManager types to display strings; any other value throws
		// IllegalArgumentException.
		switch(type)
		{
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}

	/**
	 * Returns the event name for analytics.
	 */
	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Returns the Activity's title for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio87337_activity_title);
	}

	/**
	 * Returns the Activity type for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Returns whether this Activity handles the custom window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Returns the class names of this Activity's parents.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a resource array.
		String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Returns whether the parent Activity can be reached from this one.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// True only when the shared parentChecker reports the "material" parent design reachable.
		if (parentChecker.isReachable(this, PARENT_DESIGN))
			return true;
		return false;
	}

	/**
	 * Returns true if the Activity should use a Toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Plays the selected track.
	 */
	@Override
	public void onItemClick(int item)
	{
		// Negative positions are ignored; any other position plays that track and logs a play
		// event.
		if (item < 0)
			return;
		playTrack(item);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87337");
	}

	/**
	 * Context menu creation call-back method
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Item ids carry the track index and group ids the action; onContextItemSelected reads
		// both back.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the index resolves to an item.
			menu.add(CONTEXT_GROUP_ITEM_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also requires telephony, matching the check in setRingtone.
		if (ringtoneEnabled && hasCellularNetwork())
			menu.add(CONTEXT_GROUP_ITEM_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(CONTEXT_GROUP_ITEM_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(CONTEXT_GROUP_ITEM_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(CONTEXT_GROUP_ITEM_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Context menu callback method
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		// An id of -1 carries no track, so the item goes to the superclass.
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		// Some branches only build a service intent here; it is started once after the switch.
		Intent intent = null;
		switch(item.getGroupId())
		{
		case CONTEXT_GROUP_ITEM_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// pendingItem must be set before showDialog(3), because onPrepareDialog starts
					// the lookup from it.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case CONTEXT_GROUP_ITEM_SET_RINGTONE:
			if (ringtoneEnabled)
			{
				// Each ringtone type goes straight to the storage-permission step when settings
				// are writable, otherwise through the settings screen first.
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
				else
					requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackIndex);
			}
			break;
		case CONTEXT_GROUP_ITEM_SET_NOTIFICATION:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
				else
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackIndex);
			}
			break;
		case CONTEXT_GROUP_ITEM_SET_ALARM:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, trackIndex);
				else
					requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, trackIndex);
			}
			break;
		case CONTEXT_GROUP_ITEM_SHARE:
			if (shareEnabled)
			{
				// Share the selected track
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Falls back to the app name when the built text is empty.
						String msg = buildNowPlayingText(audioItem);
						if (msg.length() == 0)
							msg = getString(R.string.listening_to, AppInfo.getAppName(this, toolbarThemeId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		case CONTEXT_GROUP_ITEM_PLAY:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				// Only downloadable non-stream items can play here; the track is downloaded first
				// and played through the PendingIntent given to the cache.
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					// Build a PendingIntent to pass to the Download Service.
					PendingIntent pendingIntent;
					// Each PendingIntent gets its own code from RequestCodes.next() so the load
					// intent and the play intent stay distinct.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = selectedItem.title;

					Intent playerIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
					playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", trackIndex);
					playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null)
						playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
					// The play intent carries the playlist id, the manager action prefix, an
					// optional title and a PendingIntent that reloads the saved playlist.
					playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio87337_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
						playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", trackTitle);
					Intent loadIntent = Radio87337_PlaylistManager.createLoadIntent(this, "Radio87337_playlist.json");
					playerIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					pendingIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);

					if (pendingIntent != null)
					{
						// With the cache service bound the download is requested directly;
						// otherwise a DOWNLOAD command with auto-play is started.
						if (cacheService != null)
							cacheService.requestDownload(selectedItem.uri, false, true, pendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio87337");
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case CONTEXT_GROUP_ITEM_DOWNLOAD_MEDIA:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					// Without a bound cache service, a DOWNLOAD command without auto-play is
					// started after the switch.
					if (cacheService == null)
					{
						intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
					}
					else
						cacheService.downloadFile(selectedItem.uri);
				}
			}
			break;
		case CONTEXT_GROUP_ITEM_DELETE_MEDIA:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null)
				{
					// Without a bound cache service, a DELETE command is started after the switch.
					if (cacheService == null)
					{
						intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", selectedItem.uri);
					}
					else
						cacheService.deleteCacheFile(selectedItem.uri);
				}
			}
			break;
		case CONTEXT_GROUP_ITEM_STOP_DOWNLOAD:
			// Cancelling a download needs the bound cache service; there is no intent fallback.
			if (cacheService != null)
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case CONTEXT_GROUP_ITEM_PLAY_TRACK:
		case CONTEXT_GROUP_ITEM_RESUME_TRACK:
			// Play and resume both restart the chosen track through playTrack.
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio87337");
			break;
		case CONTEXT_GROUP_ITEM_PAUSE:
			if (audioService != null && playlist != null)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (playingThisPlaylist)
				{
					// Pause and stop are sent only for the track that is current on the service's
					// copy of this playlist.
					if (playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
			}
			break;
		case CONTEXT_GROUP_ITEM_STOP:
			if (audioService != null && playlist != null)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (playingThisPlaylist)
				{
					if (playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
			}
			break;
		case CONTEXT_GROUP_ITEM_REMOVE_MEDIA:
			if (audioService != null && playlist != null)
			{
				boolean removed = false;
				// Removing the current track stops playback first; in both cases the stored
				// download progress for the URI is reset to 0 and the rows redrawn.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					// Stop the track before removing it
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					removed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					removed = true;
				}
				if (removed)
				{
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (intent != null)
			startService(intent);
		return true;
	}

	/**
	 * Builds the now-playing text to share.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then
		// the URI if the item has a URL, all wrapped by listening_to.
		String nowPlayingText = "";
		if (item != null)
		{
			// Without a title the URI alone is used; a null item or empty URI leaves the inner
			// text empty.
			if (item.title != null && item.title.length() > 0)
			{
				nowPlayingText = item.title;
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean showArtist = false;
				boolean showAlbum = false;
				boolean showYear = false;
				if (trackArtist != null && trackArtist.length() > 0)
					showArtist = true;
				if (trackAlbum != null && trackAlbum.length() > 0)
					showAlbum = true;
				if (trackYear != null && trackYear.length() > 0)
					showYear = true;
				if (showArtist || showAlbum || showYear)
				{
					nowPlayingText += " (";
					if (showArtist)
					{
						nowPlayingText += trackArtist;
						if (showAlbum)
							nowPlayingText += ", " + trackAlbum;
						if (showYear)
							nowPlayingText += ", " + trackYear;
					}
					else if (showAlbum)
					{
						nowPlayingText += trackAlbum;
						if (showYear)
							nowPlayingText += ", " + trackYear;
					}
					else if (showYear)
						nowPlayingText += trackYear;
					nowPlayingText += ")";
				}
				if (item.hasUrl())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
				nowPlayingText = item.uri;
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Stops the refresh animation.
	 */
	private void stopRefreshAnimation()
	{
		// Collapsing the refresh action view ends the spinner; the deferred-start flag is cleared
		// either way.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Starts the refresh animation, or remembers to start it once the menu item is ready.
	 */
	private void startRefreshAnimation()
	{
		// Without a menu item yet, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Restores the list view scroll position
	 */
	private void restoreListScroll()
	{
		// Reads the activity-private listIndex written by saveListState, defaulting to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int savedListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedListIndex);
		}
	}

	/**
	 * Saves the list view scroll position and the playlist state
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, or the list is empty, and is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
				firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						// The playlist's playback state name and current index are saved alongside
						// the scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		// Mode 0 is Context.MODE_PRIVATE; the file holds the shuffle and repeat preferences.
		return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode.
		Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		// Sync with playlist and service
		if (playlistMode == null)
		{
			// Without a stored mode: the playlist's mode, then the service's, then SEQUENTIAL.
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Kick off the job to reload the playlist
	 */
	private void refreshPlaylist()
	{
		// Uses the application context so the expand request does not hold this activity.
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87337_PlaylistManager.class);

		// Set up the properties for the generator
		Playlist.PlaylistExpander generator = new Playlist.PlaylistExpander(this);
		// A shell playlist with the same id and modes is handed to the manager before the resource
		// arrays to expand are sent.
		generator.id = "Radio87337/radio_playlist_2";
		generator.source = Playlist.PlaylistSource.AUTOMATIC;
		generator.shuffleMode = getPlaylistMode();
		generator.repeatMode = Playlist.RepeatMode.OFF;
		generator.ownerClassName = getClass().getName();

		// Tell the playlist manager to use these values
		Playlist parcel = generator.build();
		Radio87337_PlaylistManager.setCurrentPlaylist(parcel);

		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87337_track_files);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87337_track_titles);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87337_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87337_track_types);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87337_playlist.json");
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start it
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the playlist manager to save the current playlist
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87337.PlaylistManager.action.SAVE", null, this, Radio87337_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87337_playlist.json");
		// The manager reads the playlist from its static holder, so it must be set before the SAVE
		// command starts.
		Radio87337_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts blinking the time field
	 */
	private void startBlink()
	{
		// blinkHelper drives the blinking by running its runnable.
		if (blinkHelper != null)
			blinkHelper.start();
	}

	/**
	 * Stops the blinking and makes the time field visible
	 */
	private void resetBlinkView()
	{
		// Blinking stops only when the time view exists; the view is then forced visible.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns whether external storage is available for read and write access
	 */
	private static boolean isExternalStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
			return true;
		return false;
	}

	/**
	 * Resets the SeekBar to the default state for the no-track-playing..
	 */
	private void resetSeekBar()
	{
		// The seek bar is looked up lazily; the time text resets even without one.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Returns whether the device has telephony support.
	 */
	private boolean hasCellularNetwork()
	{
		// Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE returns
		// false.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (TelephonyManager.PHONE_TYPE_NONE == telephonyManager.getPhoneType())
				result = false;
		}
		return result;
	}

}
