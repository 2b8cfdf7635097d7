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
 * Receives clicks from the player buttons through onClick, and row taps and row context menus from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu.
 */
public class Radio68135 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Used as the id of every playlist built here, so playlists rebuilt from resources, loaded
	 * from file or expanded can be compared with isSameAs against the one the service holds.
	 */
	private static final String PLAYLIST_KEY = "Radio68135/radio_playlist_23";
	/**
	 * File name handed to the playlist manager for load, save and expand requests, so all three
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Radio68135_playlist.json";
	/**
	 * Cache file the cache service is asked to load as soon as it connects.
	 */
	private static final String CACHE_FILE = "Radio68135_cache.dat";

	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retaining;
	/**
	 * Consumed by refreshList and the audio service connection, which play track 0 when it is set
	 * and then clear it; onCreate sets it to false.
	 */
	private boolean autoPlayFirst;

	/**
	 * Static, so one checker is shared by every instance of this activity and outlives any single
	 * one.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean shouldResume = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private boolean cacheBound;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
	 * restored across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that showRefresh ran before the menu existed, so onCreateOptionsMenu can expand the
	 * refresh item once it is created.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * True when the resource arrays need the playlist manager to expand them; it controls saving
	 * in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, saved across
	 * recreation and compared against the no_track string to decide when to blank the title.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * Dialog id of the progress dialog shown while track info is fetched; onCreateDialog and
	 * onPrepareDialog handle it as case 3.
	 */
	private static final int MUST_GET_TRACK_INFO = 3;

	/**
	 * These three values serve at once as context menu group ids, permission request codes and
	 * pendingType values, so onContextItemSelected, setSoundWithPermission and
	 * onRequestPermissionsResult all switch on the same numbers.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * pendingType and pendingPosition hold the chosen sound action and row while a permission
	 * dialog or the settings screen is open; -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerKind = PlayerType.STREAM;

	/**
	 * One toast is reused so quick repeated messages replace its text instead of queueing separate
	 * toasts.
	 */
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * True while the track details dialog is open; it is saved so a recreated activity knows to
	 * restore the dialog scroll and skip the day-old file age on load.
	 */
	boolean showingTrackInfo;
	private CacheSyncTask syncTask;
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * Stream URL whose info fetch is to be skipped; isNewHtml compares against it, and volatile
	 * makes a write from another thread visible to readers.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the details text, captured in onSaveInstanceState and reapplied by
	 * updateTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId and the share paths
	 * pass it to AppInfo.getAppName.
	 */
	int appColor = -1;

	/**
	 * Default tint for the player controls until applyTheme replaces it with a theme or toolbar
	 * color.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set by the connection callback, while bindRequested is set as soon as
	 * bindService is called, so onStart does not issue a second bind while one is still pending;
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShare = true;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Visibility the next blink tick applies to the timer text; the blinker runnable flips it on
	 * each call.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity, so posted work such as the track info dialog steps runs on the
	 * thread that built the activity.
	 */
	private final Handler handler = new Handler();


	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Row to start playing once both the playlist and the service are ready; read from the
	 * launching intent and reset to -1 after use.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Looks the timer view up lazily and caches it; when the inflated controls have no such view
	 * the call does nothing.
	 */
	private void setCurrentTime(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(com.mivorio.dev396765.app375028.R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so the saved state keeps the title
	 * even when no title view exists.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(com.mivorio.dev396765.app375028.R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * From API 23 on, changing system sounds needs an explicit per-app grant; earlier versions
	 * report true without asking.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * Stores the selection first so onActivityResult can continue with it after the user returns
	 * from the settings screen.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(
				getString(com.mivorio.dev396765.app375028.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// One listener serves both buttons; only the positive button opens the
						// settings screen, any other choice clears the pending selection.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open on this app's own
								// write-settings switch.
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app375028"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;

					}
				});
	}

	/**
	 * Puts a skeleton playlist with the stored shuffle mode and repeat off into the manager, then
	 * asks the manager service to fill it from the four resource arrays and save the result. The
	 * answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which hides the refresh spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent playlistExpander = new Intent("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68135_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The skeleton is set in the manager before the EXPAND request is started.
		Radio68135_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistExpander.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev396765.app375028.R.array.Radio68135_track_files);
		playlistExpander.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev396765.app375028.R.array.Radio68135_track_titles);
		playlistExpander.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev396765.app375028.R.array.Radio68135_track_descriptions);
		playlistExpander.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev396765.app375028.R.array.Radio68135_track_types);
		playlistExpander.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Asks the manager to write the expanded list to PLAYLIST_FILE itself, which is why the
		// PLAYLIST_EXPANDED handler does not save again.
		playlistExpander.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistExpander);
		showRefresh();
	}

	/**
	 * Scrolls to the row index stored by saveScroll, or to row 0 when none was stored.
	 */
	private void restoreScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * on an empty list, so 0 is stored instead. The playback state and current track are written
	 * alongside, and commit writes synchronously before onPause returns.
	 */
	private void saveScroll()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * and runs any pending auto-play. Auto-play needs both a playlist and a bound service; without
	 * them the request stays pending for the service connection callback.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev396765.app375028.R.layout.audio_list_row_radio68135));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if ((playlist == null) || (audioService == null))
		{
			return;
		}
		// A specific track wins over autoPlayFirst. It plays only when the service is stopped, or
		// paused on a different list; for example, a service paused on this same playlist is left
		// paused, yet the request is dropped either way.
		if (autoPlayTrack >= 0)
		{
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||, so this reads as stopped, or paused and not the same list.
			if (audioService.isStopped() || audioService.isPaused() && (! sameList))
			{
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayFirst)
		{
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && (! sameList))
			{
				playTrack(0);
			}
		}
		else
		{
			// Nothing was pending, so there is no flag to clear.
			return;
		}
		autoPlayFirst = false;
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private preferences used for scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in order of the stored preference, then the local playlist, then the
	 * service, then SEQUENTIAL. valueOf needs the stored text to be an exact constant name, which
	 * setShuffleMode writes with name().
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Moves the local cursor, then plays only when the adapter has an item at that index and the
	 * service is bound. Starting the service as well as binding it lets playback continue after
	 * onStop unbinds.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The adapter exists only after refreshList has run, so before that item is null and
		// nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			// The same player type value is set on every path that hands this playlist to the
			// service.
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached title view makes the next updateNowPlaying write the new track's
			// title.
			trackTitleView = null;
			// Binding here when not yet bound lets the connection callback refresh the screen;
			// otherwise the screen is refreshed at once.
			if (! serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant it receives;
	 * cancelling by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be a
	 * different object, then stores it so getShuffleMode returns it first. Callers that pass a
	 * null or empty message change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Empty or null messages show nothing; otherwise the shared toast is created once and its text
	 * replaced.
	 */
	private void showToast(String message)
	{
		if ((message == null) || (message.length() <= 0))
		{
			return;
		}
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Plays the tapped row and logs a Play event; negative indices are ignored.
	 */
	@Override
	public final void onItemClick(int clickIndex)
	{
		if (clickIndex < 0)
		{
			return;
		}
		playTrack(clickIndex);
		String category = getEventName();
		String action = "Play";
		String name = getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio68135");
	}

	/**
	 * Each entry is added with the action as its group id and the row position as its item id,
	 * which onContextItemSelected decodes. The track info entry appears only for a real item, and
	 * the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || (! playlist.isValidIndex(position)))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(com.mivorio.dev396765.app375028.R.string.audio_context_menu_title);
		}
		if (allowRingtone && hasTelephony())
		{
			menu.add(REQUEST_CODE_RINGTONE, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_ringtone);
		}
		if (allowNotification)
		{
			menu.add(REQUEST_CODE_NOTIFICATION, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarm)
		{
			menu.add(REQUEST_CODE_ALARM, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare)
		{
			menu.add(4, position, 0, com.mivorio.dev396765.app375028.R.string.audio_context_menu_share);
		}
	}


	/**
	 * The scroll position is saved on every pause so a later refreshList can restore it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScroll();
		retaining = false;
	}


	/**
	 * A missing telephony manager counts as telephony present; a device reporting PHONE_TYPE_NONE,
	 * such as a Wi-Fi-only tablet, gets false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps the three RingtoneManager types to their display labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceID;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceID = com.mivorio.dev396765.app375028.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceID = com.mivorio.dev396765.app375028.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceID = com.mivorio.dev396765.app375028.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resourceID);
	}

	/**
	 * Runs its checks in this order: storage mounted, playlist present, index valid, item not a
	 * live stream, and telephony present when the type is ringtone. Each failure shows a long
	 * toast; passing all of them sends the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int listJJJ, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(listJJJ) ? playlist.getItem(listJJJ) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast toast = Toast.makeText(
								this,
								getString(com.mivorio.dev396765.app375028.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast toast = Toast.makeText(
									this,
									com.mivorio.dev396765.app375028.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast toast = Toast.makeText(
							this,
							com.mivorio.dev396765.app375028.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(
						this,
						com.mivorio.dev396765.app375028.R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(
					this,
					getString(com.mivorio.dev396765.app375028.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Stores the selection, then either asks for storage permission and returns, or applies the
	 * sound at once. The request code passed on is the pending type, so onRequestPermissionsResult
	 * can tell which sound type to set.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		pendingType = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the user confirms first; a cancel or
			// negative answer drops the pending selection.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(com.mivorio.dev396765.app375028.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio68135.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingPosition = -1;

							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// Request codes 1 to 3 map to ringtone, notification and alarm types; the pending
		// selection is cleared after the call.
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * The item id is the row position, so -1 is handed straight to the base class. Every group
	 * handled here returns true even when its guards skip the work; unknown groups go to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		boolean handled = false;
		switch (item.getGroupId())
		{
			// Stores the row and shows the progress dialog; onPrepareDialog then starts fetching
			// the info for trackInfoItem.
			case 6:
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null)
					{
						trackInfoItem = playItem;
						showDialog(MUST_GET_TRACK_INFO);
					}
				}
				break;
			case 1:
				if (allowRingtone)
				{
					// Write-settings access is checked before the storage permission, so a sound
					// is set only after both are in place.
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_RINGTONE, itemId);
					}
				}
				break;
			case 2:
				if (allowNotification)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_NOTIFICATION, itemId);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_NOTIFICATION, itemId);
					}
				}
				break;
			case 3:
				if (allowAlarm)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_ALARM, itemId);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_ALARM, itemId);
					}
				}
				break;
			case 4:
				if (allowShare)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// The fallback message names the app when the built text is empty.
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								text = getString(com.mivorio.dev396765.app375028.R.string.listening_to, AppInfo.getAppName(this, appColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast toast = Toast.makeText(
									this,
									com.mivorio.dev396765.app375028.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(
								this,
								com.mivorio.dev396765.app375028.R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Both groups simply play the chosen row.
			case 14:
			case 15:
				playTrack(itemId);
				String category = getEventName();
				String action = "Play";
				String name = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio68135");
				break;
			case 16:
				// Pause and stop apply only when the service holds this playlist and the row is
				// its current track.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track of this playlist, playback stops and the stored progress
			// resets to 0; for any other row only the progress resets, which needs the cache
			// service. The list is redrawn when either happened.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean handledNormally =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

					if (handledNormally)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						handled = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							handled = true;
						}
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(itemId);
					// Downloads the file and plays it afterwards; live streams and items that are
					// not downloadable are skipped.
					if ((downloadItem != null) && downloadItem.isDownloadable() && (! downloadItem.type.isLiveStream()))
					{
						// Distinct request codes keep the play and load PendingIntents apart,
						// since PendingIntents that differ only in extras would otherwise match
						// and share one set of extras.
						int playRequestCode = RequestCodes.next();
						Playlist savedPlaylist = playlist;
						String title = downloadItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
						if (savedPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", savedPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio68135_PlaylistManager.getPrefix());
						if ((title != null) && (! title.isEmpty()))
						{
							playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
						}

						// The load intent rides along so the service can read the playlist file
						// again when it is started later by the download.
						Intent loadIntent = Radio68135_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent intent =
								PendingIntent.getService(
										this,
										playRequestCode,
										playIntent,
										0); // 0 = no flags
						if (intent == null)
						{
							Toast.makeText(this, com.mivorio.dev396765.app375028.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else
						{
							// With the cache service bound the download is requested directly;
							// otherwise an intent starts the cache service with the same URI and
							// the play PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.requestDownload(downloadItem.uri, false, true, intent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", intent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio68135");
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream()))
					{
						if (audioCacheService != null)
						{
							// Download without auto-play, by direct call or by intent when the
							// cache service is not bound.
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the action does nothing.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null))
					{
						if (audioCacheService != null)
						{
							// Deletes the cached copy, by direct call or by a DELETE intent when
							// the cache service is not bound.
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the share text from the item's fields and wraps it in the listening_to string. For
	 * title "Song", album "A", no artist, year "1999" and a URL, the inner text is "Song (A, 1999)
	 * " followed by the URL. Without a title the URI alone is used; a null item yields the wrapper
	 * around an empty string.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Missing parts are left out along with their comma, so only artist "B" gives
				// "Song (B)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
						{
							title = title + ", " + artist;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							title = title + artist;
							if (hasYear)
							{
								title = title + ", " + year;
							}
						}
						else if (hasYear)
						{
							title = title + year;
						}
					}
					title = title + ")";
				}
				if (audioItem.hasUrl())
				{
					if (title.length() > 0)
					{
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
				text = title;
			}
			else
			{
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0))
				{
					text = audioItem.uri;
				}
			}
		}
		text = getString(com.mivorio.dev396765.app375028.R.string.listening_to, text);
		return text;
	}

	/**
	 * The result code is ignored; access is checked again directly because that is what the
	 * settings screen changes. When access was granted the pending action continues to the storage
	 * permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			if (canWriteSettings())
			{
				if ((pendingType != -1) && (pendingPosition != -1))
				{
					setSoundWithPermission(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches the player buttons by view id; play, pause and stop go to the service through
	 * startService, so they need a bound service to build the intent.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == com.mivorio.dev396765.app375028.R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or index 0 when there is no
					// playlist.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					String category = getEventName();
					String action = "Play";
					String name = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio68135");
				}
			}
			else if (id == com.mivorio.dev396765.app375028.R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == com.mivorio.dev396765.app375028.R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == com.mivorio.dev396765.app375028.R.id.prev)
			{
				// When the service holds this playlist the service moves the track; otherwise only
				// the local cursor moves and the list is redrawn, with no playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast.makeText(
								this,
								com.mivorio.dev396765.app375028.R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == com.mivorio.dev396765.app375028.R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast toast = Toast.makeText(
								this,
								com.mivorio.dev396765.app375028.R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == com.mivorio.dev396765.app375028.R.id.indicator_shuffle)
			{
				// Toggles based on getShuffleMode, so a stored preference decides the current mode
				// before the playlist's own field does.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							Radio68135.this.getString(com.mivorio.dev396765.app375028.R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							Radio68135.this.getString(com.mivorio.dev396765.app375028.R.string.audio_shuffle_is_off));
				}
			}
			else if (id == com.mivorio.dev396765.app375028.R.id.indicator_repeat)
			{
				// Each tap moves the playlist's mode on to the next one; OFF without a playlist.
				switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								Radio68135.this.getString(com.mivorio.dev396765.app375028.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								Radio68135.this.getString(com.mivorio.dev396765.app375028.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								Radio68135.this.getString(com.mivorio.dev396765.app375028.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores it under REPEAT_MODE; menu
	 * callers pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Cancels any running sync with interrupt before starting a new one, so at most one task is
	 * held in syncTask; the task reads its activity through the radio field set before execute.
	 */
	private void startCacheSync()
	{
		if (syncTask != null)
		{
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.radio = this;
		syncTask.execute();
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
		{
			return true;
		}
		return false;
	}

	/**
	 * When the menu does not exist yet, the request is remembered and carried out by
	 * onCreateOptionsMenu.
	 */
	private void showRefresh()
	{
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Also cancels a remembered request, so a menu created afterwards does not start the spinner.
	 */
	private void hideRefresh()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is rewritten only after the
	 * cached title view was cleared, and a position of -1 shows as "0:00".
	 */
	private void updateNowPlaying()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setCurrentTime(time);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing before posting keeps a single one-second progress loop even
						// when this runs several times.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The pause button shows, and the play button hides, only when playback is active on this
	 * playlist; otherwise the reverse.
	 */
	private void updatePlayControls(boolean show)
	{
		boolean showButtons = (show && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.play);
		}
		if (playButton != null)
		{
			if (showButtons)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showButtons)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ticks once a second while the service plays, updating the seek bar if it was found and the
	 * timer text. It reposts itself only while playing, so the loop ends by itself on pause or
	 * stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTime(time);
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					String time;
					if (position != -1)
					{
						time = TimeFormatter.format(position);
					}
					else
					{
						time = "0:00";
					}
					setCurrentTime(time);
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the timer between visible and invisible while paused; the stop paths set it
	 * visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = ! blinkState;
			}
		}
	});

	/**
	 * On connect, the cache is loaded from CACHE_FILE and a sync started so list rows reflect
	 * files on disk. On disconnect the bound flag is cleared so onStart binds again.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName cName, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.requestLoad(CACHE_FILE);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Refreshes the screen, starts blinking if this playlist is paused in the service, then
	 * reconciles playlists and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName cName, IBinder binder)
		{
			//get service
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist() &&
				    (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this activity's playlist.
				if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the service already holds the same list, the activity adopts the
					// service's object so index and state are shared, and the adapter is pointed
					// at it.
					if (playlist.isSameAs(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// Unlike refreshList, this path plays without checking whether the service is
				// stopped or paused.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.mivorio.dev396765.app375028.R.string.Radio68135_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.mivorio.dev396765.app375028.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class is expected to set the layout and toolbar, since the views looked up
		// below are read straight after this call.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev396765.app375028.R.string.Radio68135_activity_title);
		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev396765.app375028.R.id.music_controls);
		if (stub != null)
		{
			// Swaps the stub for the radio controls layout; with an inflated id of -1, which is
			// View.NO_ID, the inflated layout keeps its own id.
			stub.setLayoutResource(com.mivorio.dev396765.app375028.R.layout.radio_controls);
			stub.setInflatedId(-1);
			//inflate ViewStub before get view
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(com.mivorio.dev396765.app375028.R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The list is looked up without a null check, so the layout must contain it.
		recyclerView = (RecyclerView)findViewById(com.mivorio.dev396765.app375028.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1)
		{
			appColor = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo = false;
		// These keys must match those written in onSaveInstanceState; a restored title goes
		// straight to the title view.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null);
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is requested from file; otherwise it is
		// built at once from the four resource arrays and shown. When the manager is busy no new
		// request is made and the result arrives through PlaylistManagerReceiver.
		if (! Radio68135_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app375028.R.array.Radio68135_track_types, com.mivorio.dev396765.app375028.R.array.Radio68135_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The file's maximum age is 0 when the details dialog was open or being fetched,
				// otherwise 86,400,000 ms, which is 24 hours.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_KEY;
				Playlist.PlaylistExpander builder = expander.fromResources(this, com.mivorio.dev396765.app375028.R.array.Radio68135_track_files,
						com.mivorio.dev396765.app375028.R.array.Radio68135_track_titles,
				                       com.mivorio.dev396765.app375028.R.array.Radio68135_track_descriptions,
				                       com.mivorio.dev396765.app375028.R.array.Radio68135_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; after recreation the saved values stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app375028.R.array.Radio68135_track_types, com.mivorio.dev396765.app375028.R.array.Radio68135_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner, remembered until the menu exists if needed.
			if (Radio68135_PlaylistManager.isExpanding(this))
			{
				showRefresh();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev396765.app375028.R.id.contentAdLayout));

		Display currentDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null)
		{
			rotation = currentDisplay.getRotation();
		}
		// -1 makes applyTheme take its colors from the toolbar theme attribute.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev396765.app375028.R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what is needed to rebuild the track info dialog and the title after recreation. The
	 * scroll offset is read from the live view only while the dialog shows; otherwise the last
	 * stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.mivorio.dev396765.app375028.R.layout.audio_main);
	}

	/**
	 * A toolbar text color of -1 leaves the controls background alone; the navigation color goes
	 * to applyTheme, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarText, int navText)
	{
		if (toolbarText != -1)
		{
			toolbarColor = toolbarText;
			LinearLayout nowPlayingLayout = (LinearLayout)findViewById(com.mivorio.dev396765.app375028.R.id.music_controls);
			if (nowPlayingLayout != null)
			{
				nowPlayingLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(navText);
	}

	/**
	 * With -1 the tint comes from the text color of the toolbar theme, and if that attribute
	 * resolves to 0 the previous primary color stays. The locals named trackTitleView and
	 * currentTimeView hide the fields, so the cached field views are not touched.
	 */
	private void applyTheme(int toolbarBackground)
	{
		if (toolbarBackground == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app375028.R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarBackground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = toolbarBackground;
			}
		}
		else
		{
			primaryColor = toolbarBackground;
		}
		secondaryColor = primaryColor;
		int navTheme = ThemeUtils.resolveAttr(this, com.mivorio.dev396765.app375028.R.attr.toolbar_theme);
		if (navTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, navTheme), primaryColor);
		}

		ImageView playImage = (ImageView)findViewById(com.mivorio.dev396765.app375028.R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(com.mivorio.dev396765.app375028.R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(com.mivorio.dev396765.app375028.R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView)findViewById(com.mivorio.dev396765.app375028.R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView stopImage = (ImageView)findViewById(com.mivorio.dev396765.app375028.R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Overrides without calling super, so the base class's version does not run here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Removes share and refresh when they are not wanted and keeps a handle on refresh so
	 * showRefresh and hideRefresh can expand or collapse it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.mivorio.dev396765.app375028.R.menu.radio_list_options_menu, menu);
		if (showShare)
		{
			MenuItem shareMenuItem = menu.findItem(com.mivorio.dev396765.app375028.R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(com.mivorio.dev396765.app375028.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.mivorio.dev396765.app375028.R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.mivorio.dev396765.app375028.R.id.refresh);
			// Carries out a showRefresh call made before the menu existed.
			if (startProgressWhenReady)
			{
				showRefresh();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev396765.app375028.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 2 inflates the details view and keeps it in trackInfoView for updateTrackInfoViews
	 * and state saving; both its buttons and cancel clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the fetch task.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.mivorio.dev396765.app375028.R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(com.mivorio.dev396765.app375028.R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface unusedDialog, int id)
									{
										Radio68135.this.showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface unusedDialog)
									{
										Radio68135.this.showingTrackInfo = false;
									}
								});
				return builder.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.mivorio.dev396765.app375028.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							// Removing the dialog rather than dismissing it discards the managed
							// instance, so the next request for it is built again.
							removeDialog(MUST_GET_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Runs on every showDialog, so showing dialog 3 starts a fresh fetch for trackInfoItem each
	 * time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			updateTrackInfoViews();
		}
		else if (id == 3)
		{
			final AudioItem item = this.trackInfoItem;
			if (item != null)
			{
				// A live stream whose URL equals lastBadHtml is not fetched again; it goes
				// straight to the details dialog with empty info.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						this.trackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackDownloadListener(this, item));
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					this.trackInfoItem = item;
					MetadataLoadedCallback callback = new MetadataLoadedCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetInfoTask;
						try
						{
							// Asset paths are relative to the playlist folder when it is set, for
							// example folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
							String relativeToAssets = (Radio68135.this.playlist != null) ? Radio68135.this.playlist.folder : null;
							if ((relativeToAssets == null) || ("".equals(relativeToAssets)))
							{
								relativeToAssets = item.uri;
							}
							else
							{
								relativeToAssets = relativeToAssets + "/" + item.uri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(relativeToAssets)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							Radio68135.this.trackInfoTask = null;
							Radio68135.this.trackInfoItem = null;
							if (this.handler != null)
							{
								this.handler.post(new TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
						this.trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new UnableToGetTrackInfoRunnable(this));
				}
				Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Cancels any fetch still running and drops references so its callbacks find no item.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Null URLs count as not new.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null) && (! url.equals(lastBadHtml));
	}

	/**
	 * Needs the bound cache service to turn a file name into a path; without it, or with an empty
	 * name, the file counts as missing.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Share, refresh, stop and go-to-current set handled and return true; the shuffle entries
	 * leave handled false, so after changing the mode the base class's answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case com.mivorio.dev396765.app375028.R.id.share:

				String shareLabel = "";
				// The service's current track is preferred, skipping the no_track placeholder and
				// adding the item URL; otherwise the local current item is used, and as a last
				// resort the app name.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
					    (! title.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track))))
					{
						shareLabel = getString(com.mivorio.dev396765.app375028.R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasUrl())
					{
						if (shareLabel.length() > 0)
						{
							shareLabel = shareLabel + " ";
						}
						shareLabel = shareLabel + audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					shareLabel = getNowPlayingText(audioItem);
				}
				if (shareLabel.length() == 0)
				{
					shareLabel = getString(com.mivorio.dev396765.app375028.R.string.listening_to, AppInfo.getAppName(this, appColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareLabel);
				startActivity(intent);
				handled = true;
				break;
			case com.mivorio.dev396765.app375028.R.id.refresh:
				// The scroll is saved first so the list returns to the same place once the
				// expanded playlist replaces it.
				saveScroll();
				expandPlaylist();
				String category = getEventName();
				String action = "Refresh";
				String name = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio68135");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case com.mivorio.dev396765.app375028.R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// Only shows the no_current_track toast.
			case com.mivorio.dev396765.app375028.R.id.goto_current_track:
				Toast toast =
						Toast.makeText(
								this,
								com.mivorio.dev396765.app375028.R.string.no_current_track,
								Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;
			case com.mivorio.dev396765.app375028.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.mivorio.dev396765.app375028.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case com.mivorio.dev396765.app375028.R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.mivorio.dev396765.app375028.R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case com.mivorio.dev396765.app375028.R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}
		if (! handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Binds the audio service only when neither bound nor pending, binds the cache service when
	 * unbound, and registers each local receiver once. The final updateNowPlaying does nothing
	 * until the audio service has connected.
	 */
	@Override
	public void onStart()
	{
		Intent playIntent = null;

		super.onStart();
		playerKind = PodcastPreferences.getPlayerType(this);

		if ((! serviceBound) && (! bindRequested))
		{
			bindRequested = true;
			// The START action and player type ride on the bind intent.
			playIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlaying();

	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, stops the sync
	 * task, unbinds both services, unregisters the receivers and drops cached views so onStart
	 * finds them afresh.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && (! Radio68135_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylistToFile();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(audioCacheServiceConnection);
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
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
        // Cleared so the first updateNowPlaying after onStart writes the title again.
        trackTitleView = null;
        // The progress loop ends here; the service connection in onStart starts it again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        seekBar = null;
		hideRefresh();
	}


	/**
	 * Results come back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent playlistManager = new Intent("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.action.LOAD", null, this, Radio68135_PlaylistManager.class);
		playlistManager.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistManager.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistManager);
	}




	/**
	 * Clears the task references first so a cancel on the progress dialog no longer reaches the
	 * finished task, then posts the dialog work to the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		clearTrackInfo();
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(MUST_GET_TRACK_INFO);

					// TrackInfo.empty() is compared by reference; any other info fills the title
					// and status lines.
					if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
					{
						String line = System.getProperty("line.separator");
						// With item title "Station" and song title "Song", the dialog title is
						// "Station", two line breaks, then "Song".
						trackInfoTitle =
								(trackInfo.getSongTitle().length() > 0) ?
										item.title + line + line + trackInfo.getSongTitle() :
										item.title;
						// A status of 0 shows the offline label, any other value the online label,
						// followed by listener counts and bitrate, one per line.
						trackInfoShoutcast = getString(trackInfo.status != 0 ? com.mivorio.dev396765.app375028.R.string.metadata_status_online : com.mivorio.dev396765.app375028.R.string.metadata_status_offline)
								 + line +
								 getString(com.mivorio.dev396765.app375028.R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
								 + line +
								 getString(com.mivorio.dev396765.app375028.R.string.metadata_peak_listeners, trackInfo.peakListeners) + line +
								 getString(com.mivorio.dev396765.app375028.R.string.metadata_max_listeners, trackInfo.maxListeners) + line +
								 getString(com.mivorio.dev396765.app375028.R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					prepareTrackInfoDialog();
					showingTrackInfo = true;
					showDialog(2);
					// The log label records whether this URL was still eligible for fetching.
					String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logEvent("Radio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void updateTrackInfoViews()
	{
		// Does nothing until the dialog is marked showing and its view inflated; each section
		// hides its heading, line and text together when its value is empty.
		if ((this.showingTrackInfo) && (this.trackInfoView != null))
		{
			TextView title = (TextView)this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.title_text);
			if (title != null)
			{
				// An empty title shows the track_has_no_title placeholder.
				title.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(com.mivorio.dev396765.app375028.R.string.track_has_no_title));
			}
			View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_line);
			TextView artistText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_line);
			TextView albumText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.album_text);
			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_line);
			TextView yearText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.year_text);
			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_line);
			TextView shoutcastText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_line);
			TextView descriptionText = (TextView)this.trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.description_text);
			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(com.mivorio.dev396765.app375028.R.id.scrollview);
					if (scroll != null)
					{
						// Posted so the saved offset is applied after the new text has been laid
						// out.
						scroll.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroll.scrollTo(0, Radio68135.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Drops the references without cancelling the task.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new dialog opens scrolled to the top; a restored offset is only used after recreation.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	// Moves the playlist's position to the item the service is playing and hands the playlist to the service
	private void syncWithService(Playlist target)
	{
		// Without a service or a target there is nothing to sync.
		if ((audioService != null) && (target != null))
		{
			Playlist source = audioService.getPlaylist();
			if (source != null)
			{
				Playlist.prepare();
				// When the service list matches the playlist field no realignment is done; when it
				// is not the same list as the target the method returns before handing the target
				// over.
				if (! source.matches(playlist))
				{
					if (! source.isSameAs(target))
					{
						return;
					}
					int currentIndex = source.getCurrentIndex();
					// The service list's index is trusted only when its item there is the item the
					// service reports; otherwise the target is searched by item, then by URI.
					if ((currentIndex == -1) ||
					    (! AudioItem.areSame(source.getItem(currentIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = target.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = target.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index that is -1 or out of range leaves the target's cursor where it was.
					if (target.isValidIndex(currentIndex))
					{
						target.setCurrentIndex(currentIndex);
					}
				}
				target.playbackState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = 3;
		}
	}


	/**
	 * On return to an expandable playlist, an EXPANDED status expands again and a SAVED status
	 * reloads the file if it is under 24 hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio68135_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Request codes 1 to 3 set the matching sound type for pendingPosition when the first result
	 * is a grant; a denial or empty result does nothing. The pending selection is cleared for
	 * every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Puts the playlist in the manager's holder before starting the SAVE request, since the intent
	 * carries only the file name.
	 */
	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.action.SAVE", null, this, Radio68135_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio68135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, which also covers a null
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Stopped:
						// The seek bar is looked up here and then reused by the progress loop
						// until onStop clears it.
						if (seekBar == null)
						{
							seekBar = (SeekBar)Radio68135.this.findViewById(com.mivorio.dev396765.app375028.R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayControls(false);
						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

                        // Clears the title unless it already shows the no_track placeholder.
                        if ((statusText !=  null) && ! statusText.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track)))
						{
                            setTrackTitle("");
                        }
						break;

					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateNowPlaying();
						updatePlayControls(true);
						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayControls(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}
				// Every state change redraws the rows and restarts the cache sync so item statuses
				// follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			}
			else if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0 and shows "0:00".
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String time = TimeFormatter.format(seekPosition);
					setCurrentTime(time);
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(seekPosition);
					setCurrentTime(time);
				}
			}
			else if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track placeholder; a non-empty text arriving while
				// the service is stopped blanks the title instead, unless the title already shows
				// the placeholder.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(com.mivorio.dev396765.app375028.R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
				         (statusText != null) && (! statusText.equals(getString(com.mivorio.dev396765.app375028.R.string.no_track))))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (! "com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Swaps in playlists the manager loaded or expanded, expands from resources when loading
	 * failed, and hides the spinner on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist newPlaylist;
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it tells whether the service held
				// the old list or none; a null service gives false.
				boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Radio68135_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Loaded lists always start with repeat off and the shuffle mode from
					// getShuffleMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					// The freshly loaded list is written back to PLAYLIST_FILE.
					savePlaylistToFile();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if ((audioService != null) && isPlayingThisPlaylist() &&
					    (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Radio68135_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefresh();
			}
			else if ("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app375028.Radio68135.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
				if (statusString == null)
				{
					return;
				}
				// A null status is ignored; only ERROR_EXPANDING reacts, by hiding the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
					case ERROR_EXPANDING:
						hideRefresh();
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Matches cache records for every playlist row against files on disk and, with a service,
	 * against what is playing; it returns whether any record changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio68135 radio;


		@Override
		protected final Object doInBackground(Object [] args)
		{
			Playlist currentPlaylist = radio.playlist;
			boolean sendUpdate = false;
			if ((currentPlaylist != null) && (radio.audioCacheService != null))
			{
				boolean mounted = isStorageMounted();
				boolean enabled = NetworkState.isDownloadAllowed();
				if (radio.audioService != null)
				{
					boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// AudioItem.empty() stands for no current item when the service plays another
					// list.
					AudioItem preparingItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int limit = radio.playlist.size();
					// isCancelled is checked per row so a cancel from startCacheSync or onStop
					// stops the loop promptly.
					for (int i = 0; (i < limit) && (! isCancelled()); ++i)
					{
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isPreparingItem = audioItem.isSameAs(preparingItem);
							if (radio.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								// A local file stays flagged only while storage is mounted and
								// the file is still on disk.
								if (cacheItem.cached)
								{
									if (! (mounted && radio.cachedFileExists(cacheItem.fileName)))
									{
										radio.audioCacheService.setItemFlag(url, false);
										sendUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Make sure item is still valid
									if (mounted && radio.cachedFileExists(cacheItem.fileName))
									{
										// A downloaded file still on disk gets the cached flag; a
										// missing one resets the record to NONE.
										radio.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									sendUpdate = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading only when NetworkState allows
								// downloads and the item is a downloadable non-live track.
								if (enabled && (itemState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream()))
									{
										radio.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
								{
									// A record left as playing or streaming is set to STOPPED
									// unless it is the service's current item of this list.
									if ((! samePlaylist) || (! isPreparingItem))
									{
										radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										sendUpdate = true;
									}
								}
							}
							// The current item's record follows the player: streaming or playing,
							// paused, or unchanged when the service is neither.
							if (samePlaylist && isPreparingItem)
							{
								CacheItem.CacheState status;
								if (radio.audioService.isPlaying())
								{
									status = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (radio.audioService.isPaused())
								{
									status = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								radio.audioCacheService.setItemStatus(url, status);
								sendUpdate = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run: a flagged file that is gone
					// loses its flag, and a downloaded record is flagged or reset to NONE.
					int limit = radio.playlist.size();
					for (int i = 0; (i < limit) && (! isCancelled()); ++i)
					{
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (radio.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.cached)
								{
									if (mounted && radio.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									radio.audioCacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									// Make sure item is still valid
									if (mounted && radio.cachedFileExists(cacheItem.fileName))
									{
										radio.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								sendUpdate = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService cacheService = radio.audioCacheService;
			}
			return sendUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object obj )
		{
			Boolean sendUpdate = (Boolean)obj;
			if ((! isCancelled()) && sendUpdate && (radio.recyclerView != null))
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shown when the asset for a track cannot be opened: the progress dialog goes away and the
	 * details dialog opens with only the item's title and description.
	 */
	static final class TrackInfoFallback implements Runnable
	{

		final Radio68135 radio;
		final AudioItem item;

		TrackInfoFallback(Radio68135 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			radio.clearTrackInfo();
			radio.prepareTrackInfoDialog();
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

	/**
	 * Closes the progress dialog and shows a toast; the duration 1 is the value of
	 * Toast.LENGTH_LONG.
	 */
	static final class UnableToGetTrackInfoRunnable implements Runnable
	{
		final Radio68135 radio;

		UnableToGetTrackInfoRunnable(Radio68135 radio)
		{
			this.radio = radio;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
