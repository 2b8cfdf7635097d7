/*
 * Shows a fixed radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService is kept in step with the list by a background
 * CacheSyncTask. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Radio68129_PlaylistManager, whose local broadcasts
 * install the result through syncPlaylist and updateAdapter. Commands go to the audio service as
 * intents, and its state comes back as local broadcasts that AudioServiceReceiver turns into
 * button, title, time and blink updates. Service bindings and the three receivers are set up in
 * onStart and torn down in onStop. The context menu leads to the track info dialog, a ringtone
 * flow gated by the WRITE_SETTINGS and storage permissions, sharing, and cache downloads.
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
 * The activity is its own click listener for the play, pause and stop buttons and the adapter's
 * row click and context menu listener, so all list and control input arrives at the methods below.
 */
public class Radio68129 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean autoStartDone = true;
	/**
	 * Dialog ids for the deprecated showDialog API; the progress dialog id also triggers the
	 * loader in onPrepareDialog, so showing it starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static ParentChecker parentResolver = new ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not looked up yet; onCreate fills it with the app name resource, and the share
	 * actions use it for their fallback text.
	 */
	int fallbackTitleRes = -1;
	String trackInfoAlbum;
	private CacheSyncTask cacheSyncTask;
	private TrackInfoLoader cacheLoader;
	/**
	 * Ringtone request in flight: the group code (1 ringtone, 2 notification, 3 alarm) and the
	 * track index, kept while the user is away at the settings screen or the permission prompt; -1
	 * means none, and every finishing path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart and playTrack do not bind
	 * twice before onServiceConnected arrives.
	 */
	private boolean bindPending = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set true while the instance is being retained across a configuration change and back to
	 * false in onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Toggled by the blinker on each run to alternate the time text between visible and invisible
	 * while paused.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * True when a refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is there. Saved across recreation.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh menu item is kept; it is true only for expandable playlists.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Autoplay requests: autoPlayTrack is a track index from the launch intent, or -1 for none,
	 * and autoPlayPending asks for track 0. Both are consumed by updateAdapter or
	 * onServiceConnected, whichever runs with a service and a playlist.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private View trackInfoView;
	TrackInfoTask loadTask;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Last text passed to setTrackTitle, saved and restored so the title survives recreation and
	 * so Stopped handling can compare it with the no_track text.
	 */
	private String statusText;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				{
					if (this.canWriteSettings())
					{
						if (this.pendingRequestCode != -1 && this.pendingItemId != -1)
							this.setRingtoneOrRequestPermission(this.pendingRequestCode, this.pendingItemId);
					} else
					{
						this.pendingRequestCode = -1;
						this.pendingItemId = -1;
					}
					break;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means no primary color was found, so the music controls keep their background; the
		// accent color goes on to applyToolbarColors, where -1 makes it fall back to the toolbar
		// theme.
		if (primaryColor != -1)
		{
			this.toolbarColor = primaryColor;

			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		this.applyToolbarColors(accentColor);
	}

	@Override
	public void onClick(View view)
	{
		// A null view is ignored; otherwise the view id selects the control action.
		if (view != null) switch (view.getId())
		{
			case R.id.play:
				{
					// Play hands the local playlist to the service and starts the play action at
					// the playlist's current index, or 0 when there is no playlist, with player
					// type 3 both on the service field and in the intent.
					if (this.audioService != null)
					{
						this.audioService.setPlaylist(this.playlist);
						this.audioService.playerType = 3;

						Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
						this.startService(intent);

						getEventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio68129");
					}
					break;
				}
			case R.id.pause:
				{
					if (this.audioService != null)
					{
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;
				}
			case R.id.stop:
				{
					if (this.audioService != null)
					{
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					break;
				}
			// If the service is playing this same playlist the service moves the track; otherwise
			// only the local cursor moves and the rows are redrawn so the highlighted track
			// follows.
			case R.id.prev:
				{
					if (this.isPlayingThisPlaylist())
					{
						Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else
					{
						if (this.playlist != null)
						{
							this.playlist.previous();

							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
			// Same split as previous: the service advances when it owns this playlist, otherwise
			// the local cursor advances with reason MANUAL.
			case R.id.next:
				{
					if (this.isPlayingThisPlaylist())
					{
						Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					} else
					{
						if (this.playlist != null)
						{
							this.playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
			case R.id.indicator_shuffle:
				{
					// Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to
					// SEQUENTIAL, and the toast confirms the new state.
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else
					{
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
			case R.id.indicator_repeat:
				{
					// mode is the local playlist's repeat mode, or OFF without a playlist.
					Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

					// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					switch (mode)
					{
						case OFF:
							{
								this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
								break;
							}
						case ONE_TRACK:
							{
								this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
								break;
							}
						case ALL_TRACKS:
							{
								this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
								break;
							}
					}
					break;
				}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio68129_activity_title);

		// The music_controls stub is filled with the radio_controls layout; with NO_ID as the
		// inflated id the inflated root keeps the id from that layout, and the controls are hidden
		// if nothing was inflated.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not cached yet and gets this activity as its click
		// listener when found.
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		if (this.stopButton == null)
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (this.stopButton != null)
			this.stopButton.setOnClickListener(this);

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		// A vertical linear layout manager; saveScrollPosition and restoreScrollPosition go
		// through it.
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.fallbackTitleRes == -1)
			this.fallbackTitleRes = AppInfo.getAppNameResId(this);

		// Stays true unless the saved state holds a track info request in progress; when false,
		// the load below uses a max age of 0 instead of one day.
		boolean loadPlaylistData = true;

		// Restores what onSaveInstanceState wrote under the same keys, including the track info
		// dialog fields and the refresh flags.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
				loadPlaylistData = false;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again right away so the controls do not go blank after a
			// rotation.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// The autoplay track is read only on a fresh launch, not on recreation, so a rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// When the playlist manager is not already busy, an expandable playlist is loaded from its
		// saved file, and any other playlist is built at once from the resource arrays.
		if (!Radio68129_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68129_track_types, R.array.Radio68129_track_files);

			if (this.playlistExpandable)
			{
				this.refreshNeeded = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, passed to the manager as the
				// file's max age; 0 is sent while track info is restored or in progress.
				long maxAge = 0;
				if (loadPlaylistData && !this.showingTrackInfo)
					maxAge = 24 * 60 * 60 * 1000;
				this.loadPlaylist(maxAge);
			} else
			{
				// Built with the same playlist id, source, repeat mode and owner class as
				// expandPlaylist uses, then shown through updateAdapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio68129/radio_playlist_17";
				expander = expander.fromResources(this, R.array.Radio68129_track_files, R.array.Radio68129_track_titles, R.array.Radio68129_track_descriptions, R.array.Radio68129_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();

				this.playlist = expander.build();
				this.updateAdapter();
			}
		} else
		{
			// The manager is busy, so the playlist will arrive by broadcast; on a fresh launch
			// both flags are computed here, while after recreation the restored values are kept.
			if (savedInstanceState == null)
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68129_track_types, R.array.Radio68129_track_files);

			// An expansion already running shows the spinner now, or marks it pending until the
			// menu exists.
			if (Radio68129_PlaylistManager.isExpanding(this))
				this.startRefreshAnimation();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		// Reads the current rotation of the default display into displayRotation.
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		// -1 makes applyToolbarColors take the text color from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Creates each dialog once per id; the track info view is kept in trackInfoView so
		// updateTrackInfoViews and onSaveInstanceState can reach its children.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this) //
							.setTitle(R.string.track_info_dialog_title) //
							.setView(this.trackInfoView) //
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								// Both OK and cancel clear showingTrackInfo, so a later recreation
								// does not reopen the dialog.
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Radio68129.this.showingTrackInfo = false;
								}
							}) //
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									Radio68129.this.showingTrackInfo = false;
								}
							});
					return builder.create();
				}
			case DIALOG_TRACK_INFO_PROGRESS:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(this.getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					// Cancelling the spinner cancels the running loader and drops the requested
					// item; removeDialog throws away the cached dialog so the next request builds
					// a new one.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (Radio68129.this.loadTask != null)
							{
								Radio68129.this.loadTask.cancel(true);
								Radio68129.this.loadTask = null;
								Radio68129.this.trackInfoItem = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					});
					return dialog;
				}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareAction the share item is always shown as an action with its share icon;
		// otherwise it is removed.
		if (this.showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded; if a spinner was asked for before this
		// point, it starts now. Without the item refreshMenuItem is null and the spinner calls
		// only record progressPending.
		if (this.refreshNeeded)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
				startRefreshAnimation();
		} else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running track info loader and drops the item and service references before the
		// activity goes away.
		if (this.loadTask != null)
		{
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		switch (item.getItemId())
		{
			// The repeat items act only with a playlist present and show no toast; the mode is
			// still saved to preferences.
			case R.id.repeat_mode_off:
				{
					if (this.playlist != null)
					{
						this.setRepeatMode(Playlist.RepeatMode.OFF, null);
						processed = true;
					}
					break;
				}
			case R.id.repeat_mode_single:
				{
					if (this.playlist != null)
					{
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						processed = true;
					}
					break;
				}
			case R.id.repeat_mode_all:
				{
					if (this.playlist != null)
					{
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						processed = true;
					}
					break;
				}
			// The shuffle items change the mode but leave processed false, so super also receives
			// the item.
			case R.id.shuffle_mode_off:
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					processed = false;
					break;
				}
			case R.id.shuffle_mode_on:
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					processed = false;
					break;
				}
			// Refresh saves the list position first so the expanded list scrolls back there when
			// updateAdapter runs, then starts the manager's expansion and logs the event twice,
			// with and without the activity label.
			case R.id.refresh:
				{
					this.saveScrollPosition();
					this.expandPlaylist();

					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Refresh", "Radio68129");

					Analytics.logEvent("Radio", "Refresh", null);

					processed = true;
					break;
				}
			case R.id.share:
				{
					// The text comes from the service when it has a track: the now-playing text in
					// the listening_to string, unless it is empty or equals the no_track text,
					// followed by a space and the current item's uri when it has one. Otherwise
					// the local current item is formatted by buildNowPlayingText.
					String linkText = "";
					if (this.audioService != null && this.audioService.hasTrack())
					{
						String playingText = this.audioService.getNowPlayingText();
						if (playingText != null && playingText.length() > 0 && !playingText.equals(this.getString(R.string.no_track)))
						{
							linkText = this.getString(R.string.listening_to, playingText);
						}

						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasUrl())
						{
							if (linkText.length() > 0)
								linkText += " ";
							linkText += currentItem.uri;
						}
					} else if (this.playlist != null)
					{
						if (this.playlist.getCurrentIndex() != -1)
						{
							AudioItem currentItem = this.playlist.getCurrentItem();
							linkText = this.buildNowPlayingText(currentItem);
						}
					}
					// Nothing to share, so the text falls back to the listening_to string with the
					// app name.
					if (linkText.length() == 0)
					{
						String appName = AppInfo.getAppName(this, this.fallbackTitleRes);
						linkText = this.getString(R.string.listening_to, appName);
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, linkText);
					startActivity(intent);
					processed = true;
					break;
				}
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					processed = true;
					break;
				}
			case R.id.stop:
				{
					if (this.audioService != null)
					{
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
					processed = true;
					break;
				}
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		this.saveScrollPosition();

		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					this.updateTrackInfoViews();
					break;
				}
			case DIALOG_TRACK_INFO_PROGRESS:
				{
					final AudioItem item = this.trackInfoItem;
					if (item != null)
					{
						// Live streams are queried with StreamInfoTask unless their uri equals
						// lastBadHtml, the one whose info failed before; then empty info is shown
						// at once without a request.
						if (item.type.isLiveStream())
						{
							if (this.isDifferentFromLastBadHtml(item.uri))
							{
								this.trackInfoItem = item;
								StreamInfoTask task = new StreamInfoTask(new Radio68129_StreamInfoListener(this, item));
								this.loadTask = task;
								task.execute(item.uri);
							} else
							{
								this.showTrackInfo(item, TrackInfo.empty());
							}
						} else
						{
							this.trackInfoItem = item;
							Radio68129_MetadataCallback callback = new Radio68129_MetadataCallback(this, item);
							// Assets are opened from the app's assets through a file descriptor;
							// any other item is fetched by uri with RemoteTrackInfoTask. Each task
							// is kept in loadTask so cancel and onDestroy can stop it.
							if (item.isAsset())
							{
								AssetInfoTask task = new AssetInfoTask(callback);
								this.loadTask = task;

								try
								{
									String assetName = item.uri;
									// The playlist folder, when set and non-empty, prefixes the
									// asset name: folder "radio" and uri "a.mp3" give
									// "radio/a.mp3".
									String folderName = this.playlist != null ? this.playlist.folder : null;
									if (folderName != null && !"".equals(folderName))
									{
										assetName = folderName + "/" + assetName;
									}

									AssetFileDescriptor afd = this.getAssets().openFd(assetName);
									task.execute(afd);
								} catch (IOException e)
								{
									// The asset could not be opened, so the task is dropped and a
									// fallback runnable is posted to show what is known about the
									// item.
									e.printStackTrace();
									this.loadTask = null;
									this.trackInfoItem = null;
									if (this.handler != null)
										this.handler.post(new Radio68129_TrackInfoFallback(this, item));
								}
							} else
							{
								RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
								this.loadTask = task;
								task.execute(item.uri);
							}
						}
					} else
					{
						// No item was stored, so an error runnable is posted and the failure is
						// logged.
						if (this.handler != null)
						{
							this.handler.post(new Radio68129_TrackInfoError(this));
						}
						Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					}
					break;
				}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean processed = super.onPrepareOptionsMenu(menu);
		return processed;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setRingtoneForItem(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setRingtoneForItem(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					this.setRingtoneForItem(this.pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio68129_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				this.expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000;
				this.loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live dialog so the description reopens at the same
		// place after recreation.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with the START action and player type 3; serviceBound or
		// bindPending skips a second bind.
		if (!this.serviceBound && !this.bindPending)
		{
			this.bindPending = true;

			Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound)
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so each start and stop pair registers it once.
		if (this.audioServiceReceiver == null)
		{
			// Playback broadcasts from the audio service; AudioServiceReceiver acts on them only
			// while the service plays this playlist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}

		if (this.playlistManagerReceiver == null)
		{
			// Results of the playlist manager's load, save and expand work for this activity.
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
		}

		this.updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Radio68129_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds again.
		if (this.serviceBound)
		{
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (this.cacheBound)
		{
			this.unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping the cached title view makes the next updateNowPlayingUi set the title from the
		// service again.
		this.trackTitleView = null;
		// The progress loop ends here; the service connection in onStart starts it again.
		if (this.currentTimeView != null)
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		this.seekBar = null;

		this.stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
		{
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null)
			{
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs telephony; notification, alarm and share entries
			// depend only on their flags.
			if (this.ringtoneEnabled)
			{
				if (this.hasTelephony())
					menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled)
			{
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled)
			{
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled)
			{
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId != -1)
		{
			Intent intent = null;
			boolean editList = false;

			switch (item.getGroupId())
			{
				// Track info stores the item and shows the progress dialog, whose onPrepareDialog
				// starts the loader.
				case 6:
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							this.trackInfoItem = audioItem;
							this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;

				// Groups 1 to 3 first need permission to write system settings; without it the
				// user is sent to the settings screen and the request resumes in onActivityResult.
				case 1:
					if (this.ringtoneEnabled)
					{
						if (this.canWriteSettings())
							this.setRingtoneOrRequestPermission(1, itemId);
						else
							this.requestWriteSettingsPermission(1, itemId);
					}
					break;

				case 2:
					if (this.notificationEnabled)
					{
						if (this.canWriteSettings())
							this.setRingtoneOrRequestPermission(2, itemId);
						else
							this.requestWriteSettingsPermission(2, itemId);
					}
					break;

				case 3:
					if (this.alarmEnabled)
					{
						if (this.canWriteSettings())
							this.setRingtoneOrRequestPermission(3, itemId);
						else
							this.requestWriteSettingsPermission(3, itemId);
					}
					break;

				// Shares one track's text, falling back to the app name text when the built text
				// is empty; without a playlist or item a toast explains the error.
				case 4:
					if (this.shareEnabled)
					{
						Intent shareIntent = null;
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null)
							{
								String linkText = this.buildNowPlayingText(audioItem);
								if (linkText.length() == 0)
								{
									String appName = AppInfo.getAppName(this, this.fallbackTitleRes);
									linkText = this.getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							this.startActivity(shareIntent);
					}
					break;

				// Download then play: the play intent and a load intent for the saved playlist
				// file are wrapped in PendingIntents for the cache service to fire when the
				// download ends. Each PendingIntent gets its own RequestCodes.next() value so the
				// two are not treated as the same pending intent.
				case 11:
					{
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Live streams and items that are not downloadable are skipped.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;

								Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null)
								{
									playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio68129_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);

								Intent loadPlaylistIntent = Radio68129_PlaylistManager.createLoadIntent(this, "Radio68129_playlist.json");
								PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
								playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								// The request goes straight to the bound cache service, or through
								// a DOWNLOAD intent with AUTOPLAY true when it is not bound.
								if (pendingIntent != null)
								{
									if (this.audioCacheService != null)
										this.audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
									else
									{
										Intent cacheIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", pendingIntent);
										this.startService(cacheIntent);
									}

									getEventName();
									this.getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio68129");
								} else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							}
						}

						break;
					}
				// Download without playing; without a bound cache service the DOWNLOAD intent is
				// started at the end with AUTOPLAY false.
				case 12:
					{
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (this.audioCacheService != null)
									this.audioCacheService.downloadFile(audioItem.uri);
								else
								{
									intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
								}
							}
						}
						break;
					}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					{
						if (this.playlist != null && this.audioCacheService != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null)
							{
								this.audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}
				// Both groups play the chosen track and log a play event.
				case 14:
				case 15:
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio68129");
					break;

				// Pause acts only when the chosen row is the service's current track of this same
				// playlist; autostart is turned off first.
				case 16:
					{
						if (this.audioService != null && this.playlist != null)
						{
							boolean isThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
							boolean isThisTrack = isThisPlaylist && this.playlist.isCurrentIndex(itemId);
							if (isThisTrack)
							{
								this.audioService.playerType = 3;
								this.audioService.setAutoStart(false);
								intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							}
						}
						break;
					}
				// Stop, under the same rule as pause.
				case 17:
					{
						if (this.audioService != null && this.playlist != null)
						{
							boolean isThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
							boolean isThisTrack = isThisPlaylist && this.playlist.isCurrentIndex(itemId);
							if (isThisTrack)
							{
								this.audioService.playerType = 3;
								this.audioService.setAutoStart(false);
								intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							}
						}
						break;
					}
				// Resets the stored progress to 0; if the row is the track now playing, playback
				// stops first. The list is redrawn when anything changed.
				case 18:
					{
						if (this.audioService != null && this.playlist != null)
						{
							boolean isThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
							boolean isThisTrack = isThisPlaylist && this.playlist.isCurrentIndex(itemId);
							if (isThisTrack)
							{
								this.audioService.playerType = 3;
								this.audioService.setAutoStart(false);
								this.audioService.stopPlayback();
								if (this.audioCacheService != null)
									this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
								editList = true;
							} else if (this.audioCacheService != null)
							{
								this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
								editList = true;
							}
						}
						if (editList)
						{
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						break;
					}
				// Deletes the cached file, through the bound service or through a DELETE intent
				// started at the end.
				case 19:
					{
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null)
							{
								if (this.audioCacheService != null)
									this.audioCacheService.deleteCacheFile(audioItem.uri);
								else
								{
									intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
								}
							}
						}
						break;
					}

				default:
					return super.onContextItemSelected(item);
			}

			// Starts the fallback intent set by groups 12, 16, 17 or 19.
			if (intent != null)
				this.startService(intent);
		} else
			return super.onContextItemSelected(item);

		return true;
	}

	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio68129");
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Radio68129_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private void startCacheSync()
	{
		if (this.cacheSyncTask != null)
			this.cacheSyncTask.cancel(true);
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.radio = this;
		this.cacheSyncTask.execute();
	}

	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private void playTrack(int index)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
			this.startService(intent);

			// Clearing the cached title view makes updateNowPlayingUi set the title of the new
			// track.
			this.trackTitleView = null;

			if (!this.serviceBound)
			{
				this.bindPending = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else
				this.updateNowPlayingUi();
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68129_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio68129/radio_playlist_17";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio68129_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68129_track_files);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68129_track_titles);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68129_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68129_track_types);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68129_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		this.startRefreshAnimation();
	}

	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		this.clearTrackInfo();

		if (this.handler != null)
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					final String newline = System.getProperty("line.separator");

					// Info is treated as empty when it is the value TrackInfo.empty() returns,
					// compared by reference.
					if (info != null && info != TrackInfo.empty())
					{
						// With a song title the dialog title gets two line breaks: item "Station"
						// and song "Tune" give "Station", a blank line, then "Tune".
						Radio68129.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
						String status;
						// A non-zero status reads as online, zero as offline; the listener counts
						// and bitrate follow on separate lines.
						if (info.status != 0)
							status = Radio68129.this.getString(R.string.metadata_status_online);
						else
							status = Radio68129.this.getString(R.string.metadata_status_offline);

						Radio68129.this.trackInfoShoutcast = status + newline + Radio68129.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Radio68129.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Radio68129.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Radio68129.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else
					{
						Radio68129.this.trackInfoTitle = item.title;
						Radio68129.this.trackInfoShoutcast = "";
					}
					Radio68129.this.trackInfoArtist = "";
					Radio68129.this.trackInfoAlbum = "";
					Radio68129.this.trackInfoYear = "";
					Radio68129.this.trackInfoDescription = item.description;

					Radio68129.this.prepareTrackInfoDialog();
					Radio68129.this.showingTrackInfo = true;
					Radio68129.this.showDialog(DIALOG_TRACK_INFO);

					// The event label reports whether the uri differs from the one whose info
					// failed before.
					boolean isNew = Radio68129.this.isDifferentFromLastBadHtml(item.uri);
					String event = isNew ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logEvent("Radio", "Show Track Info", event);
				}
			});
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void updateTrackInfoViews()
	{
		// Each section's heading, divider line and text are shown only when its field is non-empty
		// and hidden otherwise; a missing title shows the track_has_no_title text.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll is applied after the dialog has laid out the new
						// text; earlier there would be nothing to scroll.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, Radio68129.this.trackInfoScrollY);
							}
						});
					}
				}
			} else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
	}

	void clearTrackInfo()
	{
		this.loadTask = null;
		this.trackInfoItem = null;
	}

	void prepareTrackInfoDialog()
	{
		this.trackInfoScrollY = 0;
	}

	private void updateAdapter()
	{
		if (this.recyclerView == null)
			return;

		if (this.recyclerView.getAdapter() == null)
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68129));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}

		this.restoreScrollPosition();

		if (this.playlist != null && this.audioService != null)
		{
			// A launch track plays only if the service is stopped, or paused on a different
			// playlist; the request is used up either way. The pending flag plays track 0 under
			// the same rule.
			if (this.autoPlayTrack >= 0)
			{
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !samePlaylist))
				{
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending)
			{
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !samePlaylist))
				{
					this.playTrack(0);
				}
			} else
				return;

			this.autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return this.getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.action.SAVE", null, this, Radio68129_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68129_playlist.json");

		Radio68129_PlaylistManager.setCurrentPlaylist(this.playlist);

		this.startService(intent);
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.action.LOAD", null, this, Radio68129_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio68129_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && this.isPlayingThisPlaylist();

		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (playing)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (playing)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}

	}

	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	/**
	 * Each run shows or hides the time text by timeBlinkVisible and then flips it, so the first
	 * run hides it; started on Paused and stopped on the other states.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio68129.this.currentTimeView != null)
			{
				Radio68129.this.currentTimeView.setVisibility(Radio68129.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				Radio68129.this.timeBlinkVisible = !Radio68129.this.timeBlinkVisible;
			}
		}
	});

	private boolean isDifferentFromLastBadHtml(String htmlUrl)
	{
		return htmlUrl != null && !htmlUrl.equals(this.lastBadHtml);
	}

	private void updateNowPlayingUi()
	{
		if (this.audioService != null && this.isPlayingThisPlaylist())
		{
			if (this.audioService.hasTrack())
			{
				if (this.trackTitleView == null)
					this.setTrackTitle(this.audioService.getNowPlayingText());
				int position = this.audioService.getPosition();
				String currentTimeString = position != -1 ? TimeFormatter.format(position) : "0:00";
				this.setCurrentTimeText(currentTimeString);
				if (this.audioService.isPlaying() && this.currentTimeView != null)
				{
					// Removing first keeps a single progress loop from running twice.
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000);
				}
			} else
			{
				this.setCurrentTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			AudioService audioService = Radio68129.this.audioService;
			if (audioService != null)
			{
				if (Radio68129.this.seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						Radio68129.this.seekBar.setProgress(position);

						String text = TimeFormatter.format(position);
						Radio68129.this.setCurrentTimeText(text);
					} else
					{
						Radio68129.this.seekBar.setProgress(position);
						Radio68129.this.setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						Radio68129.this.seekBar.postDelayed(Radio68129.this.progressUpdater, 1000);
				} else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						String text = TimeFormatter.format(position);
						Radio68129.this.setCurrentTimeText(text);
					} else
					{
						Radio68129.this.setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						Radio68129.this.currentTimeView.postDelayed(Radio68129.this.progressUpdater, 1000);
				}
			}
		}
	};

	private void saveScrollPosition()
	{
		if (this.layoutManager != null)
		{
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(pos);
		}
	}

	/**
	 * The saved PLAYLIST_MODE first, then the local or service playlist, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String saved = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a stored name that is not a constant of the
		// enum.
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (mode == null)
		{
			if (this.playlist != null)
				mode = this.playlist.shuffleMode;
			else if (this.audioService != null)
				mode = this.audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
		}
		Playlist playlist = null;
		if (this.audioService != null)
		{
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			this.showToast(toastText);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void showPermissionDialog(String message, //
									  DialogInterface.OnClickListener okListener, //
									  DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void requestWriteSettingsPermission(final int requestCode, final int itemId)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;

		String message = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.mivorio.dev396765.app375028");
							intent.setData(uri);
							Radio68129.this.startActivityForResult(intent, 50);
							break;
						}
					default:
						{
							Radio68129.this.pendingRequestCode = -1;
							Radio68129.this.pendingItemId = -1;
							break;
						}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Radio68129.this.pendingRequestCode = -1;
				Radio68129.this.pendingItemId = -1;
			}
		});
	}

	private void setRingtoneOrRequestPermission(final int requestCode, final int itemId)
	{
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Radio68129.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio68129.this.pendingRequestCode);
									break;
								}
							default:
								{
									Radio68129.this.pendingRequestCode = -1;
									Radio68129.this.pendingItemId = -1;
									break;
								}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio68129.this.pendingRequestCode = -1;
						Radio68129.this.pendingItemId = -1;
					}
				});
			} else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else
		{
			switch (requestCode)
			{
				case 1:
					this.setRingtoneForItem(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneForItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneForItem(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemId = -1;
		}
	}

	private void syncPlaylist(Playlist target)
	{
		AudioService audioService = this.audioService;
		if (audioService != null && target != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				if (!currentPlaylist.matches(this.playlist))
				{
					if (!currentPlaylist.isSameAs(target))
						return;

					// The service's index is kept only if that entry is the service's current
					// item; otherwise the item is searched in target, first as an item and then by
					// uri. Index -1 or an index outside target leaves target's cursor alone.
					int currentTrack = currentPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentTrack = target.indexOf(audioItem);
							if (currentTrack == -1)
								currentTrack = target.indexOfUri(audioItem.uri);
						} else
							currentTrack = -1;
					}

					if (target.isValidIndex(currentTrack))
						target.setCurrentIndex(currentTrack);
				}
				target.playbackState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = 3;
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Radio68129.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio68129.this.serviceBound = true;

			Radio68129.this.updateNowPlayingUi();

			if (Radio68129.this.audioService != null && Radio68129.this.isPlayingThisPlaylist())
			{
				AudioService.PlaybackState state = Radio68129.this.audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (Radio68129.this.blinker != null)
						Radio68129.this.blinker.start();
				}
			}

			// A service that has a non-empty playlist that is the same as ours keeps it, and the
			// activity adopts that instance; an empty or missing service playlist is replaced by
			// the local one. Pending autoplay runs after that.
			if (Radio68129.this.playlist != null && Radio68129.this.audioService != null)
			{
				Playlist servicePlaylist = Radio68129.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (Radio68129.this.playlist.isSameAs(servicePlaylist))
					{
						Radio68129.this.playlist = servicePlaylist;
						Radio68129.this.audioService.playerType = 3;
						Radio68129.this.audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) Radio68129.this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					Radio68129.this.audioService.setPlaylist(Radio68129.this.playlist);
					Radio68129.this.audioService.playerType = 3;
					Radio68129.this.audioService.setAutoStart(false);
				}

				if (Radio68129.this.autoPlayTrack >= 0)
				{
					Radio68129.this.playTrack(Radio68129.this.autoPlayTrack);
					Radio68129.this.autoPlayTrack = -1;
					Radio68129.this.autoPlayPending = false;
				} else if (Radio68129.this.autoPlayPending)
				{
					Radio68129.this.playTrack(0);
					Radio68129.this.autoPlayPending = false;
				}
			}
		}

		// Called when the connection with the service disconnects
		// unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			Radio68129.this.serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Uri of the stream whose info failed earlier; volatile so a write made on another thread is
	 * seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * State of the track info dialog, saved in onSaveInstanceState and restored in onCreate.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;

	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Radio68129.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio68129.this.cacheBound = true;

			Radio68129.this.audioCacheService.setCurrentCache("audio_cache.dat");
			Radio68129.this.audioCacheService.requestLoad("Radio68129_cache.dat");
			Radio68129.this.startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Radio68129.this.cacheBound = false;
			// Marks the cache service as unbound and drops the cache loader.
			Radio68129.this.cacheLoader = null;
		}
	};

	private void applyToolbarColors(int fallbackColor)
	{
		if (fallbackColor == -1)
		{
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				fallbackColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				this.themeColor = fallbackColor;
			}
		} else
			this.themeColor = fallbackColor;

		this.accentColor = this.themeColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), this.themeColor);
		}

		ImageView playImageView = (ImageView) this.findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(this.themeColor);

		TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(this.themeColor);

		ImageView stopImageView = (ImageView) this.findViewById(R.id.stop);
		if (stopImageView != null)
			stopImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setRingtoneForItem(int selectedItem, int type)
	{
		if (isExternalStorageMounted())
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(selectedItem))
					item = this.playlist.getItem(selectedItem);
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						} else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			String text = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
		return this.getString(resId);
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		String title = "";
		if (audioItem != null)
		{
			title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;
					title += ")";
				}

				if (audioItem.hasUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
			} else
			{
				String path = audioItem.uri;
				if (path != null && path.length() > 0)
				{
					title = audioItem.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, title);
	}

	private void startRefreshAnimation()
	{
		boolean pending = true;
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		}
		this.progressPending = pending;
	}

	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.progressPending = false;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!Radio68129.this.isPlayingThisPlaylist())
				return;

			// The state extra names a PlaybackState constant; each state sets the buttons, time
			// text and blinker. Afterwards the rows are redrawn and a cache sync records the new
			// playback state.
			if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Stopped:
						if (Radio68129.this.seekBar == null)
							Radio68129.this.seekBar = (SeekBar) Radio68129.this.findViewById(R.id.seekbar);
						if (Radio68129.this.seekBar != null)
							Radio68129.this.seekBar.setProgress(0);
						Radio68129.this.setCurrentTimeText("0:00");
						Radio68129.this.updatePlayPauseButtons(false);
						if (Radio68129.this.blinker != null && Radio68129.this.currentTimeView != null)
						{
							Radio68129.this.blinker.stop();
							Radio68129.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						// Stopped clears the title unless it already shows the no_track text.
						String noTrack = Radio68129.this.getString(R.string.no_track);
						if (Radio68129.this.statusText != null && !Radio68129.this.statusText.equals(noTrack))
							Radio68129.this.setTrackTitle("");
						break;

					// Preparing shows the new now-playing text and the pause button before sound
					// starts, and resets the time to "0:00".
					case Preparing:
						if (Radio68129.this.audioService != null)
							Radio68129.this.setTrackTitle(Radio68129.this.audioService.getNowPlayingText());
						Radio68129.this.updatePlayPauseButtons(true);
						if (Radio68129.this.blinker != null && Radio68129.this.currentTimeView != null)
						{
							Radio68129.this.blinker.stop();
							Radio68129.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio68129.this.seekBar != null)
							Radio68129.this.seekBar.setProgress(0);
						Radio68129.this.setCurrentTimeText("0:00");
						break;

					case Playing:
						Radio68129.this.updateNowPlayingUi();
						Radio68129.this.updatePlayPauseButtons(true);
						if (Radio68129.this.blinker != null && Radio68129.this.currentTimeView != null)
						{
							Radio68129.this.blinker.stop();
							Radio68129.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						Radio68129.this.updatePlayPauseButtons(false);
						if (Radio68129.this.blinker != null)
							Radio68129.this.blinker.start();
						break;
				}

				RecyclerView.Adapter adapter = Radio68129.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				Radio68129.this.startCacheSync();
			} else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio68129.this.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					Radio68129.this.seekBar.setProgress(seekPosition);

					String text = TimeFormatter.format(seekPosition);
					Radio68129.this.setCurrentTimeText(text);
				} else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);

					String text = TimeFormatter.format(seekPosition);
					Radio68129.this.setCurrentTimeText(text);
				}
			} else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track text; new text arriving while stopped is blanked
				// unless the title already shows no_track.
				String text = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = Radio68129.this.getString(R.string.no_track);
				else if (Radio68129.this.audioService != null)
				{
					if (Radio68129.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio68129.this.statusText != null && !Radio68129.this.statusText.equals(Radio68129.this.getString(R.string.no_track)))
						text = "";
				}

				Radio68129.this.setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title.
				final String error = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
				if (error != null)
					Radio68129.this.setTrackTitle(error);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing much to update yet.
			} else if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to update yet
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced: the service has no playlist or
				// plays the old local one, so it should get the new one.
				boolean isCurrentPlaylist = Radio68129.this.audioService != null && (Radio68129.this.audioService.getPlaylist() == null || Radio68129.this.audioService.getPlaylist().isSameAs(Radio68129.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio68129.this.getShuffleMode();
				Playlist playlist = Radio68129_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio68129.this.playlist = playlist;
					Radio68129.this.playlist.repeatMode = repeatMode;
					Radio68129.this.playlist.shuffleMode = shuffleMode;
					Radio68129.this.syncPlaylist(Radio68129.this.playlist);
					Radio68129.this.updateAdapter();
					// A loaded playlist is saved back through the manager; the expanded case skips
					// this because the expand request asked for saving.
					Radio68129.this.savePlaylist();
					if (isCurrentPlaylist)
					{
						Radio68129.this.audioService.setPlaylist(Radio68129.this.playlist);
						Radio68129.this.audioService.playerType = 3;
					}

					Radio68129.this.updateNowPlayingUi();
					if (Radio68129.this.audioService != null && Radio68129.this.isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = Radio68129.this.audioService.getState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (Radio68129.this.blinker != null)
								Radio68129.this.blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Radio68129.this.expandPlaylist();
			} else if ("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = Radio68129.this.audioService != null && (Radio68129.this.audioService.getPlaylist() == null || Radio68129.this.audioService.getPlaylist().isSameAs(Radio68129.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio68129.this.getShuffleMode();
				Playlist playlist = Radio68129_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio68129.this.playlist = playlist;
					Radio68129.this.playlist.repeatMode = repeatMode;
					Radio68129.this.playlist.shuffleMode = shuffleMode;
					Radio68129.this.syncPlaylist(Radio68129.this.playlist);
					Radio68129.this.updateAdapter();
					if (isCurrentPlaylist)
					{
						Radio68129.this.audioService.setPlaylist(Radio68129.this.playlist);
						Radio68129.this.audioService.playerType = 3;
					}
				}

				Radio68129.this.stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.mivorio.dev396765.app375028.Radio68129.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							Radio68129.this.stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio68129 radio;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Playlist playlist = this.radio.playlist;
			boolean changed = false;
			if (playlist != null && this.radio.audioCacheService != null)
			{
				boolean cacheEnabled = isExternalStorageMounted();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (this.radio.audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(this.radio.audioService.getPlaylist());
					// Outside the current playlist the comparison item is AudioItem.empty(), a
					// placeholder used in place of the service's item.
					AudioItem currentItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();

					int n = playlist.size();
					// The loop checks isCancelled on each item so a newer sync can stop this one.
					for (int i = 0; i < n && !this.isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (this.radio.audioCacheService.hasItem(filename))
							{
								CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(filename);
								if (cacheItem.cached)
								{
									// The file counts as present only with storage mounted, a
									// non-empty cache file name and that file on disk.
									boolean fileExists = cacheEnabled && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists)
									{
										this.radio.audioCacheService.setItemFlag(filename, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheEnabled && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									boolean downloaded = fileExists;
									if (downloaded)
										this.radio.audioCacheService.setItemFlag(filename, true);
									else
										this.radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// Queued items start downloading only when the network allows it
								// and the item is downloadable and not a live stream.
								if (downloadAllowed && (currentState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										this.radio.audioCacheService.downloadFile(item.uri);

								} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
								{
									this.radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item is marked STREAMING or PLAYING while playing,
							// PAUSED while paused, and left alone otherwise.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (this.radio.audioService.isPlaying())
								{
									if (this.radio.audioService.isStreaming())
										this.radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
									else
										this.radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (this.radio.audioService.isPaused())
								{
									this.radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// Without a service only the file checks run; no download or playback state is
					// touched.
					int n = playlist.size();
					for (int i = 0; i < n && !this.isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String filename = item.uri;
							if (this.radio.audioCacheService.hasItem(filename))
							{
								CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(filename);
								if (cacheItem.cached)
								{
									boolean fileExists = cacheEnabled && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();

									if (!fileExists)
									{
										this.radio.audioCacheService.setItemFlag(filename, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheEnabled && this.radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									boolean downloaded = fileExists;
									if (downloaded)
										this.radio.audioCacheService.setItemFlag(filename, true);
									else
										this.radio.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);

									changed = true;
								}
							}
						}
					}
				}
			} else if (this.radio.playlist != null)
			{
				AudioCacheService audioCacheService = this.radio.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (!this.isCancelled() && changed)
			{
				if (this.radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}
}
