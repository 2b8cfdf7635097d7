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

public class Radio87334 
	extends MivorioActivity 
	implements  View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{
	/**
	 * Receives the set-ringtone service's result and error actions; onStart registers it and
	 * onStop unregisters it.
	 */
	public class SetRingtoneReceiver 
		extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET".equals(action));
			else
			if ("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR".equals(action));
		}
	}

	/**
	 * Handles the playlist manager's local broadcasts. Each handler reads the new list from
	 * Radio87334_PlaylistManager's static current playlist rather than from the intent.
	 */
	public class PlaylistManagerReceiver 
		extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This must be worked out before the playlist field is replaced below, because it
				// compares the service against the old list. It is true when the service holds no
				// list or holds this activity's list, so the service is switched over only when it
				// was idle or already following this screen.
				boolean playingListLoaded = (audioService != null) &&
											(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// A loaded list always starts with repeat off, while its shuffle mode comes from
				// getPlaybackOrder, so a shuffle choice saved in preferences wins over whatever
				// the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				
				Playlist loadedPlaylist = Radio87334_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Carries the service's current index and playback state over to the new list
					// before it is shown, so the highlighted row matches the track that is
					// playing.
					syncServicePlaylist(playlist);
					
					refreshList();
					
					// Writes the loaded list back through the manager, using the repeat and
					// shuffle modes set just above.
					savePlaylist();
					
					if (playingListLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlaying();

					// If the service is paused on this list, the blinking time text is halted.
					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
							blinker.stop();
					}
				}
			}
			else
			if ("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be used, so the list is rebuilt from the resource arrays;
				// that path ends with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else
			if ("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except that no save is requested here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean playingListLoaded = (audioService != null) &&
											(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				
				Playlist loadedPlaylist = Radio87334_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshList();
					
					if (playingListLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The spinner is stopped even when the manager returned no playlist, so a failed
				// expand does not leave it running.
				stopRefreshSpinner();
			}
			else
			if ("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));
			else
			if ("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name; valueOf throws IllegalArgumentException if
				// the name matches no PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
					// Only an expand error needs handling here, because only expandPlaylist starts
					// the refresh spinner.
					case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors the audio service's broadcasts in the controls. Every action is ignored unless the
	 * service is playing this activity's playlist, so another screen's playback cannot change this
	 * one.
	 */
	public class AudioServiceReceiver 
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (isPlaylistPlaying() == false)
	    		;
			else
		    if ("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED".equals(action))
	    	{
		    	String stateName = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.STATE");
		    	intent.getIntExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 0);
		    	// The state extra must be present and must name a PlaybackState constant, or
		    	// valueOf throws.
		    	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	    		
	    		switch (state)
	    		{
	    		case Paused: 
                    {
    		    		// Paused: the play button is shown again and the time text stops blinking.
    		    		updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.stop();
                    }
	    			break; 

 	    		case Playing: 
                    {
    		    		updateNowPlaying();
    		    		updatePlayPauseButtons(true);
    		    		
            			if  (blinker != null && timeCurrentView != null)
    		    		{
    		    			blinker.start();
    		    			timeCurrentView.setVisibility(View.VISIBLE);
    		    		}
                    }
	    			break; 

 	    		// Preparing: the title is taken from the service, and the seek bar and time are
 	    		// reset to the start of the new track.
 	    		case Preparing:
                    {
    		    		if (audioService != null)
    		    			setTrackTitle(audioService.getNowPlayingText());
    		    		updatePlayPauseButtons(true);
    		    		
    		    		if  (blinker != null && timeCurrentView != null)
    		    		{
    		    			blinker.start();
    		    			timeCurrentView.setVisibility(View.VISIBLE);
    		    		}
    		    		
    		    		if (seekBar != null)
    		    			seekBar.setProgress(0);
    		    		setTimeText("0:00");
                    }
	    			break; 

                case Stopped: 
                    {
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here before it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
    		    		if (blinker != null && timeCurrentView != null)
    		    		{
    		    			blinker.start();
    		    			timeCurrentView.setVisibility(View.VISIBLE);
    		    		}
    		    		
	    				// After a stop the title is blanked, unless it already shows the no-track
	    				// text.
	    				if (statusText != null &&
	    					statusText.equals(getString(R.string.no_track)) == false)
    		    		{
	    					setTrackTitle("");
    		    		}
	    		    }
	    			break; 

                default:
                    break;
	    		}

    			// After every state change the rows are redrawn and the cache sync runs again, so
    			// the per-row cache states follow the player. recyclerView is assumed to have been
    			// set in onCreate.
    			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
    			startCacheSync();
	    	
	    	}
	    	else
	        if ("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED".equals(action))
	    	{
	    		if (seekBar != null)
				{
		    		// The position is in the same units that TimeFormatter.format takes; without a
		    		// seek bar only the text is updated.
		    		int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
	    		else
	    		{
		    		int position = intent.getIntExtra("com.mivorio.dev396765.app375028.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
	    		}
	    	}
    		else
    		if ("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    		{
    	    	String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.NOW_PLAYING_TEXT");
    			// An empty text becomes the no-track string. A real text that arrives while the
    			// service is stopped is blanked, unless the title already shows no-track, which
    			// matches what the Stopped branch does.
    			if (nowPlayingText == null || nowPlayingText.length() == 0)
    			{
    				nowPlayingText = getString(R.string.no_track);
    			}
    			else
    			if (audioService != null &&
    				audioService.getState() == AudioService.PlaybackState.Stopped &&
    				statusText != null &&
    				statusText.equals(getString(R.string.no_track)) == false)
    			{
    				nowPlayingText = "";
    			}
    			
    			setTrackTitle(nowPlayingText);
    		}
        	else
	        if ("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
    		else
    	    if ("com.mivorio.dev396765.app375028.broadcast.ERROR".equals(action))
	    	{
	    		// Service errors are shown in the title line in place of the track name.
	    		String error = intent.getStringExtra("com.mivorio.dev396765.app375028.extra.ERROR_MESSAGE");
	    		if (error != null)
	    			setTrackTitle(error);
	    	}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	private static boolean initialFlag = true;
	/**
	 * Shared by every instance; isParentReachable passes it the "material" key.
	 */
	private static ParentChecker materialChecker = new ParentChecker();
	
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Track to play automatically, from the launching intent's "AutoPlayTrack" extra; -1 means
	 * none. Either onServiceConnected or refreshList uses it, whichever first has both a playlist
	 * and a service, and then resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * restored with the instance state.
     */
    private String statusText;

	/**
	 * True when the track resources must go through the playlist manager; it decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action from the options menu; null when the menu has not been built yet or the
	 * action was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
	 * spinner when it sees this.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	private LocalBroadcastManager localBroadcast;
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Ringtone, notification or alarm request that is waiting on the write-settings screen or the
	 * permission dialog, with the row it is for; -1 in both means nothing is waiting.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;

	private View trackInfoView;

	/**
	 * Scroll offset of the track-info dialog, saved while the dialog is showing and restored when
	 * its views are filled.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose track info is being fetched. It is saved as a Parcelable so a lookup interrupted
	 * by recreation starts again in onCreate.
	 */
	AudioItem pendingItem;

	/**
	 * Running track-info lookup, if any; cancelled from the wait dialog and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URI that differsFromLastBad compares against; a live stream with this URI skips the
	 * network lookup. Being volatile, writes to it are seen by every thread.
	 */
	volatile String lastBad7Html;
	
	boolean showingTrackInfo;
	
	/**
	 * Resource id of the app name used in share texts; -1 until onCreate resolves it.
	 */
	int artResId = -1;
	
	/**
	 * Tint for the control icons and texts, replaced by applyToolbarColor, which onCreate calls at
	 * once.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarSwatchColor;
	
	/**
	 * Checks each playlist item's cache record against the service state and the files on storage,
	 * off the main thread. The radio field must be set before execute, as startCacheSync does. The
	 * result tells whether any record changed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{

		Radio87334 radio;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			
			Playlist playlist = radio.playlist;
			if (playlist != null && radio.cacheService != null)
			{
				// When storage is not mounted no file counts as present, so every flagged record
				// is unflagged and every DOWNLOADED record drops back to NONE.
				boolean storageMounted = isStorageMounted();
				// Queued downloads are started below only when NetworkState allows downloading.
				boolean wifi = NetworkState.isDownloadAllowed();
				
				if (radio.audioService != null)
				{
					// Whether the service is playing this list; only then is there a current item
					// to compare rows with.
					boolean playingPlaylist = playlist.isSameAs(radio.audioService.getPlaylist());

					// When another list is playing, the rows are compared with a placeholder item
					// instead of the service's current item.
					AudioItem current = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					
					int numReferences = playlist.size();
					// The loop checks isCancelled on every pass, so a newer sync started by
					// startCacheSync stops this one between items.
					for (int index = 0; index < numReferences && isCancelled() == false; ++index)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String referenceId = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							if (radio.cacheService.hasItem(referenceId))
							{
								CacheItem cacheItem = radio.cacheService.getCacheItem(referenceId);
								// A flagged record is unflagged when its file is missing. The file
								// is only checked while storage is mounted.
								if (cacheItem.cached)
								{
									boolean hasFile = false;
									if (storageMounted && radio.cacheService != null)
									{
										if (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										{
											File file = new File(radio.cacheService.getFilePath(cacheItem.fileName));
											if (file.exists())
												hasFile = true;
										}
									}
									if (hasFile == false)
									{
										radio.cacheService.setItemFlag(referenceId, false);
										changed = true;
									}
								}
								else
								{
									// An unflagged record marked DOWNLOADED is fixed either way:
									// it is flagged if its file exists, or reset to NONE if not.
									// Both count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean hasFile = false;
										if (storageMounted && radio.cacheService != null)
										{
											if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0)
											{
												File file = new File(radio.cacheService.getFilePath(cacheItem.fileName));
												if (file.exists())
													hasFile = true;
											}
										}
										if (hasFile)
										{
											radio.cacheService.setItemFlag(referenceId, true);
										}
										else
										{
											radio.cacheService.setItemStatus(referenceId, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued item starts downloading only when downloads are allowed
								// and the item is a downloadable track that is not a live stream.
								if (wifi && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
									{
										radio.cacheService.downloadFile(audioItem.uri);
									}
								}
								else 
								if ((cacheState == CacheItem.CacheState.PLAYING 		||
									 cacheState == CacheItem.CacheState.STREAMING) &&
									 (playingPlaylist == false || isCurrent == false))
								{
									radio.cacheService.setItemStatus(referenceId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record copies the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if (playingPlaylist && isCurrent)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
										radio.cacheService.setItemStatus(referenceId, CacheItem.CacheState.STREAMING);
									else
										radio.cacheService.setItemStatus(referenceId, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else
								{
									if (radio.audioService.isPaused())
									{
										radio.cacheService.setItemStatus(referenceId, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
					
				}
				else
				{
					// Without a bound audio service only the file checks run; no play states are
					// written.
					int numReferences = playlist.size();
					for (int index = 0; index < numReferences && isCancelled() == false; ++index)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String referenceId = audioItem.uri;
							if (radio.cacheService.hasItem(referenceId))
							{
								CacheItem cacheItem = radio.cacheService.getCacheItem(referenceId);
								if (cacheItem.cached)
								{
									boolean hasFile = false;
									if (storageMounted && radio.cacheService != null)
									{
										if (cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0)
										{
											File file = new File(radio.cacheService.getFilePath(cacheItem.fileName));
											if (file.exists())
												hasFile = true;
										}
									}
									if (hasFile == false)
									{
										radio.cacheService.setItemFlag(referenceId, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean hasFile = false;
										if (storageMounted && radio.cacheService != null)
										{
											if (cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0)
											{
												File file = new File(radio.cacheService.getFilePath(cacheItem.fileName));
												if (file.exists())
													hasFile = true;
											}
										}
										if (hasFile)
										{
											radio.cacheService.setItemFlag(referenceId, true);
										}
										else
										{
											radio.cacheService.setItemStatus(referenceId, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			if (radio.playlist != null)
			{
				if (radio.cacheService != null)
				{
				}
			}
	
	    	return changed;
		}
		
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Rows are redrawn only for a sync that was not cancelled and changed something.
			if (isCancelled() == false &&
				result != null && result.booleanValue())
			{
    			if (radio.recyclerView != null)
    			{
    				RecyclerView.Adapter<?> adapter = radio.recyclerView.getAdapter();
    				if (adapter != null)
    					adapter.notifyDataSetChanged();
    			}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	
	}
	
	/**
	 * Lower-cases the prefix, giving "radio_event".
	 */
	private static String getEventName() 
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio87334_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return materialChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If the permission was granted and
	 * a request is waiting, it moves on to the storage-permission step; otherwise the waiting
	 * request is dropped. super is called in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS_REQUEST_CODE:
			{
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 &&
						pendingItemId != -1)
					{
						requestPermissionThenSet(pendingRequestType, pendingItemId);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingItemId = -1;
				}
			}
			break;
			
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this activity's list to the service first, so the play action
					// works on the list shown here and starts at its current index, or 0 when
					// there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, Radio87334.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio87334");
				}
			}
			else
			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio87334.this, audioService.getClass());
					startService(intent);
				}
			}
			else
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio87334.this, audioService.getClass());
					startService(intent);
				}
			}
			else
			if (id == R.id.prev)
			{
				// When the service is playing this list, the move goes through the service.
				// Otherwise only the local current index moves and the rows are redrawn, with no
				// playback started.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio87334.this, audioService.getClass());
					startService(intent);
				}
				else
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Radio87334.this, audioService.getClass());
					startService(intent);
				}
				else
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes and stores the choice through
				// setPlaybackOrder.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
				// playlist it starts from OFF, so the first press picks ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (repeatMode)
				{
				case OFF: 
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS: 
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK: 
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item id is the row position set in onCreateItemContextMenu, and the group id picks
	 * the action. Some cases leave an intent, which is started as a service at the end; share
	 * starts its own activity and is left out there.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info: the item is stored and the wait dialog shown; onPrepareDialog then starts
		// the lookup for pendingItem.
		if (groupId == 6) // Track info
		{
    		if (this.playlist != null)
    		{
    			AudioItem audioItem = this.playlist.getItem(itemId);
    			if (audioItem != null)
    			{
	    			pendingItem = audioItem;
	    			showDialog(WAIT_FOR_TRACK_INFO_DIALOG_ID);
    			}
    		}
    		return true;
		}

        Intent intent = null;
    	switch (groupId)
    	{
		case 1: // Set Ringtone
			{
				// If system settings can already be written, the flow goes straight to the
				// storage-permission step; otherwise the user is first sent to the write-settings
				// screen, and onActivityResult picks the request up again.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(SET_AS_RINGTONE_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(SET_AS_RINGTONE_REQUEST_CODE, itemId);
					}
				}
			}
			break;
		case 2: // Set Notification Sound
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(SET_AS_NOTIFICATION_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(SET_AS_NOTIFICATION_REQUEST_CODE, itemId);
					}
				}
			}
			break;
		case 3: // Set Alarm Sound
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestPermissionThenSet(SET_AS_ALARM_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsThenSet(SET_AS_ALARM_REQUEST_CODE, itemId);
					}
				}
			}
			break;
    	// Shares a label built from the selected row, falling back to the app name when the label
    	// is empty.
    	case 4: // Share
    		if (shareAllowed)
    		{
    			if (this.playlist != null)
    			{
    				AudioItem currentItem = this.playlist.getItem(itemId);
    				if (currentItem != null)
					{
						String text = buildTrackLabel(currentItem);
						
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppInfo.getAppName(Radio87334.this, artResId));
						
    	    			intent = new Intent(Intent.ACTION_SEND);
    	    			intent.setType("text/plain");
    	    			intent.putExtra(Intent.EXTRA_TEXT, text);
					}
    				else
    				{
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
    			}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    			if (intent != null)
    				startActivity(intent);
    		}
    		break;
        // Downloads the track and plays it when done. A play intent for the audio service,
        // carrying the track index, playlist id, manager prefix, title and a pending reload of the
        // saved playlist, is wrapped in a PendingIntent that the cache service fires after the
        // download.
        case 11:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
					{
						// Each PendingIntent gets a fresh request code. With flags 0 the system
						// would otherwise return an earlier matching PendingIntent that still
						// holds old extras.
						int cacheIntentRequestCode = RequestCodes.next();

						Playlist selectedPlaylist = this.playlist;

						// Download the track and have the audio service play it once the download is complete
						String title = audioItem.title;
						Intent audioServiceIntent = new Intent("com.mivorio.dev396765.app375028.audio.action.PLAY", null, Radio87334.this, AudioService.class);
						audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", itemId);
						audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
						
						if (selectedPlaylist != null)
							audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_ID", selectedPlaylist.id);
						audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_MANAGER_PREFIX", Radio87334_PlaylistManager.getActionPrefix());
						
						if (title != null && title.isEmpty() == false)
						{
							audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.TITLE", title);
						}
						
    					Intent playlistLoadIntent = Radio87334_PlaylistManager.createLoadIntent(this, "Radio87334_playlist.json");
						PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
						audioServiceIntent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent); 
						
						PendingIntent playTrackIntent = PendingIntent.getService(this, cacheIntentRequestCode, audioServiceIntent, 0);
						if (playTrackIntent != null)
    					{
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent that carries the same
							// autoplay PendingIntent.
							if (cacheService != null)
							{
								cacheService.requestDownload(audioItem.uri, false, true, playTrackIntent);
							}
    						else
    						{
    							Intent serviceIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    							serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
    							serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", true);
    							serviceIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY_INTENT", playTrackIntent);
    							startService(serviceIntent);
    						}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio87334");
    					}
    					else
    					{
		    				Toast.makeText(Radio87334.this, 
		    							       R.string.error_unable_to_start_audio_service, 
		    							       Toast.LENGTH_LONG).show();
    					}
					}
				}
			}
			break;
		// Download only: the same item checks as above, but with autoplay off.
		case 12:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app375028.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			{
				if (this.playlist != null && cacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
    	    		if (audioItem != null)
    	    		{
    	    			cacheService.cancelDownload(audioItem.uri);
    	    		}
				}
			}
			break;
		case 14:
		case 15:
			{
				playTrack(itemId);
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio87334");
			}
			break;
		// Pause and stop apply only when the row is the service's current item in this same list;
		// the intent is started after the switch.
		case 16:
			{
				if (this.audioService != null &&
					this.playlist != null &&
					this.playlist.isSameAs(this.audioService.getPlaylist()) && 
					this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					intent = new Intent(audioService.getPauseAction(), null, Radio87334.this, audioService.getClass());
				}
			}
			break;
		case 17:
			{
				if (this.audioService != null &&
					this.playlist != null &&
					this.playlist.isSameAs(this.audioService.getPlaylist()) && 
					this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);

					intent = new Intent(audioService.getStopAction(), null, Radio87334.this, audioService.getClass());
				}
			}
			break;
		// Reset: when the row is the current track, playback stops and its saved progress goes to
		// 0; for any other row only the progress is cleared. Rows are redrawn only if something
		// was reset.
		case 18:
			{
				boolean changed = false;

				if (this.audioService != null &&
					this.playlist != null)
				{
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && 
						this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);

						this.audioService.stopPlayback();
	    				if (cacheService != null)
	    					cacheService.setItemProgress(playlist.getUri(itemId), 0);
	    				changed = true;
					}
					else
				    if (cacheService != null)
				    {
				    	cacheService.setItemProgress(playlist.getUri(itemId), 0);
				    	changed = true;
				    }
					
					if (changed)
					{
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		    			if (adapter != null)
		    				adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file, either directly through the bound cache service or through a
		// DELETE intent started after the switch.
		case 19:
			{
				if (this.playlist != null)
				{
        	    	AudioItem audioItem = this.playlist.getItem(itemId);
        	    	if (audioItem != null)
        	    	{
        	    		if (cacheService == null)
        	    		{
        	    			intent = new Intent("com.mivorio.dev396765.app375028.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        	    			intent.putExtra("com.mivorio.dev396765.app375028.extra.FROM_URI", audioItem.uri);
        	    		}
        	    		else
        	    		{
        	    			cacheService.deleteCacheFile(audioItem.uri);
        	    		}
        	    	}
				}
			}
			break;
        default:
            return super.onContextItemSelected(item);
    	}

		// Group 4 has already started its share activity, so its intent must not also be passed to
		// startService.
		if (groupId != 4 && intent != null)
			startService(intent);
    	return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    localBroadcast = LocalBroadcastManager.getInstance(this);
	    
	    setToolbarTitle(R.string.Radio87334_activity_title);
    	
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

    	if (viewStub != null)
    	{
			// The control bar is inflated into the stub. With NO_ID as the inflated id, the
			// inflated root keeps its own id instead of taking the stub's.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			
			View stub = viewStub.inflate();
			if (stub == null)
				viewStub.setVisibility(View.GONE);
    	}

		// Each button is looked up only if not yet known, and gets this activity as its click
		// listener.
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
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (artResId == -1)
			artResId = AppInfo.getAppNameResId(this);
		
		boolean getTrackInfo = false;

		// Restores the track-info state. getTrackInfo becomes true when the info dialog was
		// showing or a lookup was in progress.
		if (savedInstanceState != null)
		{
			getTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = getTrackInfo;
			lastBad7Html = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null)
				getTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
				
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, not when recreating from saved
		// state.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is not already busy, the code decides whether the track resources need
		// expanding. Expandable lists are loaded from the saved file; otherwise the list is built
		// directly from the resource arrays and shown.
		if (Radio87334_PlaylistManager.isLoading(Radio87334.this) == false)
		{
			playlistExpandable = Playlist.isExpandable(Radio87334.this, 
												   R.array.Radio87334_track_types, 
												   R.array.Radio87334_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A saved list older than 86400000 ms (24 hours) is refreshed. A max age of 0 is
				// passed instead while track info is being shown or fetched.
				loadPlaylistIfStale(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Radio87334/radio_playlist_8";
				Playlist.PlaylistExpander resourceExpander = 
						playlistExpander.fromResources(this,
													   R.array.Radio87334_track_files,
													   R.array.Radio87334_track_titles,
													   R.array.Radio87334_track_descriptions,
													   R.array.Radio87334_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
    			playlist = resourceExpander.build();
    			refreshList();
			}
		}
		else
		{
			// A load is already running, for example across recreation, so none is started again;
			// only the refresh flags and spinner are restored.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(Radio87334.this, 
													   R.array.Radio87334_track_types, 
													   R.array.Radio87334_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio87334_PlaylistManager.isExpanding(Radio87334.this))
			{
				startRefreshSpinner();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
	    {
	    	lastRotation = display.getRotation();
	    }

		// -1 makes applyToolbarColor take its colours from the toolbar theme.
		applyToolbarColor(-1);
	}
	
	/**
	 * Ids for the legacy managed dialogs created in onCreateDialog.
	 */
	private static final int ABOUT_TRACK_DIALOG_ID = 2;
	private static final int WAIT_FOR_TRACK_INFO_DIALOG_ID = 3;
	
	/**
	 * These codes serve both as permission request codes and as pendingRequestType values, so
	 * onRequestPermissionsResult can map a result back to the sound type.
	 */
	private static final int SET_AS_RINGTONE_REQUEST_CODE = 1;
	private static final int SET_AS_NOTIFICATION_REQUEST_CODE = 2;
	private static final int SET_AS_ALARM_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
    	Dialog dialog;
		switch (id)
		{
		case ABOUT_TRACK_DIALOG_ID:
			// The info view is kept in trackInfoView so updateTrackInfoViews and
			// onSaveInstanceState can reach its children. OK and cancel both clear
			// showingTrackInfo, so a recreated activity does not reopen the dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	dialog = new AlertDialog.Builder(this)
			   .setTitle(R.string.track_info_dialog_title)
			   .setView(trackInfoView)
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	           {
	               @Override
	               public void onClick(DialogInterface di, int i)
	               {
	       	    	   showingTrackInfo = false;
	         	   }
	            })
			    .setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	               @Override
	               public void onCancel(DialogInterface di)
	               {
	       	    	   showingTrackInfo = false;
	               }
	            })
			   .create();
			break;
		case WAIT_FOR_TRACK_INFO_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait dialog cancels the lookup and removes the dialog, so the next
			// showDialog builds a fresh one. Nothing happens if no task is running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface di)
               {
            	   if (infoTask != null)
            	   {
            		   infoTask.cancel(true);
            		   infoTask = null;
            		   pendingItem = null;
            		   removeDialog(WAIT_FOR_TRACK_INFO_DIALOG_ID);
            	   }
               }
            });
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
	    return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is shown as an always-visible action with its own icon, or removed from the menu.
		if (showShareAction)
		{
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null)
			{
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null)
				{
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed is started now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
		// The lookup is cancelled and the service reference dropped, so late callbacks find no
		// service.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; any other row is played and logged.
		if (position < 0)
			return;
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio87334");
	}

	@Override
	public void
	onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position, and its group id is the action that
		// onContextItemSelected switches on. The ringtone entry is offered only on devices with
		// telephony.
		if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
        		menu.setHeaderTitle(item.title);
        		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
    		if (ringtoneAllowed &&
        		hasTelephony())
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

    		if (notificationAllowed)
    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

    		if (alarmAllowed)
    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

    		if (shareAllowed)
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
	}
	
	/**
	 * With -1 the primary colour is the text colour of the toolbar theme, left unchanged if there
	 * is no such theme; any other value is used as it is. The play, pause and stop icons and the
	 * title and time texts are then tinted with it.
	 */
	private void applyToolbarColor(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				primaryColor = swatchColor; 
			}
		}
		else
		{
			primaryColor = swatchColor; 
		}
		
		// The secondary colour defaults to the primary and is derived from the toolbar theme when
		// there is one.
		secondaryColor = primaryColor;
		
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor); 
		}
			
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
	        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
	        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
        
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		
        imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
	        imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void
	onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		// A swatch of -1 leaves the control bar background as it is; the text and icon colours are
		// updated in every case.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			
		    LinearLayout lb = (LinearLayout) findViewById(R.id.music_controls); 
		    if (lb != null)
		    {
		    	lb.setBackgroundColor(toolbarSwatchColor);
		    }
		}
		
		applyToolbarColor(toolbarColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
            {
	    		// This item only shows the no-current-track toast.
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		handled = true;
            }
			break;
		case R.id.repeat_mode_off: 
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_all: 
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_single: 
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;
		case R.id.stop:
			{
    			if (audioService != null)
    			{
    				Intent intent = new Intent(audioService.getStopAction(), null, Radio87334.this, audioService.getClass());
    				startService(intent);
    			}
    			handled = true;
			}
			break;
		case R.id.share:
			{
				String text = "";
	   			// Builds the share text. If the service has a track, the text is "listening to"
	   			// its now-playing text (unless that is the no-track string) followed by the item's
	   			// URI. Otherwise the playlist's current item is labelled, and with neither the app
	   			// name is used.
	   			if (audioService != null &&
		   			audioService.hasTrack())
	   			{
	   				String title = audioService.getNowPlayingText();
	   				if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
		    			text = getString(R.string.listening_to, title);
	   				AudioItem currentItem = audioService.getCurrentItem();
	   				if (currentItem != null && currentItem.hasUrl())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
	       		}
	   			else
	   			if (playlist != null)
	   			{
	   				if (playlist.getCurrentIndex() != -1)
	   				{
	   					AudioItem currentItem = playlist.getCurrentItem();
	   					text = buildTrackLabel(currentItem);
	   				}
	   			}
	   			
	   			if (text.length() == 0)
	   				text = getString(R.string.listening_to, AppInfo.getAppName(this, artResId));
	   			
    			Intent intent = new Intent(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(Intent.EXTRA_TEXT, text);
    			startActivity(intent);
				
    			handled = true;
			}
			break;
		// The shuffle items leave handled false, so they also reach super.onOptionsItemSelected.
		case R.id.shuffle_mode_on: 
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaybackOrder(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off: 
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaybackOrder(shuffleMode, null);
			break;
		case R.id.refresh: 
			{
				// The scroll position is saved before expanding, so refreshList can return to the
				// same row after PLAYLIST_EXPANDED.
				saveListScroll();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio87334");
		    	Analytics.logEvent("Radio", "Refresh", null);
				
				handled = true;
			}
			break;
		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
	 */
	private Toast toast = null;
	
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		saveListScroll();
		retainingInstance = false;
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();

		// Player type preference, read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

        // Bind only once per start
        if (!serviceBound && bindPending == false) 
        {   
        	bindPending = true;
	    	// bindPending blocks a second bind while the first connection is still pending.
	    	Intent intent = new Intent("com.mivorio.dev396765.app375028.audio.action.START", null, Radio87334.this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app375028.extra.PLAYER_TYPE", 3);
	    	bindService(intent, 
        			    playerConnection, 
        			    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	    	
    	// Each receiver is created and registered only when null; onStop unregisters it and sets
    	// it back to null, so a start never registers a receiver twice.
    	if (audioServiceReceiver == null)
    	{
    	    IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.broadcast.STATE_CHANGED");
    	    filter.addAction("com.mivorio.dev396765.app375028.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	    filter.addAction("com.mivorio.dev396765.app375028.broadcast.POSITION_CHANGED");
    	    filter.addAction("com.mivorio.dev396765.app375028.broadcast.TRACK_CHANGED");
    	    filter.addAction("com.mivorio.dev396765.app375028.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	localBroadcast.registerReceiver(audioServiceReceiver, filter);
    	}
    	if (ringtoneReceiver == null)
    	{
    	    IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_SET");
    	    filter.addAction("com.mivorio.dev396765.app375028.SetRingtoneService.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	localBroadcast.registerReceiver(ringtoneReceiver, filter);
    	}
    	if (playlistReceiver == null)
    	{
    	    IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	    filter.addAction("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	    filter.addAction("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	    filter.addAction("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	    filter.addAction("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    
    	    playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            	localBroadcast.registerReceiver(playlistReceiver, filter);
    	}
    	
    	updateNowPlaying();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();

		// An expandable list is saved when leaving the screen, unless the manager is already
		// saving it.
		if (playlistExpandable &&
			Radio87334_PlaylistManager.isSaving(Radio87334.this) == false)
		{
			savePlaylist();
		}
		
		// A sync still running is cancelled, because it reads the service fields that are about to
		// be unbound.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        // Unbind from the service when the activity is hidden
        if (serviceBound) 
        {
        	unbindService(playerConnection);
        	serviceBound = false;
        	bindPending = false;
        }
        if (cacheBound)
        {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }

    	if (audioServiceReceiver != null)
    	{
    		localBroadcast.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (ringtoneReceiver != null)
    	{
    		localBroadcast.unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	if (playlistReceiver != null)
    	{
    		localBroadcast.unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
    	
    	// The progress loop ends here; onStart's updateNowPlaying starts it again.
    	if (timeCurrentView != null)
    		timeCurrentView.removeCallbacks(progressUpdater);
    	
    	// The view references are cleared so they are looked up again after the next start;
    	// updateNowPlaying only refreshes the title while trackTitleView is null.
    	trackTitleView = null;
    	seekBar = null;
    	
    	// The spinner is stopped, so a refresh that finishes while hidden does not leave it
    	// running.
    	stopRefreshSpinner();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void 
	setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void 
	onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
    	
		// The pending lookup item and the info dialog state are saved so onCreate can restore
		// them. The dialog's scroll offset is read only while the dialog is showing.
		if (pendingItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		outState.putString(STATE_LAST_BAD_7_HTML, lastBad7Html);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    super.onPrepareDialog(id, dialog);
	    
	    switch (id)
	    {
	    	// The info dialog is refilled from the saved fields each time it is shown.
	    	case ABOUT_TRACK_DIALOG_ID:
	    	{
	    		updateTrackInfoViews();
	    	}
	    	break;
	    		
	    	case WAIT_FOR_TRACK_INFO_DIALOG_ID:
	    	{
	    		final AudioItem infoItem = pendingItem;
	    		if (infoItem != null)
 	    		{
					// Live streams skip the network lookup when their URI equals lastBad7Html and
					// show empty info at once; other streams get a StreamInfoTask.
					if (infoItem.type.isLiveStream())
					{
	    	    		if (!differsFromLastBad(infoItem.uri))
	    	    		{
	    	    			showTrackInfo(infoItem, TrackInfo.empty());
	    	    		}
	    	    		else
	    	    		{
							pendingItem = infoItem;

	    	    			StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio87334_StreamInfoListener(this, infoItem));
	    	    			
	    	    			infoTask = streamInfoTask;
	    	    			
	    	    			streamInfoTask.execute(new String[] { infoItem.uri });
	    	    		}
					}
					else
					{
						pendingItem = infoItem;
						
						Radio87334_MetadataCallback listener = new Radio87334_MetadataCallback(this, infoItem);
						// Asset tracks are read through an AssetFileDescriptor, other tracks are
						// fetched remotely; both report to the same metadata callback.
						if (infoItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							
							infoTask = assetInfoTask;
							
							try
							{
								String uri = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null &&
									"".equals(folder) == false)
								{
									// A non-empty playlist folder is prefixed to the asset path,
									// so a folder "radio" and a uri "a.mp3" become "radio/a.mp3".
									uri = folder + "/" + uri;
								}
								
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the lookup state is cleared and a
								// fallback is posted to the main thread instead of showing info.
								e.printStackTrace();
								infoTask = null;
			    	    		pendingItem = null;
			    	    		if (mainHandler != null)
			    	    		{
			    	    			mainHandler.post(new Radio87334_TrackInfoFallback(this, infoItem));
			    	    		}
							}
						}
						else
						{
							RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(listener);
							
							infoTask = trackInfoTask;
							
							trackInfoTask.execute(new String[] { infoItem.uri });
						}
					}
 	    		} 		
	    		else
	    		{
	    			// With no pending item the error runnable is posted and the failure logged.
	    			if (mainHandler != null)
	    			{
	    				mainHandler.post(new Radio87334_TrackInfoError(this));
	    			}

	    			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
	    		}
	    	}
	    	break;
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void
    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        // The row comes from pendingItemId, saved before the request, because the permission
        // result only carries the request code. On a grant the sound is set.
        switch (requestCode) 
        {
            case SET_AS_RINGTONE_REQUEST_CODE: 
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                	setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                } 
                break;
            }
                   
            case SET_AS_NOTIFICATION_REQUEST_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                	setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                } 
                break;
            }

            case SET_AS_ALARM_REQUEST_CODE: 
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                	setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                } 
                break;
            }
            default:
        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
	
    	// The waiting request is cleared after every result, granted or not.
    	pendingRequestType = -1;
    	pendingItemId = -1;
	}
	
	@Override
	protected void 
	onRestart()
	{
		super.onRestart();

		// After returning to an expandable list, a manager status of EXPANDED triggers a fresh
		// expand, and SAVED reloads the file if it is older than 24 hours.
		if (playlistExpandable)
		{
    		AdManager.refresh();
			
			PlaylistStatus status = Radio87334_PlaylistManager.getStatus(Radio87334.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
			}
		}
	}
	
	@Override
	protected void
	onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void
	onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object 
	onRetainCustomNonConfigurationInstance ()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys for the instance-state Bundle.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo"; 
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	
    /** Flag indicating whether we have called bind on the service. */
    private boolean serviceBound = false;
    /**
     * True from bindService until the connection arrives or onStop unbinds.
     */
    private boolean bindPending = false;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	private TextView timeCurrentView, trackTitleView;
    
    private SeekBar seekBar;
	
    /**
     * Switches for the context-menu and share actions; all are true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    
    /**
     * Flipped on each blink so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    private BlinkController blinker = 
    		new BlinkController(
    				new Runnable() 
	    			{
	    			    @Override
	    			    public void run() 
	    			    {
	    			    	if (timeCurrentView != null)
	    			    	{
	    			    		timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
	    			    		blinkOn = !blinkOn;
	    			    	}
	    			    }
	    			}
    			);

	/**
	 * Bound to the looper of the thread that constructs the activity; used to get track-info
	 * results onto that thread.
	 */
	private final Handler mainHandler = new Handler();

	private AudioService audioService;
	
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    
    private AudioCacheService cacheService;

    private CacheSyncTask cacheSyncTask;
    
    private boolean cacheBound;
    
    private ServiceConnection playerConnection = 
    		new ServiceConnection() 
        {
			@Override
            public final void onServiceConnected(ComponentName className, IBinder binder) 
            {
            	// The service instance is taken from the binder's serviceRef, and the now-playing
            	// display is refreshed at once.
            	audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                
                updateNowPlaying();
                
                if (audioService != null &&
                	isPlaylistPlaying() &&
                	(audioService.getState() == AudioService.PlaybackState.Paused))
                {
                	if (blinker != null)
                		blinker.stop();
                }
                
                if (playlist != null &&
            	    audioService != null)
                {
                	Playlist servicePlaylist = audioService.getPlaylist();
                	// A service with no list, or an empty one, is given this activity's list
                	// without auto-starting.
                	if (servicePlaylist == null || servicePlaylist.size() == 0)
                	{
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                	}
                	else
                	{
                		// Keep the service's copy if it is the same playlist
                		if (playlist.isSameAs(servicePlaylist))
                		{
                			playlist = servicePlaylist;

                            audioService.playerType = 3;
                    		audioService.setAutoStart(false);

                    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	            			if (adapter != null)
	            				adapter.setPlaylist(servicePlaylist);
                		}
                	}
                	// A waiting auto-play runs now that both the list and the service are ready,
                	// and is then cleared so refreshList does not repeat it.
                	if (autoPlayTrackIndex >= 0)
                	{
                		playTrack(autoPlayTrackIndex);
                		autoPlayTrackIndex = -1;
                		autoPlayPending = false;
                	}
                	else
                	{
                		if (autoPlayPending)
                		{
                    		playTrack(0);
                    		autoPlayPending = false;
                		}
                	}
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) 
            {
                serviceBound = false;
            }
        };
        
    private ServiceConnection cacheConnection = 
    		new ServiceConnection() 
	    {
	        @Override
	        public final void onServiceConnected(ComponentName className, IBinder binder) 
	        {
	        	// The cache service is pointed at its cache file and asked to load this screen's
	        	// cache data before the first sync.
	        	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
	        	cacheBound = true;

	        	cacheService.setCurrentCache("audio_cache.dat");
	    		cacheService.requestLoad("Radio87334_cache.dat");
	    		startCacheSync();
	        }

	        @Override
	        public final void onServiceDisconnected(ComponentName arg0) 
	        {
	        	cacheBound = false;
            	trackInfoLoader = null;
	        }
	    };

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		// The saved mode, else the playlist's, else the service's, else SEQUENTIAL.
		String saved = getPlayerPrefs().getString(PREF_PLAYLIST_MODE, null);
		// The name was written with ShuffleMode.name() in setPlaybackOrder; valueOf throws if the
		// stored string names no constant.
		Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The mode is set on both the local and the service's playlist, then saved with commit, which
	 * writes to disk before it returns.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
   		SharedPreferences prefs = getPlayerPrefs();
   		if (prefs != null)
   		{
   			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null)
		    {
   		    	editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
   		    	editor.commit();
		    }
   		}
   		
	    if (message != null && message.length() > 0)
	    	showToast(message);
	}	

	/**
	 * Repeat mode goes to the service, the local list and the REPEAT_MODE preference; a null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
   		SharedPreferences prefs = getPlayerPrefs();
   		if (prefs != null)
   		{
   			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null)
		    {
   		    	editor.putString(PREF_REPEAT_MODE, repeatMode.name());
   		    	editor.commit();
		    }
   		}
   		
	    if (message != null && message.length() > 0)
	    	showToast(message);
	}	
	
	/**
	 * The listener callbacks call this, so all UI work is posted to mainHandler. clearTrackInfo
	 * runs first, so the lookup counts as finished before the result is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
	{
		clearTrackInfo();
		
		if (mainHandler != null)
		{
		      mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(WAIT_FOR_TRACK_INFO_DIALOG_ID);
					
					String shoutCast = "";
					// TrackInfo.empty() is compared by identity, so only a real result builds the
					// five-line status block. A title "Station" with song "Song" becomes
					// "Station", a blank line, then "Song".
					if (trackInfo != null &&
						trackInfo != TrackInfo.empty())
					{
		            	String line = System.getProperty("line.separator");
		    			
		    			trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? (item.title + line + line + trackInfo.getSongTitle()) : item.title; 
		            	shoutCast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) 
		                + line 
		              + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) 
		                + line 
						+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
		                + line 
						+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
		                + line 
						+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title; 
					}

					// Artist, album and year are set empty, so the dialog hides those sections for
					// a stream.
					trackInfoShoutcast = shoutCast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
	    			trackInfoDescription = item.description;
	    			prepareTrackInfoDialog();
	    			
	    			showingTrackInfo = true;
	    	    	showDialog(ABOUT_TRACK_DIALOG_ID);
	    	    	
					// The log label records whether the item's URI differs from lastBad7Html.
					Analytics.logEvent("Radio",		
							  		  "Show Track Info",
							  		  differsFromLastBad(item.uri) ?  "Valid 7.html" : "Invalid 7.html");
				}
		      });
		}
	}
	
	/**
	 * Ends the in-flight track info lookup.
	 */
	void clearTrackInfo()
	{
		infoTask = null;
		pendingItem = null;
	}

	void prepareTrackInfoDialog()
	{
		// New info always opens scrolled to the top; only a restored dialog keeps its saved
		// offset.
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields.
	 */
	void updateTrackInfoViews()
	{
	    		// Each section (artist, album, year, status block, description) is shown with its
	    		// heading and divider only when its text is non-empty, and hidden with GONE
	    		// otherwise. The title falls back to the no-title string.
	    		if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
										 trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View topLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					view = trackInfoView.findViewById(R.id.album_heading);
					topLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					topLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					topLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					
					view = trackInfoView.findViewById(R.id.description_heading);
					topLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = 
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new description has
								// been laid out; until then the saved offset may not be reachable.
								scrollView.post(new Runnable() {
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
						if (view != null)
							view.setVisibility(View.GONE);
	                    if (topLine != null)
	                    	topLine.setVisibility(View.GONE);
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
	    		}
	}

	/**
	 * With a title, the label is the title plus any of artist, album and year in brackets, then
	 * the URI if the item has one. Title "Song", artist "A", year "1999" and no album give "Song
	 * (A, 1999)" followed by the URI. Without a title only the URI is used, and a null item gives
	 * an empty description.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && 
				title.length() > 0)
			{
        		description = title;
        		String artist = audioItem.artist;
        		String album = audioItem.album;
        		String year = audioItem.year;
        		boolean haveArtist = artist != null && artist.length() > 0;
        		boolean haveAlbum = album != null && album.length() > 0;
        		boolean haveYear = year != null && year.length() > 0;
    			if (haveArtist || haveAlbum || haveYear)
        		{
                	description += 
                			" (";
        			
                	if (haveArtist)
                	{
                		description += 
                			artist;
        				if (haveAlbum)
        					description += 
        						", " + album;
        				if (haveYear)
        					description += 
                    		", " + year;
                	}
                	else
                	if (haveAlbum)
                	{
                		description += 
                        	album;
        				if (haveYear)
        					description += 
                    		", " + year;
                	}
                	else
                	if (haveYear)
                	{
        				description += 
        					year;
                	}
                	description += 
                		")";
        		}
    			if (audioItem.hasUrl())
    			{
    				if (description.length() > 0)
    					description += " ";
    				description += audioItem.uri;
    			}
			}
			else
			{
				String url = audioItem.uri;
				if (url != null && 
					url.length() > 0)
				{
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}
    
	/**
	 * Reads the service position once a second and reposts itself only while the service is
	 * playing, so the loop ends by itself after a pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = 
	   		new Runnable() 
    		{
				@Override
				public void 
				run()
				{
					if (audioService != null)
					{
						if (seekBar != null)
						{
							int position = audioService.getPosition();
							if (position != -1)
							{
								seekBar.setProgress(position);
								setTimeText(TimeFormatter.format(position));
							}
							else
							{
								seekBar.setProgress(position);
								setTimeText("0:00");
							}
							if (audioService.isPlaying())
							{
								seekBar.postDelayed(progressUpdater, 1000);
							}
						}
						else
						{
							int position = audioService.getPosition();
							if (position != -1)
							{
								setTimeText(TimeFormatter.format(position));
							}
							else
							{
								setTimeText("0:00");
							}
							if (audioService.isPlaying())
							{
								timeCurrentView.postDelayed(progressUpdater, 1000);
							}
						}
					}
				}
			};

	private void setTrackTitle(final String title)
	{
		// statusText is set even when the view cannot be found, so the text is still saved with
		// the instance state.
		statusText = title;
    	if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void setTimeText(String title)
	{
    	if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(title);
		}
	}
	
    private SharedPreferences getPlayerPrefs()
    {
        // A named preference file for the shuffle and repeat modes, separate from the activity
        // preferences used for the scroll position.
        return getSharedPreferences("com.mivorio.dev396765.app375028.AudioActivity", Context.MODE_PRIVATE);
    }
	
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    
    /**
     * The list is handed over through the manager's static setter before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.action.SAVE", null, this, Radio87334_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87334_playlist.json");
    	// Make this available to the playlist manager service
    	Radio87334_PlaylistManager.setCurrentPlaylist(playlist);
    	
    	startService(intent);
    }
    
    /**
     * Installs newPlaylist in the service. When the service's list does not match the current one,
     * the service keeps its own list unless it is the same list; if it is, the current index is
     * carried over, found by item and then by URI when the service's index no longer points at its
     * current item. Playback state is then copied over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null)
    		{
    			// Playlist.prepare runs before the matches comparison.
    			Playlist.prepare();
    			if (!servicePlaylist.matches(playlist))
    			{
    				if (!servicePlaylist.isSameAs(newPlaylist))
    					return;
    				
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 ||
    					!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
    				{
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null)
    					{
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1)
    							index = newPlaylist.indexOfUri(currentItem.uri);
    					}
    					else
    					{
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index))
    					newPlaylist.setCurrentIndex(index);
    			}
    			newPlaylist.playbackState = audioService.getState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }
    
	/**
	 * Sets the current index, then plays the adapter's item at that index through the service
	 * without auto-start. trackTitleView is cleared so updateNowPlaying takes the new title. If
	 * the service is not bound yet, the play intent is also used to bind it.
	 */
	private void playTrack(int index)
	{
        if (playlist != null)
        {
        	playlist.setCurrentIndex(index);
        }
		
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null &&
			audioService != null)
		{
	        audioService.setPlaylist(playlist);
	        audioService.playerType = 3;
	        audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.mivorio.dev396765.app375028.extra.TRACK_INDEX", index);
			startService(intent);
			
			trackTitleView = null;

		    if (serviceBound == false)
		    {
		        bindPending = true;
		        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		    }
		    else
			{
				updateNowPlaying();
			}
		}
	}

    private void startCacheSync()
    {
    	// Any earlier sync is cancelled, so only one task at a time updates the cache records.
    	if (cacheSyncTask != null)
    		cacheSyncTask.cancel(true);
    	cacheSyncTask = new CacheSyncTask();
    	cacheSyncTask.radio = this;
    	cacheSyncTask.execute();
    }

    private boolean isPlaylistPlaying()
    {
    	// True only when the service holds this activity's playlist; most UI updates are gated on
    	// it.
    	return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updateNowPlaying()
    {
		if (audioService != null &&
			isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
    			// The title is refreshed from the service only while trackTitleView is null, which
    			// is after onStop or playTrack cleared it.
    			if (trackTitleView == null)
    			{
        			setTrackTitle(audioService.getNowPlayingText());
    			}

	    		int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Callbacks already queued are removed first, so a repeated call keeps
						// only one progress loop running.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			// Set the play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private boolean differsFromLastBad(String referenceId)
	{
		// A null id returns false, which makes a live stream skip the lookup just as the stored
		// URI does.
		return referenceId != null && 
			   !referenceId.equals(lastBad7Html);
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown, and play hidden, only when the service is playing this activity's list;
		// in every other case play is shown.
		boolean playingPlaylist = playing && isPlaylistPlaying();
    	
    	if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
    	if (playButton != null)
    	{
    		if (playingPlaylist)
			{
    			playButton.setVisibility(View.GONE);
			}
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}
    	if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
    		if (playingPlaylist)
    		{
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    			pauseButton.setVisibility(View.GONE);
    	}
	}

	private void showChoiceDialog(
			String text,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
	    // Both buttons share one listener, which tells them apart by the which argument.
	    new AlertDialog.Builder(this)
	        .setMessage(text)
	        .setPositiveButton(android.R.string.ok, clickListener)
	        .setNegativeButton(android.R.string.cancel, clickListener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}
	
    private void 
    requestWriteSettingsThenSet(
    		int requestCode,  
    		int position)
    {
		// The request and row are kept so onActivityResult can continue after the settings screen;
		// OK opens the write-settings screen for this package, while cancel or back drops the
		// request.
		pendingRequestType = requestCode;
		pendingItemId = position;

		showChoiceDialog(
	        getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface
                	dialog, int which) 
                {
                    switch (which) 
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        	{
                        		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        		intent.setData(Uri.parse("package:" + "com.mivorio.dev396765.app375028"));
                        		startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        	}
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        	{
                            	pendingRequestType = -1;
                            	pendingItemId = -1;
                            }
                            break;
                        default:
                        	{
                            	pendingRequestType = -1;
                            	pendingItemId = -1;
                        	}
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {

                	pendingRequestType = -1;
                	pendingItemId = -1;
                }
            });
    }
	    
    private static boolean isStorageMounted()
    {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
	
	private boolean
	canWriteSettings()
    {
        // Before Android M no runtime write-settings permission exists, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    private boolean
    hasTelephony()
    {
        // Only a phone type of NONE counts as no telephony; without a TelephonyManager, telephony
        // is assumed.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
        boolean deviceSupport = true;
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            deviceSupport = false;

        return deviceSupport;
    }
    
    private void 
    requestPermissionThenSet(int requestCode, int position)
    {
		this.pendingRequestType = requestCode;
		pendingItemId = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        
		// Without the storage permission, the code either explains first and asks on OK, or asks
		// directly. The request code (1 to 3) is passed through so onRequestPermissionsResult can
		// finish the job, and the method returns to wait for it.
		if (ContextCompat.checkSelfPermission(this, permission)
        	!= PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) 
            {
        		showChoiceDialog(
                getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface
                   	dialog, int which) 
                    {
                        switch (which) 
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            	{
		                        ActivityCompat.requestPermissions(Radio87334.this,
		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                pendingRequestType);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            	{
                                	pendingRequestType = -1;
                                	pendingItemId = -1;
                                }
                                break;
                            default:
                            	{
                            		pendingRequestType = -1;
                            		pendingItemId = -1;
                            	}
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    	
                    	pendingRequestType = -1;
                    	pendingItemId = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

		// Permission is already held, so the sound is set at once and the waiting request cleared.
		switch (requestCode)
		{
		case SET_AS_RINGTONE_REQUEST_CODE:
			{
            	setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_AS_NOTIFICATION_REQUEST_CODE:
			{
            	setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_AS_ALARM_REQUEST_CODE:
			{
            	setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			break;
		}

		pendingRequestType = -1;
		pendingItemId = -1;
    }
	
    private String getSoundTypeName(int type)
    {
		int nameId = 0;

    	switch (type)
    	{
    	case RingtoneManager.TYPE_RINGTONE: nameId = R.string.ringtone; break;
    	case RingtoneManager.TYPE_NOTIFICATION: nameId = R.string.notification_sound; break;
    	case RingtoneManager.TYPE_ALARM: nameId = R.string.alarm_sound; break;
    	// Only the three RingtoneManager types used by this screen are accepted.
    	default: throw new IllegalArgumentException("Invalid type: " + type);
    	}
		return getString(nameId);
    }
    
	/**
	 * Sending the job to SetRingtoneService needs mounted storage, a playlist, a valid row, an
	 * item that is not a live stream, and telephony when the type is a ringtone. Each failed check
	 * shows its own toast.
	 */
	private void setRingtoneOrSound(int position, int type)
	{
		if (Radio87334.isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem currentItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (currentItem != null)
				{
					if (currentItem.type.isLiveStream() == false)
					{
						if (hasTelephony() ||
							type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_ITEM", currentItem);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app375028.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{ 
							Toast.makeText(this, 
										   R.string.unable_to_set_ringtone_on_wifi, 
										   Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, 
									   getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
									   Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, 
						   getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
						   Toast.LENGTH_LONG).show();
		}
	}
	
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.action.EXPAND", 
									null, 
									getApplicationContext(),
									Radio87334_PlaylistManager.class);

		// The expander has no resource arrays here; the manager gets their ids through the extras
		// and fills the list. The built list still supplies the id, shuffle and repeat modes and
		// owner class.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Radio87334/radio_playlist_8";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaybackOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		// Make this playlist available to the playlist manager service
		Radio87334_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87334_track_files);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87334_track_titles);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87334_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87334_track_types);
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87334_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
    	// The manager answers with PLAYLIST_EXPANDED or ERROR, both of which stop the spinner
    	// started here.
    	startService(intent);
		startRefreshSpinner();
	}
	
    private void loadPlaylistIfStale(long staleTime)
    {
    	Intent intent = new Intent("com.mivorio.dev396765.app375028.Radio87334.PlaylistManager.action.LOAD", 
				   null, 
				   Radio87334.this,
				   Radio87334_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.FILENAME", "Radio87334_playlist.json");
    	// The manager answers with PLAYLIST_LOADED when a saved copy within this age is found,
    	// else PLAYLIST_NOT_LOADED.
    	intent.putExtra("com.mivorio.dev396765.app375028.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
		startService(intent);
    }
	
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		
	    // The adapter is created once with this activity as its click and context-menu listener;
	    // later calls only swap its playlist.
	    if (recyclerView.getAdapter() == null)
	    {
	    	recyclerView.setAdapter(new PlaylistAdapter(this,
	    												this,
	    												this,
	    												playlist, 
	    												R.layout.audio_list_row_radio87334));
	    }
	    else
	    {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
	    }
	    
		restoreListScroll();
	    if (playlist != null &&
	    	audioService != null)
	    {
	    	// A waiting auto-play starts only when the service is stopped, or paused on another
	    	// list, so a paused session of this list is not restarted. The index is cleared either
	    	// way.
	    	if (autoPlayTrackIndex >= 0)
	    	{
	    		boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
	    		if (audioService.isStopped() ||
	    		    (audioService.isPaused() && !isSamePlaylist))
	    		{
            		playTrack(autoPlayTrackIndex);
	    		}
	    		autoPlayTrackIndex = -1;
	    	}
	    	else
	    	{
	    		if (autoPlayPending == false)
	    			return;
	    		boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
	    		if (audioService.isStopped() ||
	    		    (audioService.isPaused() && !isSamePlaylist))
	    		{
            		playTrack(0);
	    		}
	    	}
    		autoPlayPending = false;
	    }
	}
	
    private void restoreListScroll()
    {
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The saved first visible row, or 0 when none has been saved.
			int firstVisCombinedIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisCombinedIndex);
		}
    }
    
    private void saveListScroll()
    {
    	if (layoutManager != null)
		{
    		int firstVisCombinedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		// With no fully visible row the position is saved as 0. The playback state and current
    		// index are stored with it.
    		if (firstVisCombinedIndex == RecyclerView.NO_POSITION)
    			firstVisCombinedIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (prefs != null)
    		{
    			SharedPreferences.Editor editor = prefs.edit();
    			if (editor != null)
    			{
    				editor.putInt(PREF_LIST_INDEX, firstVisCombinedIndex);
    				if (playlist != null)
    				{
        				editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
        				editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
    				}
    				editor.commit();
    			}
    		}
		}
    }

    private void startRefreshSpinner()
    {
		// If the refresh item does not exist yet, the request is remembered so onCreateOptionsMenu
		// can start the spinner later.
		boolean startWhenReady = true;
    	if (refreshItem != null)
    	{
    		MenuItemCompat.expandActionView(refreshItem);
    		startWhenReady = false;
    	}
    	startProgressWhenReady = startWhenReady;
    }
    
    private void stopRefreshSpinner()
    {
    	if (refreshItem != null)
    		MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
    }
}
