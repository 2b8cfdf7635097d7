/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, driving playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is either built at creation from resource arrays or, when expandable, loaded, expanded and saved
 * by Radio87354_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Service broadcasts update the title, time, seek bar and buttons only
 * while the service holds this activity's own playlist. onStart binds both services and registers
 * three receivers, onStop undoes them, and CacheSyncTask reconciles per-track cache state after
 * each bind and state change.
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
 * Acts as the click listener for its own control buttons and as the PlaylistAdapter's item click
 * and context menu listener, so row taps arrive in onItemClick and long-press menus are built in
 * onCreateItemContextMenu with the row index carried as each menu item's id.
 */
public class Radio87354
	extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Keys under which onSaveInstanceState stores the title text and the refresh flags and
	 * onCreate reads them back; a key changed on one side only drops that value after recreation.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Keys in this activity's own getPreferences file; saveListState writes all three, and
	 * restoreListPosition reads listIndex back to scroll the list.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";

	/**
	 * Extra names put on intents sent to AudioService, AudioCacheService and the playlist manager;
	 * intent extras are looked up by key string, so each value here has to equal the key the
	 * receiving side reads.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app375028.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app375028.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev396765.app375028.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev396765.app375028.extra.AUTOPLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME";
	/**
	 * File name passed to every load, save and expand request and to the reload intent built for
	 * download-and-play, and the id given to each playlist this activity builds.
	 */
	private static final String PLAYLIST_FILENAME = "Radio87354_playlist.json";
	private static final String PLAYLIST_ID = "Radio87354/radio_playlist_1";
	/**
	 * Age limit passed to loadPlaylist: 86400000 ms is 24 × 60 × 60 × 1000, one day. onCreate
	 * passes 0 instead while a track info dialog is showing or being fetched, and onRestart uses
	 * this value when the manager reports a saved list.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	// player type that the audio service uses for this activity
	private static final int RADIO_PLAYER_TYPE = 3;

	/**
	 * Managed dialog ids for showDialog; TrackMetadataCallback and TrackInfoErrorRunnable call
	 * removeDialog(3) and showDialog(2) with literals equal to these, so renumbering here means
	 * changing those calls too.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The first three serve both as permission request codes and as the selector for ringtone,
	 * notification or alarm in requestWriteExternalPermission and onRequestPermissionsResult; 50
	 * marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	private static final int REQUEST_CODE_SETTINGS = 50;

	/**
	 * Context menu group ids: onContextItemSelected switches on the group id to pick the action
	 * and reads the playlist index from the item id, as onCreateItemContextMenu sets it.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_FROM_HERE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_PLAYBACK_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE_FILE = 19;

	private static boolean firstRun = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int mToolbarColor;
	/**
	 * Last text put into the title view, kept even when the view is absent so it can be saved in
	 * onSaveInstanceState and compared against the no_track string by the service receiver.
	 */
	private String statusText;
	/**
	 * Set on connect and cleared in onDestroy; serviceBound, not this field, tells whether a
	 * binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop;
	 * onStart checks it so the cache service is bound only once.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before creating a
	 * new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and refilled by
	 * updatePrefsAfterReadingTrackInfo; onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved with the instance state and reapplied after
	 * layout when a description is shown; refreshTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Fields shown in the track info dialog, written by showTrackInfo and the lookup callbacks and
	 * saved and restored across recreation; a null or empty value hides that section of the
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is pending, and it is saved as a
	 * parcelable so a recreated activity knows a lookup was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by finishTrackInfoLookup.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Set by TrackInfoLoadListener.onError to the page text it reports; isNewBadPage returns false
	 * for a uri equal to it, which makes onPrepareDialog show empty info without starting another
	 * stream lookup.
	 */
	volatile String lastBadPageHtml;
	/**
	 * Whether the track list comes from the playlist manager rather than being built directly from
	 * resources; decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 start once both the playlist and the service are available; onCreate
	 * sets it false, and the connection callback or refreshPlaylistView clears it after acting.
	 */
	private boolean pendingAutoPlay;
	private boolean retainedInstance;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made while refreshMenuItem was still null;
	 * onCreateOptionsMenu starts the animation when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it when the playlist is
	 * expandable, and it survives recreation through the saved state.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader loadTask;
	private SeekBar mSeekBar;
	private TextView mTimeView;
	private TextView mTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mStopButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and it is passed
	 * back to AppInfo.getAppName when building fallback share text.
	 */
	int accentIndex = -1;
	/**
	 * Hold a sound request across the permission dialogs and the write-settings screen: the
	 * request code and the playlist index passed as trackIndex; -1 in either means no request is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint values that applyThemeColor overwrites, which onCreate calls before the controls are
	 * shown.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBindPending is set before bindService and serviceBound once connected; onStart binds
	 * only when both are false, so a bind still in flight is not repeated, and onStop resets both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick so the time view alternates between visible and invisible while
	 * paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start;
	 * onServiceConnected or refreshPlaylistView plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, records the service, refreshes the controls, resumes blinking if this list is
	 * paused, then reconciles the two playlists and runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService =
				(AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();
			// Paused playback of this list shows as a blinking time view, the same as a Paused
			// broadcast produces.
			boolean paused = false;
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					paused = true;
				}
			}
			if (paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Playlist reconciliation: a service with no list or an empty one gets this activity's
			// list; a service already holding the same list is adopted, so activity and service
			// share one instance, current index and state, and the adapter is pointed at it; a
			// different non-empty list is left untouched.
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoStart(false);
					} else {
						boolean isSame = playlist.isSameAs(audioServicePlaylist);
						if (isSame) {
							playlist = audioServicePlaylist;
							audioService.playerType = RADIO_PLAYER_TYPE;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					}
					// An explicit track index wins over pendingAutoPlay, which plays index 0; both
					// are cleared so the autoplay happens once even if the service reconnects.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					} else if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file before requesting this activity's own cache data, then starts
	 * a sync so the rows reflect what is on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			{
				String filename = "audio_cache.dat";
				audioCacheService.setCurrentCache(filename);
			}
			String playlistFilename = "Radio87354_cache.dat";
			audioCacheService.requestLoad(playlistFilename);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Its runnable flips the time view's visibility using blinkVisible; the service receiver
	 * starts it on Paused and stops it on Playing, Stopped and Preparing, setting the view visible
	 * again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (mTimeView != null) {
				mTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reschedules itself only while the service
	 * reports playing, so a pause or stop ends the loop with no extra cleanup; a position of -1
	 * shows 0:00 and the seek bar clamps the -1 to its minimum. It posts on the seek bar when that
	 * exists, otherwise on the time view.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (mSeekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						mSeekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						mSeekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
					return;
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					mTimeView.postDelayed(mProgressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Dispatches the control buttons by view id; play, pause and stop act only when the service is
	 * known, while prev and next fall back to moving this list's own cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this list first, then a play intent carrying the list's
					// current index, 0 when there is no list, and the radio player type.
					Intent playIntent;
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87354");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent;
					pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent;
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list the service moves the track; otherwise
				// only the local cursor moves and the rows are redrawn, with nothing sent to the
				// service.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent;
					prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent;
					nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes starting from getPlaybackOrder; setPlaybackOrder
				// then updates both lists, saves the choice and shows the toast.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The starting mode is the list's current mode, so each tap moves to the next
				// case.
				Playlist.RepeatMode repeatMode;
				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	/**
	 * Builds the menu from current flags: share is pinned to the action bar or removed, refresh is
	 * kept only when needRefresh is set, and a refresh started before the menu existed begins
	 * animating once refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * consumed tells the caller whether the item was handled here; when it stays false the
	 * superclass gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.share:
		{
			// Share text prefers what the service is playing: the now-playing text unless it is
			// the no_track string, followed by the item's uri. For text Morning Show and uri
			// stream/a the result is listening_to(Morning Show), a space, then stream/a. Without a
			// service track it uses the list's current item, and with neither the app name.
			String sharedText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, title);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem current = playlist.getCurrentItem();
				sharedText = getListeningText(current);
			}
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, accentIndex));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(sendIntent);
			consumed = true;
		}
		break;
		// Only informs the user; no scrolling happens here.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		// Saves the list position first, so refreshPlaylistView can scroll back to it when the
		// expanded list arrives, then asks the manager to rebuild the list from resources.
		case R.id.refresh:
		{
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio87354");
			Analytics.logEvent("Radio", "Refresh", null);
			consumed = true;
		}
		break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		default:
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio87354_activity_title);
	}

	/**
	 * Returning from the system write-settings screen: if the permission is now held and a request
	 * is still pending, the flow continues to the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackType != -1) {
					requestWriteExternalPermission(pendingRequestCode, pendingTrackType);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A grant result of 0 is PERMISSION_GRANTED; on a grant the stored index is used to set the
	 * matching sound type. The pending request is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	/**
	 * The item id carries the playlist index; an id of -1 is not a track entry and goes to the
	 * superclass, otherwise the group id chooses the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		int index = -1;
		if (id != -1) {
			index = id;
		}
		if (index == -1) {
			consumed = super.onContextItemSelected(item);
		} else {
			int i = index;
			int groupId = item.getGroupId();
			switch (groupId) {
			// Only stores the item and opens the progress dialog; the lookup itself starts in
			// onPrepareDialog.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(index);
					if (trackInfoItem != null) {
						pendingItem = trackInfoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Setting a sound needs two permissions in turn: system settings write access first,
			// through the settings screen when missing, then storage write access. The flag that
			// governs whether the entry is offered is checked again here.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWriteExternalPermission(REQUEST_CODE_RINGTONE, i);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, i);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWriteExternalPermission(REQUEST_CODE_NOTIFICATION, i);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, i);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWriteExternalPermission(REQUEST_CODE_ALARM, i);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, i);
					}
				}
				break;
			// Builds a plain-text send intent from getListeningText, with a toast when there is no
			// list or no item at the index.
			case CONTEXT_MENU_SHARE:
			{
				Intent sendIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String sharedText = getListeningText(audioItem);
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, accentIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
			}
			break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_FROM_HERE:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87354");
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Deletion goes through the bound cache service when present, otherwise through a
			// DELETE command started on the cache service with the item's uri.
			case CONTEXT_MENU_DELETE_CACHE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;
			// Download then play: builds a PendingIntent asking AudioService to play this index
			// with the list's id and title, plus a second PendingIntent that reloads the saved
			// playlist, and hands the first to the cache service for after the download. Each gets
			// its own RequestCodes.next() value, since PendingIntents differing only in extras
			// count as the same one. Live streams and non-downloadable items are skipped.
			case CONTEXT_MENU_DOWNLOAD_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int playRequestCode = RequestCodes.next();
						Playlist parentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, index);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
						if (parentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", parentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio87354_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Radio87354_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio87354");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// When the item is the service's current track of this list, playback stops before its
			// stored progress is zeroed; for any other item only the cache progress is reset. Rows
			// are redrawn only if something changed.
			case CONTEXT_MENU_RESET_PLAYBACK_POSITION:
			{
				boolean update = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						update = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Pause and stop act only on the service's current track of this list; on any other
			// row they do nothing.
			case CONTEXT_MENU_PAUSE:
			{
				boolean isCurrent = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
				if (isCurrent) {
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case CONTEXT_MENU_STOP:
			{
				boolean isCurrent = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
				if (isCurrent) {
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			// Queues a download without playback, through the bound cache service or a DOWNLOAD
			// command with autoplay off.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			default:
			{
				consumed = super.onContextItemSelected(item);
			}
			break;
			}
		}
		return consumed;
	}

	/**
	 * Sets up the controls and the list, restores dialog and refresh state, then either requests a
	 * playlist load or builds the list from resources, and finally applies volume, ad, rotation
	 * and theme settings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio87354_activity_title);
		{
			// The controls layout is swapped into the stub before the buttons are looked up, since
			// they exist only after inflation.
			ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
			if (audioControlsStub != null) {
				audioControlsStub.setLayoutResource(R.layout.radio_controls);
				audioControlsStub.setInflatedId(View.NO_ID);
				View inflatedView = audioControlsStub.inflate();
				if (inflatedView == null) {
					audioControlsStub.setVisibility(View.GONE);
				}
			}
			if (mPlayButton == null) {
				mPlayButton = (ImageButton) findViewById(R.id.play);
			}
			if (mPlayButton != null) {
				mPlayButton.setOnClickListener(this);
			}
			if (mPauseButton == null) {
				mPauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (mPauseButton != null) {
				mPauseButton.setOnClickListener(this);
			}
			if (mStopButton == null) {
				mStopButton = (ImageButton) findViewById(R.id.stop);
			}
			if (mStopButton != null) {
				mStopButton.setOnClickListener(this);
			}
		}
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		if (accentIndex == -1) {
			accentIndex = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo = false;
		// A restored pendingItem marks a lookup that was interrupted by recreation; it also makes
		// onCreate pass a 0 age limit below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay from the launch intent applies only on a fresh start, so recreation after a
			// rotation does not restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		{
			// If the manager is idle, an expandable list is loaded from its saved file while a
			// fixed list is built from the four resource arrays at once. If it is already loading
			// or expanding, its result arrives by broadcast, so only the refresh flags are set on
			// a fresh start and the animation resumes when it is expanding.
			if (!Radio87354_PlaylistManager.isLoadingOrExpanding(this)) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio87354_track_types, R.array.Radio87354_track_files);
				if (playlistExpandable) {
					needRefresh = true;
					{
						// The one-day limit normally applies; while track info is showing or being
						// fetched 0 is passed instead.
						long maxFileAgeMillis = 0L;
						if (!showingTrackInfo && !gettingTrackInfo) {
							maxFileAgeMillis = PLAYLIST_MAX_AGE_MILLIS;
						}
						loadPlaylist(maxFileAgeMillis);
					}
				} else {
					Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
					builder.id = PLAYLIST_ID;
					builder = builder
						.fromResources(
							this,
							R.array.Radio87354_track_files,
							R.array.Radio87354_track_titles,
							R.array.Radio87354_track_descriptions,
							R.array.Radio87354_track_types);
					builder.source = Playlist.PlaylistSource.AUTOMATIC;
					builder.shuffleMode = getPlaybackOrder();
					builder.repeatMode = Playlist.RepeatMode.OFF;
					builder.ownerClassName = getClass().getName();
					playlist = builder.build();
					refreshPlaylistView();
				}
			} else {
				if (savedInstanceState == null) {
					playlistExpandable = Playlist.isExpandable(this, R.array.Radio87354_track_types, R.array.Radio87354_track_files);
					needRefresh = playlistExpandable;
				}
				if (Radio87354_PlaylistManager.isExpanding(this)) {
					startRefreshAnimation();
				}
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyThemeColor take the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: this runs once per id until removeDialog discards it, and onPrepareDialog
	 * runs on each show. Both ways of closing the info dialog clear showingTrackInfo so it is not
	 * shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialog = dialogBuilder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
		}
		break;
		case DIALOG_GETTING_TRACK_INFO:
		{
			// Cancelling the progress dialog cancels the lookup, forgets the item and removes the
			// dialog, so the next show builds a fresh one and onPrepareDialog starts a new lookup.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * Copies the track info fields into the dialog view, but only while the dialog is marked
	 * showing and its view exists. The title falls back to a fixed string; for artist, album,
	 * year, stream stats and description, a null or empty value hides heading, divider line and
	 * text together, and a value shows all three.
	 */
	void updatePrefsAfterReadingTrackInfo() {
		if (showingTrackInfo && trackInfoView != null) {
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll to the saved offset is posted so it runs after the new
						// description text has been laid out.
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
				}
			}
		}
	}

	/**
	 * Runs on every showDialog: for the info dialog it refills the view, and for the progress
	 * dialog it starts the lookup chosen by the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
		{
			updatePrefsAfterReadingTrackInfo();
		}
		break;
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams use StreamInfoTask unless the uri equals lastBadPageHtml, in which
				// case empty info is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadPage(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoLoadListener(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackMetadataCallback listener = new TrackMetadataCallback(this, audioItem);
					// Asset tracks are read through a file descriptor from the app's assets,
					// prefixed by the playlist folder when one is set; for folder radio and uri
					// a.mp3 the asset name is radio/a.mp3. Other tracks are looked up by uri with
					// RemoteTrackInfoTask.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetFileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFileName);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no item to look up, a runnable is posted to report it and the failure is
				// logged.
				if (handler != null) {
					handler.post(new TrackInfoUnavailableRunnable(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		break;
		default:
			break;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainedInstance = false;
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87354");
	}

	/**
	 * Preferences file holding the shuffle and repeat modes, separate from the getPreferences file
	 * used for list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * On return from the background, an expandable list follows the manager's status: after an
	 * expansion the list is expanded again, after a save it is reloaded with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio87354_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view, since user scrolling does not update
	 * trackInfoScrollY.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadPageHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			View dialog = trackInfoView;
			if (dialog != null) {
				View scrollView = dialog.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START intent carrying the radio player type, binds the cache
	 * service, and registers the audio, ringtone and playlist receivers with the local broadcast
	 * manager. Each step is guarded so a repeated onStart does not bind or register twice; the
	 * player type preference is reread every time.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent i = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
			i.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
			bindService(i, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, iFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, iFilter);
		}

		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		// Reverses onStart: saves an expandable list unless the manager is already saving or
		// expanding, cancels the cache sync, unbinds both services and unregisters the receivers;
		// title and seek bar references are dropped so they are looked up again.
		super.onStop();

		if (playlistExpandable) {
			if (!Radio87354_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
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

		// The progress loop ends here; onStart's updateNowPlayingUi starts it again.
		if (mTimeView != null)
			mTimeView.removeCallbacks(mProgressUpdater);

		mTitleView = null;
		mSeekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any lookup so its completion callback is not delivered to this destroyed instance.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Clears the lookup state at once and does the dialog work on the handler. Without stream info
	 * the title is the item title and the stats section is empty; otherwise a non-empty song title
	 * follows a blank line, so Station and Tune give Station, a blank line, Tune, and the stats
	 * become five lines: status, current and unique listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo track) {
		finishTrackInfoLookup();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String title;
					String lineSeparator = System.getProperty("line.separator");
					// TrackInfo.empty() is compared by identity, so only that exact instance
					// counts as no info.
					if (track == null || track == TrackInfo.empty()) {
						title = item.title;
						trackInfoShoutcast = "";
					} else {
						if (track.getSongTitle().length() > 0) {
							title = item.title + lineSeparator + lineSeparator + track.getSongTitle();
						} else {
							title = item.title;
						}
						trackInfoShoutcast = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, track.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, track.bitrate);
					}
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					refreshTrackInfo();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether the uri now equals lastBadPageHtml.
					String action = isNewBadPage(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logEvent("Radio", "Show Track Info", action);
				}
			});
		}
	}

	/**
	 * Ends the running lookup.
	 */
	void finishTrackInfoLookup() {
		trackInfoTask = null;
		pendingItem = null;
	}

	void refreshTrackInfo() {
		// A newly shown dialog starts scrolled to the top.
		trackInfoScrollY = 0;
	}

	/**
	 * Collapsing the action view ends the progress display; the deferred request is dropped too so
	 * a later menu rebuild does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Expanding the refresh item's action view shows progress; before the menu exists the request
	 * is kept in startProgressWhenReady instead.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot before the SAVE
	 * command starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.action.SAVE", null, this, Radio87354_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Radio87354_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sends the file name and the age limit as extras; the outcome arrives at
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxFileAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.action.LOAD", null, this, Radio87354_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes a list built without resources but with this activity's id, modes and owner to the
	 * manager, sends the four resource array ids for it to fill, asks for a save afterwards, and
	 * starts the refresh animation until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87354_PlaylistManager.class);
		{
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			builder.id = PLAYLIST_ID;
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getPlaybackOrder();
			builder.repeatMode = Playlist.RepeatMode.OFF;
			builder.ownerClassName = getClass().getName();
			Radio87354_PlaylistManager.setCurrentPlaylist(builder.build());
		}
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87354_track_files);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87354_track_titles);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87354_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87354_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and swaps the list into it afterwards, then restores the
	 * scroll position. Autoplay runs only when the service is stopped, or paused on another list,
	 * so it never interrupts playback; a pending track index is dropped either way. With no list
	 * or no service nothing is consumed, leaving autoplay to onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (mRecyclerView == null) return;
		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87354));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * A saved PLAYLIST_MODE name is converted with valueOf, which throws for a name that is not a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		// Without a saved mode it comes from this activity's list, then the service, else sequential.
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

	/**
	 * Scrolls to the saved first visible row, or row 0 when nothing has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt(KEY_LIST_INDEX, 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
	 * which is stored as 0; commit writes synchronously before the caller continues.
	 */
	private void saveListState() {
		if (mLayoutManager != null) {
			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// hands a freshly loaded playlist to the audio service, keeping the service's current track selected
	void syncPlaylist(Playlist newPlaylist) {
		// When the service's list differs from both the old and new lists, the service is left
		// alone. Otherwise the current track is kept: the service list's index is reused if it
		// still holds the service's current item, else the item is searched in the new list by
		// value, then by uri. If index 4 no longer holds it and the new list has it at 2, the new
		// index becomes 2; an invalid index changes nothing.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}

	/**
	 * Cancels any previous run so only the newest sync updates the rows.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Stores the text even when the view is not found, so it can be saved and applied later.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (mTitleView == null) {
			mTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTitleView != null) {
			mTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (mTimeView == null) {
			mTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (mTimeView != null) {
			mTimeView.setText(text);
		}
	}

	/**
	 * Returns false for a null uri or one equal to lastBadPageHtml, true otherwise.
	 */
	private boolean isNewBadPage(String url7) {
		boolean isValid = url7 != null;
		if (isValid) {
			isValid = !url7.equals(lastBadPageHtml);
		}
		return isValid;
	}

	/**
	 * Handles service broadcasts only while the service holds this activity's list, so events from
	 * another list's playback never touch these controls.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			// State changes drive the buttons, blinker, seek bar and title; after any state the
			// rows are redrawn and a cache sync runs so each row's play state follows the service.
			if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinker != null && mTimeView != null) {
						blinker.stop();
						mTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// Stopped resets progress to 0:00 and blanks the title unless it already shows the
				// no_track text.
				case Stopped:
					if (mSeekBar == null) {
						mSeekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (mSeekBar != null) {
						mSeekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && mTimeView != null) {
						blinker.stop();
						mTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
					}
					break;
				// Preparing shows the service's now-playing text and the pause button before audio
				// starts.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && mTimeView != null) {
						blinker.stop();
						mTimeView.setVisibility(View.VISIBLE);
					}
					if (mSeekBar != null) {
						mSeekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action)) {
				if (mSeekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTitleText(text);
			} else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a null message leaves it unchanged.
				String message = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reuses one Toast so repeated taps replace its text rather than queueing messages; null or
	 * empty messages are ignored.
	 */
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
	 * The same click listener serves both buttons and branches on which button was pressed.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then asks for storage write permission when it is not held: through a
	 * rationale dialog when the system says one should be shown, otherwise directly, and the
	 * answer returns to onRequestPermissionsResult under requestCode. When the permission is
	 * already held, the sound is set at once and the request cleared.
	 */
	private void requestWriteExternalPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio87354.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackType = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_NOTIFICATION:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_ALARM:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackType = -1;
	}

	/**
	 * Opens the system screen that lets this package modify system settings; its result returns to
	 * onActivityResult with REQUEST_CODE_SETTINGS, which continues to the storage step. Declining
	 * or cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
						startActivityForResult(intent, REQUEST_CODE_SETTINGS);
						return;
					}
					default:
						pendingRequestCode = -1;
						pendingTrackType = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackType = -1;
				}
			});
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a phone
	 * radio when a ringtone is wanted; each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Below API 23 there is no runtime check for this permission, so it returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Pause shows only when playing and the service holds this list; in every other case play
	 * shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Updates controls only for this list's playback. The title is written only when mTitleView is
	 * null, which playTrack and onStop arrange; the progress loop is removed before it is posted
	 * so at most one copy is scheduled.
	 */
	void updateNowPlayingUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (mTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying()) {
					if (mTimeView != null) {
						mTimeView.removeCallbacks(mProgressUpdater);
						mTimeView.postDelayed(mProgressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Moves the local cursor, then, if the adapter has an item there and the service is known,
	 * hands the list over and sends a play command for that index. mTitleView is cleared so the
	 * next update rewrites the title; when not yet bound, the play intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = RADIO_PLAYER_TYPE;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				startService(i);
				mTitleView = null;
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(i, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int type;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			type = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			type = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(type);
	}

	/**
	 * Each entry carries the row index as its id for onContextItemSelected. The ringtone entry
	 * needs both its flag and a phone radio; with no list or an invalid index no entries are
	 * added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Applies the manager's results. isCurrent is computed against the old list before it is
	 * replaced and stays false without a service, so the later setPlaylist call runs only with a
	 * service present.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded list gets repeat OFF and the saved shuffle order, is synced to the service,
			// shown, and saved back.
			if ("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isCurrent = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					isCurrent = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio87354_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					{
						if (isCurrent) {
							audioService.setPlaylist(playlist);
							audioService.playerType = RADIO_PLAYER_TYPE;
						}
					}
					updateNowPlayingUi();
					boolean paused = false;
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							paused = true;
						}
					}
					if (paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load but without saving here, since the expand request already
				// asked for a save; the refresh animation stops whether or not a list arrived.
				boolean isCurrent = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					isCurrent = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio87354_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					{
						if (isCurrent) {
							audioService.setPlaylist(playlist);
							audioService.playerType = RADIO_PLAYER_TYPE;
						}
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev396765.app375028.Radio87354.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error ends the refresh animation; other statuses are ignored.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Updates this list and the service's list, then persists the mode under PLAYLIST_MODE, which
	 * getPlaybackOrder reads first from then on.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the service and this list, then persists the mode under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True only when the service is known, this list exists and the service holds the same list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		if (audioService != null) {
			isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		}
		return isCurrent;
	}

	/**
	 * A background of -1 leaves the controls bar color as it is; the foreground color always goes
	 * to applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			mToolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(mToolbarColor);
			}
		}
		applyThemeColor(fgColor);
	}

	/**
	 * Reconciles each row's cache record with the disk and the service on a background thread and
	 * returns whether anything changed; onPostExecute redraws the rows unless cancelled. The loops
	 * check isCancelled per item so a newer sync stops this one early.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Radio87354 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageMounted = isExternalStorageMounted();
				boolean isOnline = NetworkState.isDownloadAllowed();
				// Without a service only file presence is checked, no playback states are touched.
				if (activity.audioService == null) {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// With storage unmounted, or with no file name or file, a kept
									// item loses its keep flag.
									boolean deleteItem = !storageMounted;
									if (!deleteItem) {
										if (activity.audioCacheService == null) {
											deleteItem = true;
										} else {
											if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
												deleteItem = true;
											} else {
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												if (!file.exists()) {
													deleteItem = true;
												}
											}
										}
									}
									if (deleteItem) {
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								} else {
									// A downloaded item whose file is gone, or seen with storage
									// unmounted, falls back to NONE; otherwise it is marked as kept.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean deleteItem = !storageMounted;
										if (!deleteItem) {
											if (activity.audioCacheService == null) {
												deleteItem = true;
											} else {
												if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
													deleteItem = true;
												} else {
													File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
													if (!file.exists()) {
														deleteItem = true;
													}
												}
											}
										}
										if (deleteItem) {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService.setItemFlag(url, true);
										}
										modified = true;
									}
								}
							}
						}
					}
				} else {
					// With a service the same file checks run, plus playback states; currentItem
					// is AudioItem.empty() when the service holds another list.
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									boolean deleteItem = !storageMounted;
									if (!deleteItem) {
										if (activity.audioCacheService == null) {
											deleteItem = true;
										} else {
											if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
												deleteItem = true;
											} else {
												File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												if (!file.exists()) {
													deleteItem = true;
												}
											}
										}
									}
									if (deleteItem) {
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean deleteItem = !storageMounted;
										if (!deleteItem) {
											if (activity.audioCacheService == null) {
												deleteItem = true;
											} else {
												if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
													deleteItem = true;
												} else {
													File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
													if (!file.exists()) {
														deleteItem = true;
													}
												}
											}
										}
										if (deleteItem) {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										} else {
											activity.audioCacheService.setItemFlag(url, true);
										}
										modified = true;
									}
								}
								// When downloads are allowed, queued downloadable items are
								// started; otherwise a PLAYING or STREAMING mark on anything but
								// the service's current item becomes STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else {
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!isCurrent || !itemIsCurrent) {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
											modified = true;
										}
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live service state; a stopped current item keeps its status.
							if (isCurrent) {
								if (itemIsCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										}
										modified = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
										modified = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}
			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && modified && activity.mRecyclerView != null) {
				RecyclerView.Adapter mRecyclerViewAdapter = activity.mRecyclerView.getAdapter();
				if (mRecyclerViewAdapter != null) {
					mRecyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Takes the text color from the toolbar theme when given -1, keeping the old color if that
	 * theme attribute is absent, derives a secondary color from it, tints the play, pause and stop
	 * buttons and colors the title and time text.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int swatchStyleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (swatchStyleResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, swatchStyleResId));
				primaryColor = themeColor;
			}
		} else {
			primaryColor = themeColor;
		}
		secondaryColor = primaryColor;
		int swatchStyleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (swatchStyleResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, swatchStyleResId), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		{
			TextView titleView = (TextView) findViewById(R.id.track_title);
			if (titleView != null) {
				titleView.setTextColor(primaryColor);
			}
			TextView timeView = (TextView) findViewById(R.id.time_current);
			if (timeView != null) {
				timeView.setTextColor(primaryColor);
			}
		}
		{
			ImageView stopButton = (ImageView) findViewById(R.id.stop);
			if (stopButton != null) {
				stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Builds share text as the title, then album, artist and year in parentheses separated by
	 * commas, then the uri. For title Song, album Live, year 1999 and uri a.mp3 it gives Song
	 * (Live, 1999) a.mp3. Without a title only the uri is used; the result is wrapped in
	 * listening_to.
	 */
	private String getListeningText(AudioItem audioItem) {
		String sharedText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String composite = audioItem.title + " (";
					if (hasAlbum) {
						composite += album;
						if (hasArtist) {
							composite += ", " + artist;
						}
						if (hasYear) {
							composite += ", " + year;
						}
					} else if (hasArtist) {
						composite += artist;
						if (hasYear) {
							composite += ", " + year;
						}
					} else if (hasYear) {
						composite += year;
					}
					composite += ")";
					sharedText = composite;
				} else {
					sharedText = audioItem.title;
				}
				if (audioItem.hasUrl()) {
					if (sharedText.length() > 0) {
						sharedText += " ";
					}
					sharedText += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				sharedText = audioItem.uri;
			} else {
				sharedText = "";
			}
		}
		return getString(R.string.listening_to, sharedText);
	}

	/**
	 * Routes a stream lookup result back to the activity for the item captured when the lookup
	 * started.
	 */
	static final class TrackInfoLoadListener implements TrackLoader.LoadListener {

		/**
		 * {@link Radio87354} instance which is active when this load listener is created.
		 */
		final Radio87354 radio;

		/**
		 * {@link AudioItem} instance which is active when this load listener is created.
		 */
		final AudioItem item;

		/**
		 * Constructor.
		 *
		 * @param radio The radio instance which is active when this load listener is created.
		 * @param item  The item instance which is active when this load listener is created.
		 */
		TrackInfoLoadListener(final Radio87354 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onLoaded(TrackInfo trackInfo) {
			// item is the track we're getting info for, and trackInfo is the TrackInfo object - if we do have it
			radio.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(final String html, final int errorCode) {
			// Error codes -3 and -1 record the reported page text as lastBadPageHtml; any other
			// code changes nothing.
			if (errorCode == -3 || errorCode == -1) {
				radio.lastBadPageHtml = html;
			}
		}
	}

	/**
	 * Applies file metadata: removes the progress dialog (3 equals DIALOG_GETTING_TRACK_INFO),
	 * fills the fields, marks the info dialog showing, resets the scroll and shows dialog 2,
	 * DIALOG_TRACK_INFO, whose onPrepareDialog fills the view.
	 */
	static final class TrackMetadataCallback implements MetadataCallback {

		/**
		 * {@link Radio87354} instance which is active when this callback is created.
		 */
		final Radio87354 radio;

		/**
		 * {@link AudioItem} instance which is active when this callback is created.
		 */
		final AudioItem item;

		/**
		 * Constructor.
		 *
		 * @param radio The radio instance which is active when this callback is created.
		 * @param item  The item instance which is active when this callback is created.
		 */
		TrackMetadataCallback(final Radio87354 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			radio.removeDialog(3);
			radio.finishTrackInfoLookup();
			radio.trackInfoTitle = item.title;
			if (metadata != null) {
				radio.trackInfoArtist = metadata.artist;
				radio.trackInfoAlbum = metadata.album;
				radio.trackInfoYear = metadata.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updatePrefsAfterReadingTrackInfo();
			radio.showingTrackInfo = true;
			radio.refreshTrackInfo();
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Posted when an asset cannot be opened; shows the info dialog with only the title and
	 * description, every other field empty.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		/**
		 * {@link Radio87354} instance which is active when this callback is created.
		 */
		final Radio87354 radio;

		/**
		 * {@link AudioItem} instance which is active when this callback is created.
		 */
		final AudioItem item;

		/**
		 * Constructor.
		 *
		 * @param radio The radio instance which is active when this callback is created.
		 * @param item  The item instance which is active when this callback is created.
		 */
		TrackInfoErrorRunnable(final Radio87354 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.finishTrackInfoLookup();
			radio.refreshTrackInfo();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updatePrefsAfterReadingTrackInfo();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
}
